/*
 * Activity that hosts TVFragment after setting up the shared Setting, BLE handler, account data,
 * QSCtl and the stream's screen info. Mouse and key events are forwarded to PhysicalInputHandler.
 * Escape is always consumed, and Back is consumed while StreamClient allows input. In simple UI
 * mode, Back while connected must be pressed twice within 3 seconds to stop the stream.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.services.AccountService;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.touch.PhysicalInputHandler;

public class TVActivity extends FragmentActivity {

    private long tsBackButton = 0;
    private int backPressedCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        Setting.setApplication(getApplication());
        Setting.setActivity(this);
        Setting.instance();

        // A Handler created with no arguments binds to the looper of the thread running onCreate.
        BLEClient.uiHandler = new Handler();

        AccountService.load();

        QSCtl.instance();

        StreamClient.instance().setupScreenInfo(this);

        setContentView(R.layout.activity_tv);
        // commitNow attaches the fragment synchronously before onCreate returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tv_fragment, new TVFragment())
                .commitNow();
    }

    /**
     * Set on key down while either Ctrl modifier is held and cleared on key up once neither is
     * present.
     */
    private boolean ctrl_pressed = false;
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
            PhysicalInputHandler.instance().processMouse(event);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is forwarded before any filtering, so Escape and Back still reach the input
        // handler even when they are consumed.
        PhysicalInputHandler.instance().processKeyboard(event);

        if(event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE){
            return true;
        }

        if(StreamClient.instance().isAllowInput()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }

        int event_modifiers = event.getModifiers();

        if((event_modifiers & KeyEvent.META_CTRL_LEFT_ON) == KeyEvent.META_CTRL_LEFT_ON ||
                (event_modifiers & KeyEvent.META_CTRL_RIGHT_ON) == KeyEvent.META_CTRL_RIGHT_ON){
            ctrl_pressed = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any exception thrown while handling the key up makes the method return false.
        try {
            PhysicalInputHandler.instance().processKeyboard(event);

            int event_modifiers = event.getModifiers();

            if ((event_modifiers & KeyEvent.META_CTRL_LEFT_ON) != KeyEvent.META_CTRL_LEFT_ON &&
                    (event_modifiers & KeyEvent.META_CTRL_RIGHT_ON) != KeyEvent.META_CTRL_RIGHT_ON) {
                if (ctrl_pressed) {
                    ctrl_pressed = false;
                }
            }

            int event_keyCode = event.getKeyCode();
            if (event_keyCode == KeyEvent.KEYCODE_ESCAPE) {
                return true;
            }

            // in simple UI mode, pressing back twice within 3 seconds stops the stream
            if (Setting.instance().simpleUIMode) {
                if (event_keyCode == KeyEvent.KEYCODE_BACK) {
                    int currentState = StreamClient.instance().getCurrentState();

                    if (currentState == StreamClient.DEVICE_STATE_CONNECTED || currentState == StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO) {
                        long millis = System.currentTimeMillis();
                        // tsBackButton starts at 0, so the first press takes the else branch:
                        // count 1 and a toast. A second press 1500 ms later makes the count 2,
                        // stops the stream and resets it. A press more than 3000 ms after the last
                        // one starts again at 1.
                        if (millis - tsBackButton < 3000) {
                            backPressedCount++;

                            if (backPressedCount < 2) {
                                Toast.makeText(this, R.string.press_back_again_to_quit, Toast.LENGTH_SHORT).show();
                            } else {
                                StreamClient.instance().stop();
                                backPressedCount = 0;
                            }
                        } else {
                            backPressedCount = 1;
                            Toast.makeText(this, R.string.press_back_again_to_quit, Toast.LENGTH_SHORT).show();
                        }
                        tsBackButton = millis;
                    }
                }
            }

            // After the double-press check, Back is consumed whenever input is allowed, so default
            // back handling runs only when it is not.
            if (StreamClient.instance().isAllowInput()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
            }

            return super.onKeyUp(keyCode, event);
        }
        catch (Exception e){
            return false;
        }
    }
}
