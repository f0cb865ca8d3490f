/*
 * Shows a dialog that lists devices found by two sources: the shared StreamClient's network
 * discovery, which reports back through the listener methods, and a Bluetooth LE scan whose
 * advertisements carry a fixed-size manufacturer data block. Both sources feed updateDevice. It
 * merges each entry into _devices under that list's lock and posts a sort and adapter refresh to
 * the UI thread. show() seeds the list from the saved devices, and scan() checks Wi-Fi and
 * permissions before the fragment is shown. onResume starts discovery and BLE scanning, and
 * onPause stops both. Picking a row stores its firmware build, calls the select listener and
 * dismisses.
 */
package com.mellaro.shared.dialog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mellaro.shared.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.OnDeviceDiscoveredListener;
import com.mellaro.shared.stream.StreamClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Set the public flags before calling show(FragmentActivity, boolean), because scan() and onResume
 * read them when the dialog opens.
 */
public class DeviceListDialog extends DialogFragment implements OnDeviceDiscoveredListener {

    /**
     * Request code for the enable-Bluetooth activity started from startBLEImpl. Its result comes
     * back to this fragment.
     */
    public static final int REQUEST_ENABLE_BT = 1023;

    /**
     * Used for every runtime permission request in this class: location, Wi-Fi state, network
     * state, and Bluetooth scan/connect. The code alone cannot tell these requests apart.
     */
    public static final int REQUEST_LOCATION_ENABLE_CODE = 1305;

    /**
     * Static, so once any title with the test prefix is seen, the flag stays set for later dialog
     * instances too. It changes the sort order in sortDevices.
     */
    private static boolean testMode = false;
    /**
     * Number taken from the title of the last selected test-prefixed entry. sortDevices lists the
     * entry numbered one higher first. For example, after choosing number 4, number 5 heads the
     * network entries.
     */
    private static int tested_device = 0;

    private DeviceAdapter _adapter;
    /**
     * When set, updateDevice drops every entry whose info is not a BluetoothDevice, and show()
     * does not seed the saved devices.
     */
    public boolean bleOnly = false;
    /**
     * Written by show(). When true, scan() shows the dialog right after the Wi-Fi checks, skipping
     * the location and Bluetooth checks, and onResume does not start the BLE scan.
     */
    public boolean force = false;
    /**
     * When set, updateDevice matches entries with DeviceInfo.equals instead of by id, and it never
     * merges new data into an existing entry.
     */
    public boolean showWiFiAndBluetooth = false;
    /**
     * When set, the title is replaced by a warning text in red, 0xffff0000.
     */
    public boolean showSSIDChangedTip = false;
    /**
     * Decided once in the constructor from the default locale. When false, there is no BLE scan
     * and no location or Bluetooth permission check in scan(), and a title tap opens Wi-Fi
     * settings.
     */
    private boolean supportBluetooth = true;
    /**
     * Set in onDismiss and cleared in onResume. While it is set, updateDevice ignores results and
     * onDeviceDiscoveryStopped does not schedule another scan.
     */
    private boolean dismissed = false;
    /**
     * Never reset, so each dialog instance asks the user to turn on Bluetooth at most once.
     */
    private boolean enableBluetoothAsked = false;
    /**
     * Host activity given to show(). startBLEImpl falls back to Setting.getActivity() when this is
     * null, but scan() uses it directly.
     */
    private FragmentActivity activity;

    @Override
    public void onDeviceDiscoveryStarted() {
    }

    @Override
    public void onDeviceDiscovered(DeviceInfo device) {
        // updateDevice locks the list itself and posts the refresh with runOnUiThread, so it works
        // from whichever thread the client calls back on.
        updateDevice(device);
    }

    @Override
    public void onDeviceDiscoveryStopped() {
        if(dismissed) return;
        // Starts discovery again one second after it stops, so the client keeps searching for as
        // long as the dialog is open. The dismissed check ends this loop.
        rootView.postDelayed(()->{StreamClient.instance().scan();}, 1000);
    }

    public interface OnDeviceListDialogSelectDeviceListener {
        /**
         * Receives the chosen entry after the stored firmware build is updated and before the
         * dialog dismisses itself.
         */
        void onDeviceSelected(DeviceInfo device);
    }

