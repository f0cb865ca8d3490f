package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.AurgaView;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.stubs.ShadowStreamClient;

import android.content.Intent;

import com.mellaro.stubs.UiDriver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 1, 2, 6, 8, 11 and 20 of shared/jobs.md against the device stand-ins. */
public class StreamJobsTest extends AppTestBase {

    private SingleInputDialog passcodeDialog() {
        // Returns the first SingleInputDialog among the open dialogs, or null when none is open.
        for (DialogFragment dialog : ui.dialogs()) {
            if (dialog instanceof SingleInputDialog) {
                return (SingleInputDialog) dialog;
            }
        }
        return null;
    }

    private void answerPasscode(String passcode) {
        assertTrue("passcode dialog shown", ui.waitFor(() -> passcodeDialog() != null, 10000));
        SingleInputDialog dialog = passcodeDialog();
        // Writes into the dialog's input field directly, then presses OK and runs 300 ms of UI so
        // that a repeated prompt can show before the next call.
        dialog.dlg_input.setText(passcode);
        ((Button) dialog.getView().findViewById(R.id.dlg_ok)).performClick();
        ui.run(300);
    }

    @Test
    public void scanListsBothDevicesOfTheAddedSubnet() {
        launch();
        ui.addSubnet("127.0.0.0");
        ui.click(R.id.button_list);
        assertTrue(ui.waitFor(() -> ui.position("Office PC") >= 0 && ui.position("Lab PC") >= 0, 10000));
    }

    @Test
    public void wrongPasscodeIsAskedAgainAndTheRightOneStreams() {
        launch();
        ui.addSubnet("127.0.0.0");
        ui.pickDevice("Office PC");
        // The wrong passcode must bring the dialog back; the right one then must reach the
        // connected state with a width of 1920.
        answerPasscode("9999");
        answerPasscode("1234");
        waitForState(StreamClient.DEVICE_STATE_CONNECTED);
        assertEquals(1920, StreamClient.instance().getWidth());
    }

    @Test
    public void sourceLessDeviceWaitsUntilTheWakeTap() {
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        ui.run(200);
        assertEquals(UiUtils.getString(R.string.connect_to_hdmi_output), ((TextView) ui.find(R.id.text_title)).getText().toString());
        AurgaView aurga = ((AurgaPlaceholderView) ui.find(R.id.view_placeholder)).getAurgaView();
        // the cable icon blinks while there is no source
        View cable = aurga.getChildAt(1).findViewById(R.id.iv_cable);
        // Waits for both alpha values in turn, so the icon must alternate rather than stay at one.
        waitFor("blink", () -> cable.getAlpha() == 0.5f);
        waitFor("blink", () -> cable.getAlpha() == 1.0f);
        // Tapping child 1 is the wake tap: it must send wake and move the state to connected.
        aurga.getChildAt(1).performClick();
        waitForState(StreamClient.DEVICE_STATE_CONNECTED);
        assertTrue(lab.streamLines().contains("wake"));
        ui.run(200);
        assertEquals(UiUtils.getString(R.string.gestures_fullscreen), ((TextView) ui.find(R.id.text_title)).getText().toString());
    }

    @Test
    public void savedDeviceIsReconnectedOnTheNextLaunch() {
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        // Tears the activity down fully and clears controller, so the next launch builds a new
        // one.
        controller.pause().stop().destroy();
        controller = null;
        // the closed activity's stream view is no longer held by the stream client
        List<?> listeners = ReflectionHelpers.getField(StreamClient.instance(), "listeners");
        // The destroyed activity's AurgaView must be gone from the client's private listeners
        // list.
        assertTrue(listeners.stream().noneMatch(l -> l instanceof AurgaView));
        // Resetting the shadow and both singletons makes the second launch start without the
        // earlier client, so only saved settings can lead it back to the device.
        ShadowStreamClient.reset();
        ReflectionHelpers.setStaticField(StreamClient.class, "_instance", null);
        ReflectionHelpers.setStaticField(Setting.class, "_instance", null);
        lab.clearStreamLines();

        launch();
        // A hello line shows a connection was made without any device being picked.
        assertTrue(ui.waitFor(() -> lab.streamLines().contains("hello"), 10000));
        waitForState(StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
    }

    @Test
    public void frameRateIsKeptAndReachesTheDevice() {
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        ui.tab(R.id.navigation_settings);
        // Starting from 30, one click must set 60 and send fps 60 to the device.
        Setting.instance().fps = 30;
        ui.click(R.id.sw_fps);
        assertEquals(60, Setting.instance().fps);
        assertTrue(ui.waitFor(() -> lab.streamLines().contains("fps 60"), 5000));
    }

    @Test
    public void physicalKeysReachTheDeviceAsPressAndRelease() {
        MainActivity activity = launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        // Shift down, A down and up, then Shift up must give the listed reports and end with the
        // one waited for here.
        assertTrue(lab.streamLines().toString(), ui.waitFor(() -> lab.streamLines().contains("input 010000000000000000"), 5000));
        assertTrue(lab.streamLines().containsAll(java.util.Arrays.asList(
                "input 010200000000000000", "input 010200040000000000", "input 010200000000000000")));

        // A scroll event from a mouse source with relative x 5, y -3, a vertical scroll of 1 and
        // the primary button held must reach the device as a single report.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_X, 5);
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_Y, -3);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, MotionEvent.BUTTON_PRIMARY, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        activity.dispatchGenericMotionEvent(move);
        assertTrue(lab.streamLines().toString(), ui.waitFor(() -> lab.streamLines().contains("input 020105FDFF"), 5000));
    }

