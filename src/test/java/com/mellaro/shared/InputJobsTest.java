package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dialog.BIOSKeyDialog;
import com.mellaro.shared.configuration.Version;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.AurgaView;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.stream.TouchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 3, 4, 5, 7, 9 and 10 of shared/jobs.md: what the stream overlay sends to the device. */
public class InputJobsTest extends AppTestBase {

    private AurgaView aurga;

    private void stream() {
        lab.sourceOn = true;
        MainActivity activity = launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED);
        aurga = ((AurgaPlaceholderView) activity.findViewById(R.id.view_placeholder)).getAurgaView();
        aurga.layout(0, 0, 1080, 608);
        for (int i = 0; i < aurga.getChildCount(); i++) {
            aurga.getChildAt(i).layout(0, 0, 1080, 608);
        }
        lab.clearStreamLines();
    }

    private TouchView touchView() {
        return (TouchView) aurga.getChildAt(2);
    }

    private <T> T menu(String field) {
        return ReflectionHelpers.getField(aurga.getChildAt(4), field);
    }

    private void touch(int action, int toolType, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = toolType;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 0.5f;
        long now = SystemClock.uptimeMillis();
        touchView().onTouchEvent(MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
        touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private List<String> inputs() {
        ui.run(300);
        return lab.streamLines().stream().filter(l -> l.startsWith("input ")).map(l -> l.substring(6)).collect(Collectors.toList());
    }

    @Test
    public void tapClicksWithTheAbsoluteMouseOnNewFirmwareAndTheRelativeOneOnOld() {
        stream();
        tap();
        List<String> clicks = inputs();
        assertTrue(clicks.toString(), clicks.size() == 2 && clicks.get(0).startsWith("0401") && clicks.get(1).startsWith("0400"));

        DeviceInfo old = new DeviceInfo();
        old.clone(StreamClient.instance().getDeviceInfo());
        old.version = Version.version("2.9.0.0");
        lab.clearStreamLines();
        StreamClient.instance().start(old);
        assertTrue(ui.waitFor(() -> lab.streamLines().contains("hello"), 5000));
        waitForState(StreamClient.DEVICE_STATE_CONNECTED);
        ui.run(300);
        lab.clearStreamLines();
        tap();
        assertEquals("1401000000", inputs().get(0));
    }

    @Test
    public void touchModeSendsEachOsItsTouchReportAndThePenItsOwn() {
        stream();
        ((View) menu("ivTouch")).performClick();
        assertTrue(StreamClient.instance().isAllowTouch());
        String[] headers = {"0304", "0306", "0310"};
        String[] osButtons = {"ivOSWindows", "ivOSMac", "ivOSLinux"};
        for (int os = 2; os >= 0; os--) {
            ((View) menu(osButtons[os])).performClick();
            lab.clearStreamLines();
            touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
            touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
            String header = headers[os];
            assertTrue(inputs() + " for os " + os, ui.waitFor(() -> inputs().stream().anyMatch(r -> r.startsWith(header)), 3000));
        }
        lab.clearStreamLines();
        touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 500, 300);
        ui.waitFor(() -> inputs().stream().anyMatch(r -> r.startsWith("0302")), 3000);
        String pen = inputs().stream().filter(r -> r.startsWith("0302")).findFirst().orElse("");
        assertEquals(26, pen.length());
        assertTrue(pen, pen.startsWith("030221"));
    }

    @Test
    public void overlayMenuSwitchesReachTheDevice() {
        stream();
        ((View) menu("ivInput")).performClick();
        ((View) menu("ivAudio")).performClick();
        ((TextView) menu("txtInputRelativeMouse")).performClick();
        assertFalse(StreamClient.instance().absoluteMouseMode);
        assertTrue(ui.waitFor(() -> lab.streamLines().containsAll(List.of("allow input 0", "allow audio 0")), 3000));
    }

    @Test
    public void keyboardBarSendsKeysCombinationsAndWakeOnLan() {
        stream();
        ViewGroup keyboard = (ViewGroup) aurga.getChildAt(3);
        key(keyboard, "ESC").performClick();
        // the soft keyboard's delete is one press of Backspace and its release
        // the device list dialog has closed: its window gives the focus back to the activity's
        controller.windowFocusChanged(true);
        keyboard.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        keyboard.findViewById(R.id.button_combination_key).performClick();
        key(keyboard, "CTRL").performClick();
        key(keyboard, "ALT").performClick();
        key(keyboard, "DEL").performClick();
        keyboard.findViewById(R.id.button_combination_key_send).performClick();
        keyboard.findViewById(R.id.button_wol).performClick();
        List<String> inputs = inputs();
        assertTrue(inputs.toString(), inputs.containsAll(List.of("0A0000290000000000", "0A05004C0000000000")));
        assertEquals(List.of("0100002A0000000000", "010000000000000000"),
                inputs.stream().filter(r -> r.startsWith("01")).collect(Collectors.toList()));
        assertTrue(lab.streamLines().contains("wol 0 -"));
    }

    private static View key(View view, String name) {
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void enterBiosSendsTheKeyUntilStop() {
        launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO);
        ui.click(R.id.ll_enter_bios);
        ui.popupItem("F2");
        BIOSKeyDialog dialog = (BIOSKeyDialog) ui.dialogs().stream().filter(d -> d instanceof BIOSKeyDialog).findFirst().get();
        try {
            ui.run(700);
            long presses = inputs().stream().filter("0100003B0000000000"::equals).count();
            assertTrue(inputs().toString(), presses >= 2);
            dialog.getView().findViewById(R.id.dlg_ok).performClick();
            assertTrue(ui.waitFor(() -> inputs().contains("010000000000000000"), 3000));
        } finally {
            dialog.cancelled = true;
        }
    }
}