    private OnDeviceListDialogSelectDeviceListener onDeviceListDialogSelectDeviceListener;

    public void setSelectDeviceListener(OnDeviceListDialogSelectDeviceListener listener) {
        onDeviceListDialogSelectDeviceListener = listener;
    }

    public interface OnDeviceListDialogDismissedListener {
        /**
         * Called only from onCancel, such as on a back press or a touch outside. A dismiss after
         * selectItemAt does not call it.
         */
        void deviceListDialogDismissed();
    }

    public void setOnDeviceListDialogDismissedListener(OnDeviceListDialogDismissedListener l) {
        onDeviceListDialogDismissedListener = l;
    }

    private OnDeviceListDialogDismissedListener onDeviceListDialogDismissedListener;

    /**
     * Kept so that onDeviceDiscoveryStopped can post the delayed rescan on it.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style takes effect only when set before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // An outside touch cancels the dialog, which goes through onCancel and notifies the
        // dismissed listener.
        getDialog().setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the inflated layout visible as the dialog's
        // background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflated without a parent. The window's width and height are set in setWindowLayout
        // instead.
        rootView = inflater.inflate(R.layout.dialog_device_list, null);

        _adapter = new DeviceAdapter();

        ListView devices = rootView.findViewById(R.id.list_devices);
        devices.setAdapter(_adapter);

        // Applied only when the screen-on setting is enabled, and only for this dialog's window.
        if (Setting.screenIsOn()) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        View logo = rootView.findViewById(R.id.logo);
        // Tapping the logo opens the system Wi-Fi settings.
        logo.setOnClickListener((v)->{
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        });

        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // odd positions are separators
                if (position % 2 > 0)
                    return;

                // Device rows sit at even positions, so position 4 maps to _devices index 2.
                selectItemAt(position / 2);
            }

        });

        TextView tv = rootView.findViewById(R.id.text_device_list_title);
        // With Bluetooth supported but location services off, the title warns that the search runs
        // without Bluetooth. Tapping it restores the searching text and opens the location
        // settings.
        if(supportBluetooth && !Utils.isLocationServiceEnabled(getContext())){
            tv.setText(R.string.searching_without_bluetooth);
            tv.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View rec) {
                    TextView t = (TextView)rec;
                    t.setText(R.string.searching_network);

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);

                }
            });
        }

        if(showSSIDChangedTip){
            // Overwrites the text chosen above, but keeps any tap listener already attached.
            tv.setText(R.string.switching_wifi_cause_the_app_miss_aurga_viewer);
            tv.setTextColor(0xffff0000);
        }

        if(!supportBluetooth){
            // Without Bluetooth support there is no location prompt, so a title tap leads to the
            // Wi-Fi settings instead.
            tv.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View rec) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
            });
        }

        return rootView;

    }

    private void selectItemAt(int index) {
        try{
            // Any exception in this block, such as an index no longer in the list, is swallowed,
            // so the dialog is dismissed in every case.
            DeviceInfo d = _devices.get(index);
            // A build of 0 or less counts as unknown and leaves the stored value alone. The
            // setting is saved only when the build differs.
            if(d.build > 0 && Setting.instance().firmwareBuildVersion != d.build ){
                Setting.instance().firmwareBuildVersion  = d.build;
                Setting.save();
            }

            if (onDeviceListDialogSelectDeviceListener != null) {
                onDeviceListDialogSelectDeviceListener.onDeviceSelected(d);
            }

            if(testMode && d.title.startsWith("AURGA_#")){
                // Parses the text after the 7-character prefix; a title with 12 after the prefix
                // stores 12. If parsing fails, the catch below takes it.
                tested_device = Integer.parseInt(d.title.substring(7));
            }
        }
        catch(Exception ex){

        }
        dismiss();
    }

    /**
     * Devices in display order. It is also the lock for adding entries and for sorting.
     */
    private List<DeviceInfo> _devices = new ArrayList<>();