    @Test
    public void placeholderButtonTogglesFullScreen() {
        MainActivity activity = launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        // Leaves full screen first, so the first click enters it and hides the navigation bar.
        activity.exitFullScreen();
        ViewGroup placeholder = activity.findViewById(R.id.view_placeholder);
        // The button is the first child of the placeholder's second child.
        View fullScreenButton = ((ViewGroup) placeholder.getChildAt(1)).getChildAt(0);
        fullScreenButton.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        fullScreenButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());

        // Enters full screen again; quitting from the ring menu must then bring the navigation bar
        // back.
        fullScreenButton.performClick();
        quitFromTheRingMenu(((AurgaPlaceholderView) placeholder).getAurgaView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
    }

    private void quitFromTheRingMenu(AurgaView aurga) {
        // Shows the menu and runs 800 ms of UI before and after pressing the private ivQuit view,
        // so both transitions have run.
        aurga.onShowMenuView();
        ui.run(800);
        ((View) ReflectionHelpers.getField(aurga.getChildAt(4), "ivQuit")).performClick();
        ui.run(800);
    }

    @Test
    public void simpleActivityInForceModeListsConnectsAndStreams() {
        lab.sourceOn = true;
        UiDriver.keepLoopbackSubnet();
        // The Setting singleton is cleared after keepLoopbackSubnet, so the activity reads its
        // settings anew.
        ReflectionHelpers.setStaticField(Setting.class, "_instance", null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleMainActivity.class).putExtra("forceMode", true);
        SimpleMainActivity activity = Robolectric.buildActivity(SimpleMainActivity.class, intent).setup().get();
        // The activity is built outside launch(), so ui is replaced with a driver for this one.
        ui = new UiDriver(activity);
        ui.pickDevice("Lab PC");
        waitForState(StreamClient.DEVICE_STATE_CONNECTED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_placeholder).getVisibility());
        // The refresh line must reach the device within 3 s.
        assertTrue(ui.waitFor(() -> lab.streamLines().contains("refresh"), 3000));
        quitFromTheRingMenu(((AurgaPlaceholderView) activity.findViewById(R.id.view_placeholder)).getAurgaView());
    }

    @Test
    public void recreatedSimpleActivityForABluetoothDeviceTurnsAudioBackOn() {
        ActivityController<SimpleMainActivity> first = Robolectric.buildActivity(SimpleMainActivity.class).create();
        // The current device is filled in between create and start, so the rest of the lifecycle
        // sees it.
        com.mellaro.shared.configuration.DeviceInfo device = Setting.instance().currentDevice;
        device.id = lab.id;
        device.title = lab.name;
        device.ip = lab.ip;
        // a device picked over Bluetooth has no address to stream from
        device.info = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        first.start().postCreate(null).resume().visible().pause();
        // After the first activity pauses, audio is off on the client.
        assertFalse(StreamClient.instance().isAllowAudio());
        first.stop().destroy();
        ActivityController<SimpleMainActivity> second = Robolectric.buildActivity(SimpleMainActivity.class).setup();
        // A second activity set up from scratch with the same current device must turn audio back
        // on.
        assertTrue(StreamClient.instance().isAllowAudio());
        second.pause().stop().destroy();
    }
}
