/*
 * Runs the phone and tablet main screen around the shared StreamClient, and swaps in a single TV
 * fragment on TV, VR headset or desk UI modes. There, onCreate sets simpleUIMode and returns
 * early, so most lifecycle and configuration methods skip their work. Otherwise a bottom
 * navigation swaps four fragments under a video preview panel. Each resume registers this activity
 * as stream and discovery listener and, on the first resume, reconnects to the saved device or
 * starts a scan; pause unregisters and persists Setting. Stream callbacks switch between a connect
 * prompt and the placeholder view and may enter full screen, which hides the navigation, sets
 * immersive system UI flags and may request a new orientation, while onConfigurationChanged
 * resizes the preview panel to match.
 */
package com.mellaro.shared;

import android.app.UiModeManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.DirectBroadcastReceiver;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.services.AccountService;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.OnDeviceDiscoveredListener;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.touch.PhysicalInputHandler;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Serves as the stream listener, the discovery listener and the device list callback target, so
 * StreamClient and DeviceListDialog call back into this activity.
 */
public class MainActivity extends FragmentActivity
        implements StreamClient.OnStreamClientListener, OnDeviceDiscoveredListener,
        DeviceListDialog.OnDeviceListDialogSelectDeviceListener {
    static {
        // Runs once when the class is loaded, before any activity instance exists; if the library
        // cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("core");
    }

    /**
     * The four tab fragments are created lazily by their show methods and then reused, so each
     * keeps one instance across tab switches.
     */
    private ConnectivityFragment connectivityFragment;
    private HomeFragment homeFragment;
    private SettingsFragment settingsFragment;
    private MyFragment myFragment;
    private DirectBroadcastReceiver directBroadcastReceiver;
    private BottomNavigationView navView;
    private RelativeLayout rl_preview;
    /**
     * Shown only while a stream state counts as connected, and always toggled opposite to
     * view_connect_device.
     */
    private AurgaPlaceholderView view_placeholder;
    private ImageButton button_device_list;
    private ImageButton button_quit2;

    /**
     * Stays null until onCreate looks it up, and stays null in simple UI mode because that branch
     * returns before the lookup.
     */
    public View getRootView() {
        return rootView;
    }

    private View rootView;
    /**
     * Makes the scan or reconnect in onResume happen only on the first resume of this instance;
     * later resumes only re-enable video and refresh visibility.
     */
    private boolean inited = false;
    /**
     * Limits the firmware warning dialog to one showing per activity instance, however many
     * devices are discovered.
     */
    private boolean update_fw_tip = false;
    /**
     * Last Wi-Fi SSID seen by showDeviceList; it starts empty, so the first read only records the
     * network and shows no tip.
     */
    private String wifi_ssid = "";

    private void showHome() {
        List<Fragment> container = getSupportFragmentManager().getFragments();
        // Only the last entry of getFragments is checked, so tapping Home while it is already on
        // top skips a redundant replace.
        if (container.size() > 0 && container.get(container.size() - 1) instanceof HomeFragment) return;
        // Home is the only tab with the preview panel visible; the other show methods hide it with
        // INVISIBLE, which keeps its layout space.
        rl_preview.setVisibility(View.VISIBLE);//home
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_view, homeFragment);
        transaction.commit();
    }

    private void showConnectivity() {
        List<Fragment> container = getSupportFragmentManager().getFragments();
        if (container.size() > 0 && container.get(container.size() - 1) instanceof ConnectivityFragment) return;
        rl_preview.setVisibility(View.INVISIBLE);//connectivity
        if (connectivityFragment == null) {
            connectivityFragment = new ConnectivityFragment();
        }
        // Called on both a new and a reused instance, each time before the fragment is put on
        // screen.
        connectivityFragment.enableTap();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_view, connectivityFragment);
        transaction.commit();
    }

    private void showMy() {
        List<Fragment> container = getSupportFragmentManager().getFragments();
        if (container.size() > 0 && container.get(container.size() - 1) instanceof MyFragment) return;
        rl_preview.setVisibility(View.INVISIBLE);//my
        if (myFragment == null) {
            myFragment = new MyFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_view, myFragment);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In simple UI mode no listeners are added and prevConf stays unset;
        // onConfigurationChanged also returns early in that mode, so it never diffs against a null
        // baseline.
        if (Setting.instance().simpleUIMode) {
            return;
        }

        // Copied so that later changes to the live resources configuration cannot alter the
        // baseline that onConfigurationChanged diffs against.
        prevConf = new Configuration(getResources().getConfiguration());

        StreamClient client = StreamClient.instance();
        // Added on every resume and removed in onPause, so callbacks only reach this activity
        // while it is in the foreground.
        client.addOnDeviceDiscoveredListener(this);
        client.addListener(this);
        Setting.resetWakeCounter();
        if (!inited) {
            inited = true;

            if (Setting.instance().currentDevice.isValid()) {
                //如果最后连接到网络设备，则直接开始连接设备
                if (TextUtils.isEmpty(Setting.instance().currentDevice.getConnectivityIP(getBaseContext()))) {
                    // Video is allowed right after the scan starts, so a stream opened from a
                    // later discovery can carry video.
                    client.scan();//蓝牙设备需要重新扫描、等待onDeviceDiscovered重新连接
                    client.setAllowVideo(true);
                } else {
                    client.start(Setting.instance().currentDevice);
                }
            } else {
                // With no valid saved device there is nothing to start directly; any device found
                // arrives through onDeviceDiscovered.
                client.scan();
                client.setAllowVideo(true);
            }
        } else {
            // onPause turns video off, so it is re-enabled here; visibility is recomputed because
            // state changes during the pause were not delivered while the listener was removed.
            client.setAllowVideo(true);
            if (StreamClient.IsConnectedState(StreamClient.instance().getCurrentState())) {
                view_connect_device.setVisibility(View.INVISIBLE);
                view_placeholder.setVisibility(View.VISIBLE);
                Setting.setWake(true);
            } else {
                view_connect_device.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Like the next few overrides, this only delegates to the superclass and adds no behavior.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @Nullable PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w("MainActivity", "onDestroy");

        // In simple UI mode the receiver is never created or registered, so there is nothing to
        // release.
        if (Setting.instance().simpleUIMode) {
            return;
        }

        // The receiver can be null if its constructor threw in onCreate; then it was never
        // registered either.
        if (directBroadcastReceiver != null) {
            unregisterReceiver(directBroadcastReceiver);
        }
        directBroadcastReceiver = null;
    }

    @Override
    protected void onPause() {
        // Simple UI mode registered nothing in onResume, so only the superclass call is needed.
        if (Setting.instance().simpleUIMode) {
            super.onPause();
            return;
        }

        StreamClient.instance().removeListener(this);
        // Video is turned off while the activity is not visible; the next onResume turns it back
        // on.
        StreamClient.instance().setAllowVideo(false);

        StreamClient client = StreamClient.instance();
        client.removeOnDeviceDiscoveredListener(this);
        client.removeListener(this);
        // The pause time is stored and Setting is saved in the same step, so the timestamp
        // survives if the process ends.
        Setting.instance().lastConnectedTimestamp = System.currentTimeMillis();
        Setting.save();
        super.onPause();
    }

    private void showSettings() {
        List<Fragment> container = getSupportFragmentManager().getFragments();
        if (container.size() > 0 && container.get(container.size() - 1) instanceof SettingsFragment) return;
        rl_preview.setVisibility(View.INVISIBLE);//settings
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_view, settingsFragment);
        transaction.commit();
    }

    /**
     * Connect prompt inside the preview panel, shown whenever the stream state is not a connected
     * one; tapping it starts a new scan.
     */
    private View view_connect_device;
    /**
     * Maps the four navigation ids to their show methods; returning true marks the item as
     * selected, while false for any other id leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                showHome();
                return true;
            }
            if (itemId == R.id.navigation_connectivity) {
                showConnectivity();
                return true;
            }
            if (itemId == R.id.navigation_my) {
                showMy();
                return true;
            }
            if (itemId == R.id.navigation_settings) {
                showSettings();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The UI mode is read before super.onCreate because setTheme must run before the
        // superclass creates the window and views.
        final UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        final int currentModeType = uiModeManager.getCurrentModeType();

        if (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || currentModeType == Configuration.UI_MODE_TYPE_VR_HEADSET
                || currentModeType == Configuration.UI_MODE_TYPE_DESK) {
            setTheme(R.style.Theme_TV);
        }

        super.onCreate(savedInstanceState);

        // Runs before the simple-mode branch, so both layouts get Setting, the BLE UI handler,
        // account data, QSCtl and the StreamClient screen info.
        Setting.setApplication(getApplication());
        Setting.setActivity(this);
        Setting.instance();
        // Created on the main thread in onCreate, so this Handler posts to the main looper.
        BLEClient.uiHandler = new Handler();
        AccountService.load();
        QSCtl.instance();
        StreamClient.instance().setupScreenInfo(MainActivity.this);


        if (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || currentModeType == Configuration.UI_MODE_TYPE_VR_HEADSET
                || currentModeType == Configuration.UI_MODE_TYPE_DESK) {
            // Every later lifecycle, configuration and key method checks this flag to choose the
            // simple path.
            Setting.instance().simpleUIMode = true;
            setContentView(R.layout.activity_tv);
            // On recreation the fragment manager restores the TV fragment itself, so it is added
            // only on a fresh start to avoid a duplicate.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.tv_fragment, new TVFragment())
                        .commitNow();
            }
            // Returns before any main-layout view is looked up, so fields such as navView and
            // rl_preview stay null in this mode.
            return;
        }

        setContentView(R.layout.activity_main);
        // If construction throws, the receiver stays null and both registration here and
        // unregistration in onDestroy are skipped.
        try {
            directBroadcastReceiver = new DirectBroadcastReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        rootView = findViewById(R.id.rootView);
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        rl_preview = findViewById(R.id.rl_preview);
        view_placeholder = rl_preview.findViewById(R.id.view_placeholder);
        button_device_list = rl_preview.findViewById(R.id.button_list);
        button_device_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceList(false);
            }
        });
        button_quit2 = rl_preview.findViewById(R.id.button_quit2);
        button_quit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFullScreen();
            }
        });
        view_connect_device = rl_preview.findViewById(R.id.rl_connect_device);
        view_connect_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StreamClient.instance().scan();
            }
        });

        //菜单操作函数
        view_placeholder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuClicked((int) id);
            }
        });
        // On a fresh start the fragment list is empty, so the top-fragment check in showHome lets
        // the first transaction through.
        showHome();

        // Initial visibility follows whatever state StreamClient is already in, since the activity
        // can be recreated while a stream is live.
        if (StreamClient.IsConnectedState(StreamClient.instance().getCurrentState())) {
            view_connect_device.setVisibility(View.INVISIBLE);
            view_placeholder.setVisibility(View.VISIBLE);
        } else {
            view_connect_device.setVisibility(View.VISIBLE);
            view_placeholder.setVisibility(View.INVISIBLE);
        }

        if (directBroadcastReceiver != null) {
            registerReceiver(directBroadcastReceiver, directBroadcastReceiver.getIntentFilter());
        }

        // Full screen is restored only for a valid saved device with an IP whose last screen was
        // full screen (lastConnectedScreen 1, written by enterFullScreen and cleared by
        // exitFullScreen). For example, a saved video of 1920 by 1080 gives height below width, so
        // videoLandscape is true.
        boolean videoLandscape = false;
        if (Setting.instance().currentDevice.isValid() &&
                !TextUtils.isEmpty(Setting.instance().currentDevice.getConnectivityIP(getBaseContext())) &&
                Setting.instance().lastConnectedScreen == 1) {
            preview_height = (int) getResources().getDimension(R.dimen.top_panel_height);
            videoLandscape = Setting.instance().lastVideoHeight < Setting.instance().lastVideoWidth;
            RelativeLayout.LayoutParams layoutParamsParent = (RelativeLayout.LayoutParams) (rl_preview.getLayoutParams()); //gets settings of relative layout
            // The panel is made to fill the parent before enterFullScreen, so it already covers
            // the screen while any orientation request is pending.
            layoutParamsParent.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rl_preview.setLayoutParams(layoutParamsParent); //Applying the settings to the layout
            enterFullScreen(videoLandscape);
        }

        // Phones are locked to portrait unless a landscape full screen was just restored; in that
        // case enterFullScreen has already asked for sensor landscape and locking portrait here
        // would override it.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (!videoLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }


        // When the system clears the fullscreen flag, for example after a swipe reveals the bars,
        // and the activity is still in full screen, the immersive flags are applied again to hide
        // the bars.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    if (isFullScreen) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            }
        });
    }

    /**
     * Shows the device list dialog and flags an SSID-changed tip only when a previous SSID was
     * recorded and the current one differs. For example, a first call on network A records A with
     * no tip; after moving to network B the next call sets the tip and records B.
     */
    public void showDeviceList(boolean force) {
        boolean show_tip = false;
        try {
            WifiManager w = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = w.getConnectionInfo();
            if (info != null) {
                String this_ssid = info.getSSID();
                // The platform reports "<unknown ssid>" when the SSID cannot be read, and that
                // value is ignored so it does not overwrite the recorded network.
                if (!TextUtils.equals(this_ssid, "<unknown ssid>")) {
                    if (!TextUtils.equals(wifi_ssid, this_ssid)) {
                        show_tip = !TextUtils.isEmpty(wifi_ssid);
                        wifi_ssid = this_ssid;
                    }
                }
            }
        } catch (Exception e) {
        }
        DeviceListDialog dialog = new DeviceListDialog();
        dialog.showSSIDChangedTip = show_tip;
        dialog.setSelectDeviceListener(this);
        // force is passed straight to the dialog; onRequestPermissionsResult uses true after a
        // denial.
        dialog.show(MainActivity.this, force);
    }

    @Override
    public void onDeviceDiscoveryStarted() {

    }

    @Override
    public void onDeviceDiscoveryStopped() {

    }

    /**
     * Posts to the UI thread because it shows a dialog and touches views, and the discovery
     * callback is not guaranteed to run there.
     */
    @Override
    public void onDeviceDiscovered(final DeviceInfo deviceInfo) {
        runOnUiThread(() -> {
            // Builds below the constant trigger the warning; because update_fw_tip is set first,
            // only the first such device in this instance shows it.
            if (!update_fw_tip && deviceInfo.build < 240427225356L) {
                update_fw_tip = true;
                MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.update_firmware_tip, R.string.information);
                dialog.cancelButtonHidden = false;
                dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onConfirm(MessageDialog dialog, Object data) {
                        // Selecting the settings tab through navView also fires the navigation
                        // listener, which shows SettingsFragment.
                        navView.setSelectedItemId(R.id.navigation_settings);
                    }

                    @Override
                    public void onCancel(MessageDialog dialog) {

                    }
                });
                dialog.show(getSupportFragmentManager(), "com.mellaro.updatefirmware.tip");
            }

            // Any discovery, while not connected, restarts the saved device rather than the one
            // just discovered, after closing the BLE client.
            if (Setting.instance().currentDevice.isValid() && !StreamClient.instance().isConnected()) {
                BLEClient.close();
                StreamClient.instance().start(Setting.instance().currentDevice);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DeviceListDialog.REQUEST_LOCATION_ENABLE_CODE) {
            if (grantResults != null && grantResults.length > 0) {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so a non-negative first
                // result means the first permission was granted.
                if (grantResults[0] >= 0) {
                    showDeviceList(false);
                } else {
                    // On denial the user is told and the list is reopened with force set to true.
                    Toast.makeText(MainActivity.this, R.string.no_permission_for_bluetooth, Toast.LENGTH_LONG).show();
                    showDeviceList(true);
                }
            }
        }
    }

    /**
     * Stops a second selection from starting another stop-and-start while the previous worker
     * thread is still running; it is cleared when that worker finishes.
     */
    private boolean connecting = false;

    @Override
    public void onDeviceSelected(DeviceInfo info) {
        // Entries backed by a Bluetooth device are not connected here; the system Wi-Fi settings
        // are opened instead.
        if (info.info instanceof BluetoothDevice) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else {
            if (connecting) {
                return;
            }

            connecting = true;

            // Stop and start run off the main thread on a new single-thread executor created for
            // each selection.
            Executors.newSingleThreadExecutor().execute(() -> {
                StreamClient.instance().stop();
                // An entry without an IP still stops the current stream but starts nothing,
                // leaving the client disconnected.
                if (!TextUtils.isEmpty(info.getConnectivityIP(getBaseContext()))) {
                    QSCtl.instance().setDefaultDeviceInfo(info);
                    StreamClient.instance().start(info);
                }
                connecting = false;
            });
        }
    }

    /**
     * Picks the home fragment step: step 1 when not connected, step 2 when connected but the
     * stream reports a zero width or height, and step 3 once both are positive; for example, a
     * connection reporting 0 by 0 gives step 2.
     */
    private void updateConnectionStatus() {
        StreamClient client = StreamClient.instance();
        if (homeFragment == null) return;
        if (client.isConnected()) {
            if (client.getWidth() > 0 && client.getHeight() > 0) {
                homeFragment.gotoStep3();
            } else {
                homeFragment.gotoStep2();
            }
        } else {
            homeFragment.gotoStep1();
        }
    }

    @Override
    public void onStreamStateChanged(int state) {
        boolean isConnected = StreamClient.IsConnectedState(state);
        if (isConnected) {
            // A zero timestamp marks the device as not connected, while onPause writes the current
            // time.
            Setting.instance().lastConnectedTimestamp = System.currentTimeMillis();
        } else {
            Setting.instance().lastConnectedTimestamp = 0;
        }

        ColorStateList colorStateList;
        // Both connected states give the same UI: prompt hidden, placeholder shown and the
        // connected tint on the device list button; every other state reverses this.
        switch (state) {
            case StreamClient.DEVICE_STATE_CONNECTED:
                view_connect_device.setVisibility(View.INVISIBLE);
                view_placeholder.setVisibility(View.VISIBLE);
                colorStateList = getResources().getColorStateList(R.color.home_button_states);
                button_device_list.setImageTintList(colorStateList);
                break;
            case StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO:
                view_connect_device.setVisibility(View.INVISIBLE);
                view_placeholder.setVisibility(View.VISIBLE);
                colorStateList = getResources().getColorStateList(R.color.home_button_states);
                button_device_list.setImageTintList(colorStateList);
                break;
            default:
                view_connect_device.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                colorStateList = getResources().getColorStateList(R.color.button_device_list_states);
                button_device_list.setImageTintList(colorStateList);
                break;
        }

        updateConnectionStatus();

        // When a connected device reports itself online and the activity is not yet in full
        // screen, the home tab is selected so the preview is visible, then full screen is entered
        // with landscape requested.
        if (state == StreamClient.DEVICE_STATE_CONNECTED || state == StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO) {
            if (StreamClient.streamClientGetCurrentDeviceInfo().is_online) {
                if (!isFullScreen) {
                    navView.setSelectedItemId(R.id.navigation_home);
                    enterFullScreen(true);
                }
            }
        }
    }

    @Override
    public void onViewSizeChanged(int w, int h) {
        // The size is saved right away so the next onCreate can decide whether a restored full
        // screen should be landscape.
        Setting.instance().lastVideoWidth = w;
        Setting.instance().lastVideoHeight = h;
        Setting.save();
        // The placeholder view is resized to the new video size.
        view_placeholder.adjustViewSize(w, h);

    }

    @Override
    public void onStreamClientStatusChanged() {
        view_placeholder.updateStatus();
    }

    /**
     * True from enterFullScreen until exitFullScreen; it chooses the panel height on rotation and
     * whether the system bars are hidden again.
     */
    private boolean isFullScreen = false;
    /**
     * Holds a preview height captured before the panel is stretched to MATCH_PARENT.
     */
    private int preview_height = 0;
    /**
     * Configuration at the last resume or configuration change; onConfigurationChanged diffs
     * against it.
     */
    private Configuration prevConf = null;

    public void exitFullScreen() {
        // A visible navigation bar means full screen is not active, so there is nothing to undo.
        if (navView.getVisibility() == View.VISIBLE) {
            return;
        }
        button_quit2.setVisibility(View.GONE);
        view_placeholder.toggleFullscreen(false);
        isFullScreen = false;

        navView.setVisibility(View.VISIBLE);
        button_device_list.setVisibility(View.VISIBLE);
        // Cleared so the next launch does not restore full screen.
        Setting.instance().lastConnectedScreen = 0;

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);


        // When a portrait request was made, the next configuration change sets the panel height;
        // otherwise the top panel height is applied here directly.
        if (!requestChangeOrientation(true)) {
            RelativeLayout.LayoutParams layoutParamsParent = (RelativeLayout.LayoutParams) (rl_preview.getLayoutParams()); //gets settings of relative layout
            layoutParamsParent.height = (int) getResources().getDimension(R.dimen.top_panel_height);
            rl_preview.setLayoutParams(layoutParamsParent); //Applying the settings to the layout
        }

    }


    /**
     * Returns true only when it actually requested a new orientation. It returns false in VR,
     * multi-window, simple UI or tablet mode, or when the screen already has the requested
     * orientation. For example, a phone in landscape asked for portrait gets
     * SCREEN_ORIENTATION_PORTRAIT and true, and onConfigurationChanged then resizes the panel.
     */
    private boolean requestChangeOrientation(boolean requestPortrait) {
        Log.d("MainActivity", "Orientation " + getResources().getConfiguration().orientation + " Request Portrait " + requestPortrait);

        if (Setting.instance().vrMode || isInMultiWindowMode() || Setting.instance().simpleUIMode
                || getResources().getBoolean(R.bool.isTablet)) {
            return false;
        }

        if (requestPortrait) {
            //on horizontal ? request vertical
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            } else if (isFullScreen) {
                RelativeLayout.LayoutParams layoutParamsParent = (RelativeLayout.LayoutParams) (rl_preview.getLayoutParams()); //gets settings of relative layout
                layoutParamsParent.height = ViewGroup.LayoutParams.MATCH_PARENT;
                rl_preview.setLayoutParams(layoutParamsParent); //Applying the settings to the layout
            }
        } else {
            //on vertical? request horizontal
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Sensor landscape lets either landscape side be used.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                return true;
            }
        }

        return false;
    }

    /**
     * Sets lastConnectedScreen to 1 so onCreate can restore full screen on the next launch.
     */
    private void enterFullScreen(boolean videoLandscape) {
        isFullScreen = true;
        view_placeholder.toggleFullscreen(true);
        navView.setVisibility(View.INVISIBLE);
        button_device_list.setVisibility(View.INVISIBLE);
        button_quit2.setVisibility(View.VISIBLE);

        View decorView = getWindow().getDecorView();
        Setting.instance().lastConnectedScreen = 1;

        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        // Where orientation is not changed (multi-window, VR or tablet), the panel is stretched
        // here and its old height recorded; on phones the orientation request leads to the resize
        // in onConfigurationChanged. videoLandscape true asks for landscape, false for portrait.
        if (isInMultiWindowMode() || Setting.instance().vrMode || getResources().getBoolean(R.bool.isTablet)) {
            RelativeLayout.LayoutParams layoutParamsParent = (RelativeLayout.LayoutParams) (rl_preview.getLayoutParams()); //gets settings of relative layout
            preview_height = layoutParamsParent.height;
            layoutParamsParent.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rl_preview.setLayoutParams(layoutParamsParent); //Applying the settings to the layout
        } else {
            requestChangeOrientation(!videoLandscape);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Setting.instance().simpleUIMode) {
            return;
        }

        // The bit mask of fields that differ between the new configuration and the saved one.
        final int diff = newConfig.diff(prevConf);

        // After a rotation, landscape always fills the screen with the panel, while portrait fills
        // it only in full screen and otherwise uses the top panel height.
        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams layoutParamsParent = (RelativeLayout.LayoutParams) (rl_preview.getLayoutParams()); //gets settings of relative layout
                preview_height = layoutParamsParent.height;
                layoutParamsParent.height = ViewGroup.LayoutParams.MATCH_PARENT;
                rl_preview.setLayoutParams(layoutParamsParent); //Applying the settings to the layout
            } else {
                RelativeLayout.LayoutParams layoutParamsParent = (RelativeLayout.LayoutParams) (rl_preview.getLayoutParams()); //gets settings of relative layout
                if (isFullScreen) {
                    layoutParamsParent.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    layoutParamsParent.height = (int) getResources().getDimension(R.dimen.top_panel_height);
                }
                rl_preview.setLayoutParams(layoutParamsParent); //Applying the settings to the layout
            }
        }

        // A change in smallest screen size is taken as a possible multi-window change, so the
        // stored flag is refreshed.
        if ((diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
            Setting.instance().isInMultiWindowMode = isInMultiWindowMode();
        }

        // Copied so the next diff compares against this configuration.
        prevConf = new Configuration(newConfig);
    }

    /**
     * Only item 0 acts, toggling full screen. Entering uses the stream size: 1280 by 720 gives
     * landscape, 720 by 1280 gives portrait, and a zero width or height defaults to landscape.
     */
    private void onMenuClicked(int itemId) {
        if (itemId == 0) {
            if (navView.getVisibility() == View.VISIBLE) {
                final int w = StreamClient.instance().getWidth();
                final int h = StreamClient.instance().getHeight();
                enterFullScreen(w > h || w == 0 || h == 0);
            } else {
                exitFullScreen();
            }
        }
    }

    /**
     * Set in onKeyDown while a Ctrl modifier is held and cleared in onKeyUp once neither Ctrl is
     * held; onGenericMotionEvent reads it.
     */
    private boolean ctrl_pressed = false;

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only events whose source equals SOURCE_MOUSE exactly are handled here; all others go to
        // the superclass.
        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
            final int buttonState = event.getButtonState();
            // The button state must be exactly the secondary button, so a right click with any
            // other button held does not open the menu.
            if (ctrl_pressed && buttonState == MotionEvent.BUTTON_SECONDARY) {
                if (StreamClient.instance().isConnected()) {
                    if (!Setting.instance().simpleUIMode) {
                        view_placeholder.getAurgaView().onShowMenuView();
                    }
                }
            }
            // Every mouse event is forwarded and consumed, menu or not.
            PhysicalInputHandler.instance().processMouse(event);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * The time of the last Back press and the run count for the double-press check in onKeyUp.
     */
    private long tsBackButton = 0;
    private int backPressedCount = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is forwarded before any filtering, so even Escape and Back reach the input
        // handler.
        PhysicalInputHandler.instance().processKeyboard(event);
        // Escape is consumed so the activity does not treat it as Back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            return true;
        }

        if (StreamClient.instance().isAllowInput()) {
            // While input is allowed, Back is consumed so it goes to the input handler and does
            // not close the activity.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }

        int mask = event.getModifiers();
        if ((mask & KeyEvent.META_CTRL_LEFT_ON) == KeyEvent.META_CTRL_LEFT_ON ||
                (mask & KeyEvent.META_CTRL_RIGHT_ON) == KeyEvent.META_CTRL_RIGHT_ON) {
            ctrl_pressed = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any exception is swallowed and the method then returns false, reporting the key as
        // unhandled.
        try {
            PhysicalInputHandler.instance().processKeyboard(event);

            int mask = event.getModifiers();
            if ((mask & KeyEvent.META_CTRL_LEFT_ON) == KeyEvent.META_CTRL_LEFT_ON ||
                    (mask & KeyEvent.META_CTRL_RIGHT_ON) == KeyEvent.META_CTRL_RIGHT_ON) {

            } else {
                // Ctrl state ends only on a key up that no longer carries a Ctrl modifier.
                if (ctrl_pressed) {
                    ctrl_pressed = false;
                }
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {

                return true;
            }

            // In simple UI mode with a connected stream, two Back presses less than 3000 ms apart
            // stop the stream. For example, presses at 0 ms and 1500 ms raise the count to 2 and
            // stop it; a press at 4000 ms after one at 0 ms resets the count to 1 and shows the
            // toast again.
            if (Setting.instance().simpleUIMode) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    int state = StreamClient.instance().getCurrentState();
                    if (state == StreamClient.DEVICE_STATE_CONNECTED || state == StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO) {
                        long ts = System.currentTimeMillis();
                        if (ts - tsBackButton < 3000) {
                            if (++backPressedCount >= 2) {
                                //stop stream client as require time to quit
                                StreamClient.instance().stop();
                                backPressedCount = 0;
                            } else {
                                Toast.makeText(this, R.string.press_back_again_to_quit, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            backPressedCount = 1;
                            Toast.makeText(this, R.string.press_back_again_to_quit, Toast.LENGTH_SHORT).show();
                        }
                        // The time is updated on every counted press, so the window runs from the
                        // previous press, not the first.
                        tsBackButton = ts;
                    }
                }
            }

            // As in onKeyDown, Back is consumed while input is allowed; after a stop that leaves
            // the stream disconnected, it still reaches the superclass unless input remains
            // allowed.
            if (StreamClient.instance().isAllowInput()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                    return true;
                }
            }

            return super.onKeyUp(keyCode, event);
        } catch (Exception ignored) {

        }

        return false;
    }

}