    public void updateDevice(DeviceInfo d) {

        if(dismissed) return;
        // Network entries have no BluetoothDevice in info, so BLE-only mode filters them out here.
        if(bleOnly && !(d.info instanceof BluetoothDevice)) return;

        // A single test-prefixed title turns on test ordering for the rest of the process.
        if(d.title != null && d.title.startsWith("AURGA_#"))
            testMode = true;

        boolean contains = false;
        boolean needsUpdate = false;

        try {
            synchronized (_devices) {
                for (DeviceInfo device : _devices) {

                    if (showWiFiAndBluetooth) {
                        if (device.equals(d))
                            contains = true;
                        continue;
                    }

                    // The entry is matched by id, and the first match ends the loop.
                    if (device != null && TextUtils.equals(device.id, d.id)) {
                        contains = true;

                        // A network result, with no info, overwrites a stored BLE entry through
                        // clone, and the BluetoothDevice is then dropped. After that, a BLE result
                        // for the same id fails this check and changes nothing.
                        if (device.info != null && d.info == null) {

                            device.clone(d);
                            device.info = null;
                            needsUpdate = true;
                        }
                        break;

                    }
                }

                if (!contains) {
                    // New entries are appended here. Their place in the order is set by the sort
                    // in updateDeviceRunnable.
                    _devices.add(d);
                    needsUpdate = true;
                }
            }

            if (needsUpdate) {
                // getActivity() is null once the fragment is detached. The refresh is then
                // skipped, but the entry stays in the list.
                Activity ac = getActivity();
                if(ac != null){
                    ac.runOnUiThread(updateDeviceRunnable);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    /**
     * One shared runnable re-sorts the list and redraws it. It is posted after each change.
     */
    private Runnable updateDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            // The discovery and scan callbacks add to the list under the same lock.
            synchronized (_devices) {
                sortDevices();
            }
            // Called outside the lock but on the UI thread, where the adapter reads the list.
            _adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onResume() {
        // The window width is recalculated on each resume.
        setWindowLayout();

        super.onResume();

        // Cleared so that a dialog shown again accepts discovery and scan results.
        dismissed = false;

        StreamClient client = StreamClient.instance();
        // The listener is registered before scan() so that the first results reach this dialog.
        client.addOnDeviceDiscoveredListener(this);
        client.scan();

        // The BLE scan runs only outside simple UI mode and only when the dialog is not forced.
        if(!Setting.instance().simpleUIMode && !force)
            startBLE();
    }

    @Override
    public void onPause() {
        super.onPause();

        StreamClient client = StreamClient.instance();
        client.removeOnDeviceDiscoveredListener(this);

        // Stops the scan that onResume started, so no scan callbacks run while the dialog is
        // paused.
        stopBLEScanning();
    }

    protected void setWindowLayout() {

        try {
            // Example: on a 1080 px screen with a 24 px margin, the width is 1080 − 48 = 1032. If
            // that is wider than UiUtils.getPixel(600), or in simple UI mode, the width becomes
            // 1080 / 3 = 360.
            int marginHor = (int) (getResources().getDimension(R.dimen.dialog_device_list_margin_horizontal));
            int dialogWidth = getResources().getDisplayMetrics().widthPixels - 2 * marginHor;
            if(Setting.instance().simpleUIMode || dialogWidth > UiUtils.getPixel(600))
                dialogWidth = getResources().getDisplayMetrics().widthPixels / 3;
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();

            lp.width = dialogWidth;
            // Only the width is fixed; the height follows the list's content.
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
        } catch (Exception err) {
            // Any failure, such as no dialog window, leaves the default window size in place.
            err.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (onDeviceListDialogDismissedListener != null)
            onDeviceListDialogDismissedListener.deviceListDialogDismissed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Set before super.onDismiss so that callbacks arriving late are ignored from this point
        // on.
        dismissed = true;
        super.onDismiss(dialog);
    }

    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // n devices give 2n − 1 rows, with no trailing separator. For 3 devices there are 5
            // rows: positions 0, 2 and 4 are devices, and 1 and 3 are separators.
            return _devices.size() > 0 ? _devices.size() * 2 - 1 : 0;
        }

        @Override
        public Object getItem(int index) {
            return _devices.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View v, ViewGroup parent) {
            // A fresh view is inflated on each call, and the convertView passed in is not reused.
            if (index % 2 > 0) {// separater
                v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_list_item_separater, null);

            } else {
                v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_list_item, null);

                DeviceInfo d = _devices.get(index / 2);

                TextView title = v.findViewById(R.id.dialog_device_list_item_name);
                TextView subtitle = v.findViewById(R.id.dialog_device_list_item_subtitle);
                ImageView icon = v.findViewById(R.id.dialog_device_list_item_icon);

                String str = d.title;
                if (!TextUtils.isEmpty(str))
                    str = str.replace('\n', ' ');
                title.setText(str);

                // An empty host marks an entry found only over BLE: it gets the Bluetooth icon and
                // no subtitle. Otherwise the connectivity IP and the Wi-Fi icon are shown.
                if (TextUtils.isEmpty(d.host)) {

                    subtitle.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.list_item_icon_bluetooth);
                } else {
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(d.getConnectivityIP(getContext()));
                    icon.setImageResource(R.drawable.list_item_icon_wifi);
                }
            }

            return v;
        }
    }

