package com.mellaro.shared.touch;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.StreamClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a physical keyboard and mouse into the reports StreamClient sends: a 9-byte keyboard
 * report (type 0x01, modifier bits, a reserved byte, up to six USB HID usages held) on every press
 * and release, and a 5-byte relative mouse report (type 0x02, buttons, dx, dy, wheel).
 */
public class PhysicalInputHandler {
    private static PhysicalInputHandler _instance;

    private final List<Integer> heldKeys = new ArrayList<>();
    private int modifiers = 0;
    private boolean keyCombinationMode = false;
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;

    public static PhysicalInputHandler instance() {
        if (_instance == null) {
            _instance = new PhysicalInputHandler();
        }
        return _instance;
    }

    /** While the keyboard bar collects a key combination, no key report is sent. */
    public void setKeyCombinationMode(boolean on) {
        keyCombinationMode = on;
    }

    public void processKeyboard(KeyEvent event) {
        if (keyCombinationMode) {
            return;
        }
        int modifier = modifierBit(event.getKeyCode());
        int usage = modifier == 0 ? usage(event.getKeyCode()) : 0;
        if (modifier == 0 && usage == 0) {
            return;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            modifiers |= modifier;
            if (usage != 0 && !heldKeys.contains(usage) && heldKeys.size() < 6) {
                heldKeys.add(usage);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            modifiers &= ~modifier;
            heldKeys.remove(Integer.valueOf(usage));
        } else {
            return;
        }
        byte[] report = new byte[9];
        report[0] = 0x01;
        report[1] = (byte) modifiers;
        for (int i = 0; i < heldKeys.size(); i++) {
            report[3 + i] = (byte) (int) heldKeys.get(i);
        }
        StreamClient.instance().enqueueInput(report);
    }

    public void processMouse(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        float dx = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
        float dy = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
        if (dx == 0 && dy == 0 && !Float.isNaN(lastX)) {
            dx = x - lastX;
            dy = y - lastY;
        }
        lastX = x;
        lastY = y;
        float wheel = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

        byte[] report = new byte[5];
        report[0] = 0x02;
        report[1] = (byte) (event.getButtonState() & (MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_TERTIARY));
        report[2] = (byte) clamp(dx);
        report[3] = (byte) clamp(dy);
        // as TouchView scrolls: up is -1
        report[4] = (byte) (wheel > 0 ? -1 : wheel < 0 ? 1 : 0);
        StreamClient.instance().enqueueInput(report);
    }

    private static int clamp(float delta) {
        return Math.max(-127, Math.min(127, Math.round(delta)));
    }

    private static int modifierBit(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CTRL_LEFT: return 0x01;
            case KeyEvent.KEYCODE_SHIFT_LEFT: return 0x02;
            case KeyEvent.KEYCODE_ALT_LEFT: return 0x04;
            case KeyEvent.KEYCODE_META_LEFT: return 0x08;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return 0x10;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return 0x20;
            case KeyEvent.KEYCODE_ALT_RIGHT: return 0x40;
            case KeyEvent.KEYCODE_META_RIGHT: return 0x80;
            default: return 0;
        }
    }

    /** The USB HID usage of a key, 0 for a key with none. */
    private static int usage(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return keyCode - KeyEvent.KEYCODE_A + 0x04;
        }
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            return keyCode - KeyEvent.KEYCODE_1 + 0x1E;
        }
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            return keyCode - KeyEvent.KEYCODE_F1 + 0x3A;
        }
        if (Setting.instance().keyboardType == 108) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_RO: return 0x87;
                case KeyEvent.KEYCODE_KATAKANA_HIRAGANA: return 0x88;
                case KeyEvent.KEYCODE_YEN: return 0x89;
                case KeyEvent.KEYCODE_HENKAN: return 0x8A;
                case KeyEvent.KEYCODE_MUHENKAN: return 0x8B;
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_0: return 0x27;
            case KeyEvent.KEYCODE_ENTER: return 0x28;
            case KeyEvent.KEYCODE_ESCAPE: return 0x29;
            case KeyEvent.KEYCODE_DEL: return 0x2A;
            case KeyEvent.KEYCODE_TAB: return 0x2B;
            case KeyEvent.KEYCODE_SPACE: return 0x2C;
            case KeyEvent.KEYCODE_MINUS: return 0x2D;
            case KeyEvent.KEYCODE_EQUALS: return 0x2E;
            case KeyEvent.KEYCODE_LEFT_BRACKET: return 0x2F;
            case KeyEvent.KEYCODE_RIGHT_BRACKET: return 0x30;
            case KeyEvent.KEYCODE_BACKSLASH: return 0x31;
            case KeyEvent.KEYCODE_SEMICOLON: return 0x33;
            case KeyEvent.KEYCODE_APOSTROPHE: return 0x34;
            case KeyEvent.KEYCODE_GRAVE: return 0x35;
            case KeyEvent.KEYCODE_COMMA: return 0x36;
            case KeyEvent.KEYCODE_PERIOD: return 0x37;
            case KeyEvent.KEYCODE_SLASH: return 0x38;
            case KeyEvent.KEYCODE_CAPS_LOCK: return 0x39;
            case KeyEvent.KEYCODE_SYSRQ: return 0x46;
            case KeyEvent.KEYCODE_SCROLL_LOCK: return 0x47;
            case KeyEvent.KEYCODE_BREAK: return 0x48;
            case KeyEvent.KEYCODE_INSERT: return 0x49;
            case KeyEvent.KEYCODE_MOVE_HOME: return 0x4A;
            case KeyEvent.KEYCODE_PAGE_UP: return 0x4B;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 0x4C;
            case KeyEvent.KEYCODE_MOVE_END: return 0x4D;
            case KeyEvent.KEYCODE_PAGE_DOWN: return 0x4E;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x4F;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x50;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x51;
            case KeyEvent.KEYCODE_DPAD_UP: return 0x52;
            default: return 0;
        }
    }
}
