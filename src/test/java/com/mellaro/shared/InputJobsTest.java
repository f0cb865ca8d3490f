/*
 * Checks what the stream overlay sends to the device for touches, pen events, menu switches,
 * keyboard bar keys and the BIOS helper, reading the lines the lab device records. Most tests call
 * stream() first, which connects with video, lays out the AurgaView and each child at 1080x608 and
 * clears the recorded lines. After that, lookups by child index find the touch view (2), the
 * keyboard bar (3) and the ring menu (4). Events are built by send and handed straight to
 * TouchView.onTouchEvent. inputs() runs the UI for 300 ms and returns the input lines without
 * their prefix. restartOnOldFirmware restarts the stream with an older version.
 */
package com.mellaro.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dialog.BIOSKeyDialog;
import com.mellaro.shared.configuration.Version;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.AurgaView;
import com.mellaro.shared.stream.InvisibleKeyboardView;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.stream.TouchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 3, 4, 5, 7, 9 and 10 of shared/jobs.md: what the stream overlay sends to the device. */
public class InputJobsTest extends AppTestBase {

    /**
     * Set by stream(); enterBiosSendsTheKeyUntilStop never streams and leaves it unset.
     */
    private AurgaView aurga;

    private void stream() {
        lab.sourceOn = true;
        MainActivity activity = launch();
        connect("Lab PC", StreamClient.DEVICE_STATE_CONNECTED);
        aurga = ((AurgaPlaceholderView) activity.findViewById(R.id.view_placeholder)).getAurgaView();
        // Lays out the view and each child by hand at 1080x608, so that points such as (500, 300)
        // and the left-edge (2, 300) fall inside every layer.
        aurga.layout(0, 0, 1080, 608);
        for (int i = 0; i < aurga.getChildCount(); i++) {
            aurga.getChildAt(i).layout(0, 0, 1080, 608);
        }
        // Drops the lines of the connection itself, so each test sees only what its own input
        // produced.
        lab.clearStreamLines();
    }

    private TouchView touchView() {
        // Depends on the touch view being the third child; a different child order makes this cast
        // fail.
        return (TouchView) aurga.getChildAt(2);
    }

    private <T> T menu(String field) {
        // Reads a private field of the ring menu by name through reflection, so renaming that
        // field breaks the tests at run time, not at compile time.
        return ReflectionHelpers.getField(aurga.getChildAt(4), field);
    }

    private void touch(int action, int toolType, float x, float y) {
        // Down time and event time are both now, so each call stands alone, unlike fingers, which
        // times events from gestureStart.
        long now = SystemClock.uptimeMillis();
        send(action, toolType, now, now, new float[] {x, y});
    }

    /** An event of fingers 0.. at the given points, at the given time since the gesture began. */
    private void fingers(int action, long at, float[]... points) {
        // gestureStart is the down time, so it must be set before a gesture's first call; the
        // event time is gestureStart plus at, e.g. at 450 gives a move 450 ms after the down.
        send(action, MotionEvent.TOOL_TYPE_FINGER, gestureStart, gestureStart + at, points);
    }