    /**
     * Scanner started in startBLEImpl. It stays non-null until stopBLEScanning stops it.
     */
    private BluetoothLeScanner scanner;

    private void stopBLEScanning(){
        try{

            if(bleAdapter != null){

                // scanner and bleAdapter are cleared only after stopScan has run. When
                // BLUETOOTH_SCAN is not granted from Android 12 (S) on, both stay set.
                if (scanner != null) {
                    if (Utils.supportOsVersion(Build.VERSION_CODES.S) && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    scanner.stopScan(leScanCallback);
                    scanner = null;
                }

                bleAdapter = null;
            }
        } catch(Exception err){

        }
    }

    /**
     * Set when startBLEImpl gets the adapter. stopBLEScanning clears it.
     */
    private BluetoothAdapter bleAdapter;

    /**
     * Checks one step at a time: coarse location, then fine location, then on Android 12 and later
     * the scan and connect permissions. A missing step sends a request and returns without
     * scanning, so the scan starts on a later call, such as the next onResume once everything is
     * granted.
     */
    private void startBLEImpl()  {

        if(activity == null)
            activity = Setting.getActivity();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // The non-short-circuit & evaluates both operands, and the result is the same as
                // with &&.
                if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) & supportBluetooth) {

                    if (Utils.supportOsVersion(Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[] {
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                        }, REQUEST_LOCATION_ENABLE_CODE);
                    } else {

                        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                        bleAdapter = bluetoothManager.getAdapter();

                        if(bleAdapter != null && bleAdapter.isEnabled()){
                            scanner = bleAdapter.getBluetoothLeScanner();

                            // No filter is passed to startScan, so every advertisement reaches
                            // leScanCallback, which does the filtering.
                            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                            if (scanner != null) {
                                scanner.startScan(null, settings, leScanCallback);
                            }
                        }
                        else{

                            // The adapter is off, so the user is asked once to enable it. The
                            // result comes back with REQUEST_ENABLE_BT.
                            if (!enableBluetoothAsked) {
                                enableBluetoothAsked = true;
                                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // Started from the fragment, so the result is delivered with
                                // REQUEST_ENABLE_BT.
                                startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
                            }
                        }
                    }

                }

            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
        }

    }

    private ScanCallback leScanCallback = new ScanCallback()  {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try{
                ScanRecord sc = result.getScanRecord();
                String title = result.getDevice().getName();
                // An advertisement is accepted only when its manufacturer data for this identifier
                // is exactly 23 bytes long. Anything else is ignored.
                byte[] data = sc.getManufacturerSpecificData(21329);
                if (data!= null && data.length == 23) {
                    DeviceInfo device = new DeviceInfo();
                    // The id is bytes 2 to 9, each formatted as two uppercase hex digits, giving
                    // 16 characters.
                    device.id = String.format("%02X%02X%02X%02X%02X%02X%02X%02X", data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9]);
                    device.title = title;
                    // Bytes 10 to 13 give ip and bytes 14 to 17 give apip, each converted by
                    // Utils.bytesToIPString.
                    device.ip = Utils.bytesToIPString(Arrays.copyOfRange(data, 10, 14));
                    device.apip = Utils.bytesToIPString(Arrays.copyOfRange(data, 14, 18));
                    // A BluetoothDevice in info marks the entry as found over BLE. updateDevice
                    // relies on this for bleOnly filtering and for merging.
                    device.info = result.getDevice();
                    updateDevice(device);
                }
            }
            catch(Exception ex){

            }

            super.onScanResult(callbackType, result);
        }
    };

    /**
     * Any exception from startBLEImpl is swallowed, so the dialog still works with network
     * discovery alone.
     */
    private void startBLE(){
        try{
            startBLEImpl();
        }
        catch(Exception e){

        }
    }

    /**
     * Returns true only when the dialog was shown. Each missing permission sends one request and
     * returns false without showing anything, so the caller has to call show again after the
     * grant. Any exception also returns false.
     */
    private boolean scan(boolean blescan) {
        try {

            boolean success;
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                success = false;
                try{
                    // Failure can show up as an exception or as a false return, and both leave
                    // success false.
                    success = wifiManager.setWifiEnabled(true);
                }
                catch(Exception f){
                }

                if (!success) {
                    Toast.makeText(activity.getBaseContext(), R.string.wifi_is_disabled, Toast.LENGTH_LONG).show();
                    // In simple UI mode, the dialog opens even though Wi-Fi is still off.
                    if (!Setting.instance().simpleUIMode)
                        return false;
                }
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, REQUEST_LOCATION_ENABLE_CODE);
                return false;
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_LOCATION_ENABLE_CODE);
                return false;
            }

            if (force) {
                // Forced display skips the location and Bluetooth permission steps below.
                this.show(activity.getSupportFragmentManager(), "com.mellaro.devicedlg");
                return true;
            }

            if(supportBluetooth && !Setting.instance().simpleUIMode) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
                    return false;
                }

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
                    return false;
                }

                // Bluetooth permissions are requested only when blescan is set, which show() does
                // only for MainActivity hosts.
                if (blescan && Utils.supportOsVersion(Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                    }, REQUEST_LOCATION_ENABLE_CODE);
                    return false;
                }
            }
        }catch(Exception err){
            err.printStackTrace();
            return false;

        }

        // Reached only when every check above passed, using the same tag as the forced path.
        this.show(activity.getSupportFragmentManager(), "com.mellaro.devicedlg");

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults
        );
    }

    /**
     * Entries with a host come first, and BLE-only entries come last. Within each group entries
     * sort by title, with a null title treated as empty.
     */
    private void sortDevices(){
        _devices.sort((d1, d2) -> {
            boolean s1 = TextUtils.isEmpty(d1.host);
            boolean s2 = TextUtils.isEmpty(d2.host);
            String t1 = d1.title;
            String t2 = d2.title;

            if(s1 != s2)
                return s1 ? 1 : -1;

            if(t1 == null) t1 = "";
            if(t2 == null) t2 = "";

            // s1 equals s2 here, so test ordering applies only when both entries have a host.
            // Example: with tested_device set to 4, the entry numbered 5 sorts ahead of every
            // other network entry.
            if(testMode  && !s1) {

                int d = 0;
                if (t1.startsWith("AURGA_#")) {
                    try {
                        d = Integer.parseInt(t1.substring(7));
                    } catch (Exception ex) {

                    }
                    if (d == tested_device + 1)
                        return -1;
                }

                if (t2.startsWith("AURGA_#")) {
                    try {
                        d = Integer.parseInt(t2.substring(7));
                    } catch (Exception ex) {

                    }
                    if (d == tested_device + 1)
                        return 1;
                }
            }

            // compareTo is case-sensitive, so uppercase titles sort before lowercase ones.
            return t1.compareTo(t2);
        });
    }

    public boolean show(FragmentActivity act, boolean forceShow) {
        // Saved so that scan() and startBLEImpl can use this host for permissions, services and
        // the fragment manager.
        activity = act;

        if(!bleOnly) {
            synchronized (Setting.instance().devices) {
                // A dialog shown again lists each saved device once.
                _devices.removeAll(Setting.instance().devices);
                _devices.addAll(Setting.instance().devices);
                sortDevices();
            }
        }

        boolean isMainActivity = activity instanceof MainActivity;
        force = forceShow;
        // blescan is true only for a MainActivity host with Bluetooth supported.
        return scan(isMainActivity && supportBluetooth);
    }

    public DeviceListDialog(){

        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();

        // Bluetooth is off when the locale's country is JP or its language is ja, and every BLE
        // path checks this flag.
        supportBluetooth = !TextUtils.equals(country,"JP") && !TextUtils.equals(language, "ja");
    }
}
