/*
 * Full-screen activity that shows a streamed video view and lets the user pick a device to connect
 * to. onCreate prepares the shared Setting, loads the native library and wires the placeholder
 * view. onResume registers this activity as stream and discovery listener and either starts the
 * saved device or scans, and onPause undoes this and saves settings. Stream state callbacks switch
 * which of the video view, connect-device prompt and connect-HDMI prompt is visible. Mouse and key
 * events are forwarded to PhysicalInputHandler, while showing_dialog, dlgDeviceList and
 * ctrl_pressed are shared between the dialog callbacks and the key and mouse handlers.
 */
package com.mellaro.shared;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.AurgaView;
import com.mellaro.shared.stream.OnDeviceDiscoveredListener;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.touch.PhysicalInputHandler;

public class SimpleMainActivity extends FragmentActivity implements StreamClient.OnStreamClientListener, OnDeviceDiscoveredListener, DeviceListDialog.OnDeviceListDialogSelectDeviceListener, AurgaView.OnAurgaViewListener {

    private View rootView;
    private AurgaPlaceholderView view_placeholder;
    private View view_connect_device;
    private View view_connect_hdmi;
    private RelativeLayout rl_preview;

    /**
     * Makes the connect-or-scan decision in onResume run only on the first resume of this
     * instance; later resumes only re-enable video.
     */
    private boolean inited = false;
    /**
     * Read from the launching intent's extras; when true, destroying the activity kills the whole
     * process.
     */
    private boolean forceMode = false;

    /**
     * Guards against opening a second device list dialog; it is cleared by the dismiss callback,
     * by onDeviceSelected and by Back or Escape on key up.
     */
    private boolean showing_dialog = false;
    private DeviceListDialog dlgDeviceList = null;

    /**
     * Set on key down while either Ctrl modifier is held and cleared on key up once neither is, so
     * the mouse handler can detect Ctrl plus right click.
     */
    private boolean ctrl_pressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
            forceMode = bundle.getBoolean("forceMode", false);

        // Setting is given the activity and application before instance() is called.
        Setting.setActivity(this);
        Setting.setApplication(getApplication());
        Setting.instance();

        // The native library is loaded before any StreamClient setup below.
        System.loadLibrary("core");

        // TVActivity reads this flag to enable its press-back-twice handling.
        Setting.instance().simpleUIMode = true;

        setContentView(R.layout.activity_simple_main);

        rl_preview = findViewById(R.id.rl_preview);
        view_placeholder = rl_preview.findViewById(R.id.view_placeholder);
        view_connect_device = rl_preview.findViewById(R.id.rl_connect_device);
        view_connect_hdmi = rl_preview.findViewById(R.id.rl_connect_hdmi);

        // Only the first two connect views are hidden or shown later; the placeholder starts in
        // fullscreen mode.
        view_placeholder.toggleFullscreen(true);

        QSCtl.instance();

        StreamClient.instance().setupScreenInfo(this);

        // Sticky immersive mode hides the status and navigation bars and lays content out behind
        // them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        view_placeholder.getAurgaView().setListener(this);