    /** Hands the touch view an event of pointers 0.. of one tool at the given points. */
    private void send(int action, int toolType, long downTime, long eventTime, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index in points: the first point is pointer 0 and the second
            // is pointer 1.
            properties[i].id = i;
            properties[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 0.5f;
        }
        // Calls onTouchEvent directly rather than dispatching; the trailing arguments are meta
        // state 0, button state 0, x and y precision 1, device id 0, edge flags 0, source 0 and
        // flags 0.
        touchView().onTouchEvent(MotionEvent.obtain(downTime, eventTime, action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Start of the gesture in progress, set in each test right before its first fingers call.
     */
    private long gestureStart;

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
        touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
        // Lets 400 ms of main-looper time pass after the tap, so work the tap schedules has run
        // before the reports are read.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private List<String> inputs() {
        ui.run(300);
        // Keeps only the lines starting with "input " and cuts those 6 characters, leaving the
        // report text.
        return lab.streamLines().stream().filter(l -> l.startsWith("input ")).map(l -> l.substring(6)).collect(Collectors.toList());
    }

    @Test
    public void tapClicksWithTheAbsoluteMouseOnNewFirmwareAndTheRelativeOneOnOld() {
        stream();
        tap();
        List<String> clicks = inputs();
        // The first tap must give exactly two reports, one starting 0401 and then one starting
        // 0400; the whole list is the failure message.
        assertTrue(clicks.toString(), clicks.size() == 2 && clicks.get(0).startsWith("0401") && clicks.get(1).startsWith("0400"));

        restartOnOldFirmware();
        tap();
        // After the restart, the first report of the same tap is compared in full.
        assertEquals("1401000000", inputs().get(0));
    }

    /** Streams again as a device whose firmware predates the absolute mouse. */
    private void restartOnOldFirmware() {
        DeviceInfo old = new DeviceInfo();
        // Copies the connected device's info, so the restarted stream differs only in its version.
        old.clone(StreamClient.instance().getDeviceInfo());
        old.version = Version.version("2.9.0.0");
        lab.clearStreamLines();
        StreamClient.instance().start(old);
        // The hello line shows that the restarted stream reached the device; the lines are cleared
        // again afterwards so the handshake is not read as input.
        assertTrue(ui.waitFor(() -> lab.streamLines().contains("hello"), 5000));
        waitForState(StreamClient.DEVICE_STATE_CONNECTED);
        ui.run(300);
        lab.clearStreamLines();
    }

    @Test
    public void touchModeSendsEachOsItsTouchReportAndThePenItsOwn() {
        stream();
        ((View) menu("ivTouch")).performClick();
        assertTrue(StreamClient.instance().isAllowTouch());
        String[] headers = {"0304", "0306", "0310"};
        String[] osButtons = {"ivOSWindows", "ivOSMac", "ivOSLinux"};
        // Goes from the last OS button down to the first, picking each OS before its tap and
        // expecting a report with that OS's entry in headers within 3 s.
        for (int os = 2; os >= 0; os--) {
            ((View) menu(osButtons[os])).performClick();
            lab.clearStreamLines();
            touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
            touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 500, 300);
            String header = headers[os];
            // waitFor keeps calling inputs(), which runs the UI each time, until a report with the
            // header shows up.
            assertTrue(inputs() + " for os " + os, ui.waitFor(() -> inputs().stream().anyMatch(r -> r.startsWith(header)), 3000));
        }
        // two fingers down, then the first lifts: the report holds only the second, contact 0x41
        gestureStart = SystemClock.uptimeMillis();
        fingers(MotionEvent.ACTION_DOWN, 0, new float[] {300, 300});
        // The second finger goes down 50 ms into the gesture; the pointer index 1 is shifted into
        // the action's index bits.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, new float[] {300, 300}, new float[] {700, 300});
        // ACTION_POINTER_UP with no index bits lifts pointer index 0, the first finger.
        fingers(MotionEvent.ACTION_POINTER_UP, 100, new float[] {300, 300}, new float[] {700, 300});
        List<String> reports = inputs();
        String last = reports.get(reports.size() - 1);
        // The last report is judged on its first eight characters and on its last two.
        assertEquals(reports.toString(), "03040141", last.substring(0, 8));
        assertTrue(last.endsWith("01"));
        // Lifts the remaining finger before the lines are cleared, so the stylus event that
        // follows starts a new gesture.
        fingers(MotionEvent.ACTION_UP, 150, new float[] {700, 300});
        lab.clearStreamLines();
        // A stylus down goes through the same touch view but must give a 26-character report
        // starting 030221, not one of the finger headers.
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
        // The client's absolute mouse mode is already off after the click; the allow lines for
        // input and audio reach the device later, hence the 3 s wait.
        assertFalse(StreamClient.instance().absoluteMouseMode);
        assertTrue(ui.waitFor(() -> lab.streamLines().containsAll(List.of("allow input 0", "allow audio 0")), 3000));
    }

    @Test
    public void longPressDragInRelativeModeHoldsAndReleasesTheLeftButton() throws Exception {
        stream();
        // Streams on old firmware, which puts the touch view in relative mouse mode for the drag.
        restartOnOldFirmware();
        gestureStart = SystemClock.uptimeMillis();
        fingers(MotionEvent.ACTION_DOWN, 0, new float[] {500, 300});
        // Real time passes as well as the 450 ms between event times, so the press counts as long
        // whichever clock the touch view reads.
        Thread.sleep(450);
        fingers(MotionEvent.ACTION_MOVE, 450, new float[] {500, 300});
        fingers(MotionEvent.ACTION_MOVE, 500, new float[] {540, 320});
        fingers(MotionEvent.ACTION_UP, 550, new float[] {540, 320});
        List<String> reports = inputs();
        assertTrue(reports.toString(), reports.stream().anyMatch(r -> r.startsWith("0201")));
        // At least one report during the drag starts 0201, and the final one must be exactly this
        // release report.
        assertEquals("0200000000", reports.get(reports.size() - 1));
    }

    @Test
    public void swipeInFromTheLeftEdgeOpensTheMenu() {
        stream();
        gestureStart = SystemClock.uptimeMillis();
        // Starts 2 px from the left edge and slides to x 300 within 50 ms, which must make the
        // ring menu (child 4) visible.
        fingers(MotionEvent.ACTION_DOWN, 0, new float[] {2, 300});
        fingers(MotionEvent.ACTION_MOVE, 20, new float[] {100, 300});
        fingers(MotionEvent.ACTION_MOVE, 40, new float[] {300, 300});
        fingers(MotionEvent.ACTION_UP, 50, new float[] {300, 300});
        ui.run(300);
        assertEquals(View.VISIBLE, aurga.getChildAt(4).getVisibility());

        // closing starts each button from where it stands on the ring
        ViewGroup ring = (ViewGroup) aurga.getChildAt(4);
        aurga.dismissMenuView();
        // Button positions are read right after dismissing, before the looper runs.
        float[][] slots = new float[ring.getChildCount()][];
        for (int i = 0; i < ring.getChildCount(); i++) {
            slots[i] = new float[] {ring.getChildAt(i).getX(), ring.getChildAt(i).getY()};
        }
        // Advances the looper by 1 ms; each tagged button must still be within 10 px of where it
        // stood, so closing did not jump it elsewhere first.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < ring.getChildCount(); i++) {
            View button = ring.getChildAt(i);
            // Only buttons with a tag are checked.
            if (button.getTag() != null) {
                assertTrue("button " + i, Math.hypot(button.getX() - slots[i][0], button.getY() - slots[i][1]) < 10);
            }
        }
    }

