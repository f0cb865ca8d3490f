/*
 * Base for the Robolectric UI tests. Before each test it resets ShadowStreamClient, drops the
 * app's singletons and starts two FakeDevice servers on loopback addresses. A test calls launch to
 * build MainActivity and a UiDriver. It then uses waitFor, waitForState and confirm, which poll
 * through UiDriver for up to 10 seconds. After each test the activity is paused, stopped and
 * destroyed before the devices are closed.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.touch.PhysicalInputHandler;
import com.mellaro.stubs.FakeDevice;
import com.mellaro.stubs.ShadowStreamClient;
import com.mellaro.stubs.UiDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts each test with fresh singletons and two device stand-ins on loopback: "Office PC" on
 * 127.0.0.2 with passcode 1234, "Lab PC" on 127.0.0.3 with no passcode and its source off.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FakeDevice office;
    protected FakeDevice lab;
    protected ActivityController<MainActivity> controller;
    protected UiDriver ui;
    private final List<FakeDevice> devices = new ArrayList<>();

    @Before
    public void freshApp() throws IOException {
        ShadowStreamClient.reset();
        // Setting each class's static _instance field to null by reflection drops the singletons
        // an earlier test left behind.
        for (Class<?> type : new Class<?>[] {StreamClient.class, Setting.class, QSCtl.class, PhysicalInputHandler.class}) {
            ReflectionHelpers.setStaticField(type, "_instance", null);
        }
        office = device(new FakeDevice("127.0.0.2", "5a0000000002", "Office PC", "1234", true));
        lab = device(new FakeDevice("127.0.0.3", "5a0000000003", "Lab PC", null, false));
    }

    /**
     * Each device is recorded before it starts, so stopDevices closes it even if the test fails
     * later. The method returns whatever start gives back.
     */
    protected FakeDevice device(FakeDevice device) throws IOException {
        devices.add(device);
        return device.start();
    }

    @After
    public void stopDevices() {
        // controller is still null when a test never called launch.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShadowStreamClient.reset();
        devices.forEach(FakeDevice::close);
    }

    protected static void television() {
        // Sets the UI mode type on the shadow UiModeManager. Tests call this before launch.
        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ui = new UiDriver(controller.get());
        // Runs the UI for 300 ms so that work posted during setup happens before the test looks at
        // the screen.
        ui.run(300);
        return controller.get();
    }

    /** Adds the devices' subnet, picks the device from the list and waits for the state. */
    protected void connect(String title, int state) {
        ui.addSubnet("127.0.0.0");
        ui.pickDevice(title);
        waitForState(state);
    }

    protected void waitForState(int state) {
        // Polls for up to 10000 ms. On timeout, the message names both the state reached and the
        // one wanted.
        if (!ui.waitFor(() -> StreamClient.instance().getCurrentState() == state, 10000)) {
            throw new AssertionError("state " + StreamClient.instance().getCurrentState() + ", not " + state);
        }
    }

    protected String text(int id) {
        return ((TextView) ui.find(id)).getText().toString();
    }

    /**
     * Fails with the given label if the condition is still false after 10000 ms.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, ui.waitFor(condition, 10000));
    }

    /** The shown dialog whose message is that text, null when there is none. */
    protected DialogFragment dialogSaying(String message) {
        for (DialogFragment dialog : ui.dialogs()) {
            // Dialogs that have no view, or no TextView with the dlg_message id, are skipped.
            // contentEquals also matches styled text.
            View text = dialog.getView() == null ? null : dialog.getView().findViewById(R.id.dlg_message);
            if (text instanceof TextView && message.contentEquals(((TextView) text).getText())) {
                return dialog;
            }
        }
        return null;
    }

    protected DialogFragment dialogSaying(int messageId) {
        return dialogSaying(UiUtils.getString(messageId));
    }

    /** Waits for the dialog with that message and taps its OK. */
    protected void confirm(String message) {
        waitFor(message, () -> dialogSaying(message) != null);
        // The dialog is looked up again after the wait, and the 200 ms run lets the OK handler
        // finish.
        dialogSaying(message).getView().findViewById(R.id.dlg_ok).performClick();
        ui.run(200);
    }

    protected void confirm(int messageId) {
        confirm(UiUtils.getString(messageId));
    }
}