        // Both connect prompts open the same device list dialog.
        view_connect_hdmi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeviceList();
            }
        });

        view_connect_device.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeviceList();
            }
        });
    }

    /**
     * Returns early if a dialog is already up. show() reports whether the dialog was displayed,
     * and a false result resets both fields so a later call can try again. The dismiss listener
     * clears both fields when the dialog closes by any route.
     */
    public void showDeviceList(){
        if(showing_dialog)
            return;

        showing_dialog = true;
        dlgDeviceList = new DeviceListDialog();
        dlgDeviceList.setSelectDeviceListener(this);
        dlgDeviceList.setOnDeviceListDialogDismissedListener(new DeviceListDialog.OnDeviceListDialogDismissedListener() {
            @Override
            public void deviceListDialogDismissed() {
                showing_dialog = false;
                dlgDeviceList = null;
            }
        });
        showing_dialog = dlgDeviceList.show(this, true);
        if(!showing_dialog)
            dlgDeviceList = null;
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the listeners added there are removed and audio and video are turned
        // off. The current time is then stored as lastConnectedTimestamp and the settings are
        // saved.
        StreamClient.instance().removeListener(this);

        StreamClient.instance().setAllowAudio(false);
        StreamClient.instance().setAllowVideo(false);
        StreamClient.instance().removeOnDeviceDiscoveredListener(this);

        Setting.instance().lastConnectedTimestamp = System.currentTimeMillis();
        Setting.save();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        StreamClient.instance().addOnDeviceDiscoveredListener(this);
        StreamClient.instance().addListener(this);
        // On first resume a valid saved device with a non-empty connectivity IP is started
        // directly. An empty IP or an invalid device leads to a scan with video allowed, and
        // discovery results arrive later in onDeviceDiscovered.
        if(!inited){
            inited = true;
            if(Setting.instance().currentDevice.isValid()){
                if(TextUtils.isEmpty(Setting.instance().currentDevice.getConnectivityIP(getBaseContext()))){
                    StreamClient.instance().scan();
                    StreamClient.instance().setAllowVideo(true);
                }
                else{
                    StreamClient.instance().start(Setting.instance().currentDevice);
                }
            }
            else{
                StreamClient.instance().scan();
                StreamClient.instance().setAllowVideo(true);
            }
        }
        else {
            StreamClient.instance().setAllowVideo(true);
        }

        // Audio is allowed again on every resume, whichever branch ran above.
        StreamClient.instance().setAllowAudio(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The process is killed after the normal destroy work in super.onDestroy.
        if(forceMode)
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onStreamStateChanged(int state) {
        // lastConnectedTimestamp becomes the current time for connected states and 0 otherwise. A
        // DISCONNECTED state also invalidates the current device, so UpdateDeviceStateTask will
        // not restart it and shows the connect prompts instead.
        boolean connected = StreamClient.IsConnectedState(state);
        Setting.instance().lastConnectedTimestamp = connected ? System.currentTimeMillis() : 0;

        if(state == StreamClient.DEVICE_STATE_DISCONNECTED)
            Setting.instance().currentDevice.setInvalid();

        // CONNECTED shows only the video view and asks the stream to refresh. CONNECTED_NO_VIDEO
        // shows only the HDMI prompt. Any other state shows both prompts and hides the video view.
        switch (state) {
            case StreamClient.DEVICE_STATE_CONNECTED:
                view_connect_device.setVisibility(View.INVISIBLE);
                view_connect_hdmi.setVisibility(View.INVISIBLE);
                view_placeholder.setVisibility(View.VISIBLE);
                StreamClient.instance().refresh();
                break;
            case StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO:
                view_connect_device.setVisibility(View.INVISIBLE);
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                break;
            default:
                view_connect_device.setVisibility(View.VISIBLE);
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onViewSizeChanged(int video_width, int video_height) {
        // The size is kept in Setting before the placeholder is resized to the new video
        // dimensions.
        Setting.instance().lastVideoWidth = video_width;
        Setting.instance().lastVideoHeight = video_height;

        view_placeholder.adjustViewSize(video_width, video_height);
    }

    @Override
    public void onStreamClientStatusChanged() {

    }

    @Override
    public void onDeviceDiscovered(DeviceInfo info) {
        // The discovered info is ignored. The task does nothing in the background, so its
        // onPostExecute re-checks the current device on the UI thread.
        new UpdateDeviceStateTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDeviceDiscoveryStarted() {

    }

    @Override
    public void onDeviceDiscoveryStopped() {

    }

    @Override
    public void onDeviceSelected(DeviceInfo deviceInfo) {
        showing_dialog = false;

        // A Bluetooth device opens the system Wi-Fi settings instead of streaming. Any other
        // device stops the current stream and is started, and stored as QSCtl's default, only if
        // it has a non-empty connectivity IP. The dialog reference is dropped in either case.
        if(deviceInfo.info instanceof BluetoothDevice){
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        }
        else {
            StreamClient.instance().stop();

            if(!TextUtils.isEmpty(deviceInfo.getConnectivityIP(getBaseContext()))){
                QSCtl.instance().setDefaultDeviceInfo(deviceInfo);
                StreamClient.instance().start(deviceInfo);
            }
        }

        dlgDeviceList = null;
    }

    @Override
    public void onScan() {
        showDeviceList();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Ctrl plus secondary button opens the menu, but only while connected. Every mouse event
        // is still forwarded and consumed, and non-mouse events go to the default handling.
        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
            int buttonState = event.getButtonState();

            // Ctrl + right click opens the menu while connected
            if(ctrl_pressed && buttonState == MotionEvent.BUTTON_SECONDARY){
                if(StreamClient.instance().isConnected())
                    view_placeholder.getAurgaView().onShowMenuView();
            }

            PhysicalInputHandler.instance().processMouse(event);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key down is forwarded before filtering. Escape and Back are consumed here so their
        // action happens only on key up.
        PhysicalInputHandler.instance().processKeyboard(event);

        int event_keyCode = event.getKeyCode();
        if(event_keyCode == KeyEvent.KEYCODE_ESCAPE || event_keyCode == KeyEvent.KEYCODE_BACK){
            return true;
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
        PhysicalInputHandler.instance().processKeyboard(event);

        int event_modifiers = event.getModifiers();

        // Ctrl is cleared only when the released key leaves neither Ctrl modifier set.
        if((event_modifiers & KeyEvent.META_CTRL_LEFT_ON) != KeyEvent.META_CTRL_LEFT_ON &&
                (event_modifiers & KeyEvent.META_CTRL_RIGHT_ON) != KeyEvent.META_CTRL_RIGHT_ON){
            if(ctrl_pressed){
                ctrl_pressed = false;
            }
        }

        int event_keyCode = event.getKeyCode();
        // Menu or D-pad centre opens the stream menu when connected and the device list otherwise.
        if(event_keyCode == KeyEvent.KEYCODE_MENU || event_keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
            if(StreamClient.instance().isConnected())
                view_placeholder.getAurgaView().onShowMenuView();
            else
                showDeviceList();
        }

        // Back or Escape closes the device list if it is showing, otherwise the stream menu.
        // Returning true keeps the default back handling from running.
        if(event_keyCode == KeyEvent.KEYCODE_ESCAPE || event_keyCode == KeyEvent.KEYCODE_BACK){
            if(showing_dialog) {
                // The flag is cleared before dismiss so the state is already consistent when the
                // dismiss listener runs.
                showing_dialog = false;
                dlgDeviceList.dismiss();
            }
            else
                view_placeholder.getAurgaView().dismissMenuView();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void startKeyboardMonitor(){
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        getPackageManager();
        imm.getEnabledInputMethodList();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }

    /**
     * The background step is empty; the work is in onPostExecute, which runs on the UI thread
     * where views may be touched.
     */
    private class UpdateDeviceStateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A valid current device that is not connected is started again. With no valid device,
            // both connect prompts are shown and the video view is hidden.
            if(Setting.instance().currentDevice != null && Setting.instance().currentDevice.isValid()){
                if(!StreamClient.instance().isConnected())
                    StreamClient.instance().start(Setting.instance().currentDevice);
            }
            else{
                view_connect_device.setVisibility(View.VISIBLE);
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
            }
        }
    }
}