    @Test
    public void keyboardBarSendsKeysCombinationsAndWakeOnLan() {
        stream();
        ViewGroup keyboard = (ViewGroup) aurga.getChildAt(3);
        // ESC is found by its label through key(), which searches the keyboard bar depth first.
        key(keyboard, "ESC").performClick();
        // the soft keyboard's delete is one press of Backspace and its release
        // the device list dialog has closed: its window gives the focus back to the activity's
        controller.windowFocusChanged(true);
        keyboard.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        // Opens the combination panel, picks three keys by label, then sends them together.
        keyboard.findViewById(R.id.button_combination_key).performClick();
        key(keyboard, "CTRL").performClick();
        key(keyboard, "ALT").performClick();
        key(keyboard, "DEL").performClick();
        keyboard.findViewById(R.id.button_combination_key_send).performClick();
        keyboard.findViewById(R.id.button_wol).performClick();
        List<String> inputs = inputs();
        // containsAll checks only that these two reports are present, not their order or what else
        // was sent.
        assertTrue(inputs.toString(), inputs.containsAll(List.of("0A0000290000000000", "0A05004C0000000000")));
        // Exactly these two reports start with 01, in this order, so the delete must send nothing
        // else in that group.
        assertEquals(List.of("0100002A0000000000", "010000000000000000"),
                inputs.stream().filter(r -> r.startsWith("01")).collect(Collectors.toList()));
        assertTrue(lab.streamLines().contains("wol 0 -"));

        // the soft keyboard shows up in the window's insets
        ui.activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), true).build());
        assertTrue(((InvisibleKeyboardView) keyboard).isKeyboardVisible());

        // a keyboard that also has a d-pad types on the stream as well
        lab.clearStreamLines();
        // The key's source combines keyboard and d-pad bits; pressing A must still reach the
        // stream as a report.
        touchView().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD));
        assertTrue(inputs().toString(), inputs().contains("010000040000000000"));
    }

    /**
     * Depth-first search by exact text that returns the first matching TextView, or null when none
     * matches, so a missing label surfaces as a NullPointerException at performClick.
     */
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
        // Connects without video and without stream(), so only the lab device's lines are read.
        ui.click(R.id.ll_enter_bios);
        ui.popupItem("F2");
        BIOSKeyDialog dialog = (BIOSKeyDialog) ui.dialogs().stream().filter(d -> d instanceof BIOSKeyDialog).findFirst().get();
        try {
            ui.run(700);
            // After 700 ms of UI time the repeated report must have been sent at least twice.
            long presses = inputs().stream().filter("0100003B0000000000"::equals).count();
            assertTrue(inputs().toString(), presses >= 2);
            dialog.getView().findViewById(R.id.dlg_ok).performClick();
            // Pressing OK must lead to the release report within 3 s.
            assertTrue(ui.waitFor(() -> inputs().contains("010000000000000000"), 3000));
        } finally {
            // Set in finally, so the dialog is marked cancelled whether or not an assertion
            // failed.
            dialog.cancelled = true;
        }
    }
}
