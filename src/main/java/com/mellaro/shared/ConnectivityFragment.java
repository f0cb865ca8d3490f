/*
 * Shows a device's connection, security, USB HID, account-binding and maintenance state as a list
 * of tappable steps, and runs the matching actions on the device through QSCtl. A device picked in
 * DeviceListDialog goes to setDeviceInfo. On a worker thread, setDeviceInfo opens a Bluetooth or
 * Wi-Fi message channel, reads a DeviceInfo into currentDevice, then posts updateUI to the main
 * thread; refresh repeats only the read. The loading flag lets one such load run at a time. Steps
 * 2, 3 and 6 push child fragments onto the child back stack inside frameContent, and every tap
 * handler ignores input while that container is visible; when the back stack empties, the
 * container is hidden and the device is read again.
 */
package com.mellaro.shared;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.services.AccountService;
import com.mellaro.shared.ui.LinkView;

import java.util.concurrent.Executors;

/**
 * Registers itself as the child fragment manager's back-stack listener only between onStart and
 * onStop, so it learns that the last child screen closed only while it is started.
 */
public class ConnectivityFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View rootView;
    private SwipeRefreshLayout refreshCtrl;
    private FrameLayout frameContent;

    private ImageButton button_device_list;

    private TextView text_device;

    private TextView text_number1;
    private TextView text_number2;
    private TextView text_number3;

    private ImageView ivSecure;
    private ImageView ivInternet;

    private TextView text_subtitle11;
    private TextView text_subtitle12;

    private LinearLayout ll_step4;
    private LinearLayout ll_step5;
    private LinearLayout ll_step6;
    private LinearLayout ll_step7;
    private LinearLayout ll_step8;

    private TextView text_subtitle21;
    private TextView text_subtitle22;

    private TextView text_subtitle31;
    private TextView text_subtitle32;

    private TextView text_subtitle41;

    private TextView text_subtitle51;
    private TextView text_subtitle52;

    private TextView text_subtitle61;
    private TextView text_subtitle62;

    private LinkView linkView;
    private ImageView iv_alert1;
    private ImageView iv_alert2;
    private ImageView iv_alert3;
    private ImageView iv_alert5;
    private ImageView iv_alert6;

    private boolean inited = false;
    /**
     * Set on the main thread before a load starts and cleared on the worker thread when the load
     * ends; while it is true, refresh and setDeviceInfo return at once, so a second pull or
     * selection during a load is dropped rather than queued.
     */
    private boolean loading = false;
    /**
     * Becomes true the first time a Bluetooth connection succeeds, so the connected notice shows
     * once per fragment instance while the not-connected notice shows on every failure.
     */
    private boolean tip = false;
    private Runnable mUpdateUIRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCtrl.setRefreshing(false);
            updateUI();
        }
    };

    /**
     * The DeviceInfo that the whole screen is drawn from; worker threads change it in place with
     * clone or setInvalid and the main thread reads it in updateUI, and the code here never
     * assigns it a new object.
     */
    public DeviceInfo currentDevice = new DeviceInfo();

    public ConnectivityFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConnectivityFragment.
     */
    public static ConnectivityFragment newInstance(String param1, String param2) {
        ConnectivityFragment fragment = new ConnectivityFragment();
        // Arguments go in a Bundle so the framework can restore them when it re-creates the
        // fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    private LinearLayout ll_connectivity;
    /**
     * Set only in setDeviceInfo for Bluetooth devices and cleared there or in goStep1; while it is
     * null, checkConnectivity judges by currentDevice alone.
     */
    private BLEClient _bleClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached in rootView; on a later call the cached view is returned at
        // once and none of the lookups and listeners below run again, so the fields keep pointing
        // at the same views.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connectivity, container, false);
        }
        else{
            return rootView;
        }

        ll_connectivity = rootView.findViewById(R.id.ll_connectivity);

        refreshCtrl = rootView.findViewById(R.id.refresh_ctrl);
        refreshCtrl.setOnRefreshListener(()->{
            refresh();
        });
        button_device_list = rootView.findViewById(R.id.button_list);
        button_device_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like every step handler below, a tap is dropped while a child screen fills
                // frameContent, so the list cannot start a second action underneath it.
                if (frameContent.getVisibility() == View.VISIBLE) return;
                showDeviceList();
            }
        });
        frameContent = rootView.findViewById(R.id.child_view);
        text_device = rootView.findViewById(R.id.text_device);

        text_number1 = rootView.findViewById(R.id.text_number1);
        text_number2 = rootView.findViewById(R.id.text_number2);
        text_number3 = rootView.findViewById(R.id.text_number3);

        ivSecure = rootView.findViewById(R.id.connectivity_secure);
        ivInternet = rootView.findViewById(R.id.connectivity_internet);

        text_subtitle11 = rootView.findViewById(R.id.text_subtitle11);
        text_subtitle12 = rootView.findViewById(R.id.text_subtitle12);

        text_subtitle21 = rootView.findViewById(R.id.text_subtitle21);
        text_subtitle22 = rootView.findViewById(R.id.text_subtitle22);

        text_subtitle31 = rootView.findViewById(R.id.text_subtitle31);
        text_subtitle32 = rootView.findViewById(R.id.text_subtitle32);

        text_subtitle41 = rootView.findViewById(R.id.text_subtitle41);

        text_subtitle51 = rootView.findViewById(R.id.text_subtitle51);
        text_subtitle52 = rootView.findViewById(R.id.text_subtitle52);

        text_subtitle61 = rootView.findViewById(R.id.text_subtitle61);
        text_subtitle62 = rootView.findViewById(R.id.text_subtitle62);

        iv_alert1 = rootView.findViewById(R.id.iv_alert1);
        iv_alert2 = rootView.findViewById(R.id.iv_alert2);
        iv_alert3 = rootView.findViewById(R.id.iv_alert3);
        iv_alert5 = rootView.findViewById(R.id.iv_alert5);
        iv_alert6 = rootView.findViewById(R.id.iv_alert6);

        linkView = rootView.findViewById(R.id.connectivity_link_view);

        // steps
        rootView.findViewById(R.id.ll_step1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (frameContent.getVisibility() == View.VISIBLE) return;
                goStep1();
            }
        });

        rootView.findViewById(R.id.ll_step2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (frameContent.getVisibility() == View.VISIBLE) return;
                goStep2();
            }
        });

        rootView.findViewById(R.id.ll_step3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (frameContent.getVisibility() == View.VISIBLE) return;
                goStep3();
            }
        });

        ll_step4 = rootView.findViewById(R.id.ll_step4);
        ll_step5 = rootView.findViewById(R.id.ll_step5);
        ll_step6 = rootView.findViewById(R.id.ll_step6);
        ll_step7 = rootView.findViewById(R.id.ll_step7);
        ll_step8 = rootView.findViewById(R.id.ll_step8);

        // Steps 5 to 8 start hidden; updateUI shows step 5 once the device has a title, and steps
        // 6 to 8 only for newer device builds.
        ll_step5.setVisibility(View.GONE);
        ll_step6.setVisibility(View.GONE);
        ll_step7.setVisibility(View.GONE);
        ll_step8.setVisibility(View.GONE);

        ll_step4.setOnClickListener(view ->{
            if (frameContent.getVisibility() == View.VISIBLE) return ;
            switchHidMode();
        });

        ll_step5.setOnClickListener(view ->{
            if (frameContent.getVisibility() == View.VISIBLE) return ;
            bindOrUnbindDevice();
        });

        ll_step6.setOnClickListener(view -> {
            if (frameContent.getVisibility() == View.VISIBLE) return ;
            setupWireguard();
        });

        ll_step7.setOnClickListener(view -> {
            if (frameContent.getVisibility() == View.VISIBLE) return ;
            doFactoryReset();
        });

        ll_step8.setOnClickListener(view -> {
            if (frameContent.getVisibility() == View.VISIBLE) return ;
            rebootDevice();
        });

        return rootView;
    }

    private void setupWireguard(){
        // The container is shown before the commit so the tap guards apply at once; the
        // transaction goes on the back stack, so popping it later fires onBackStackChanged, which
        // hides the container again.
        frameContent.setVisibility(View.VISIBLE);
        ll_connectivity.setEnabled(false);
        WireguardFragment fragment = new WireguardFragment();
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit, R.anim.view_pop_enter, R.anim.view_pop_exit);
        transaction.replace(R.id.child_view, fragment);
        transaction.addToBackStack("WireguardFragment");
        transaction.commit();
    }
    private void rebootDevice(){
        // The reboot is sent only after the user confirms; cancelling does nothing.
        MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.are_you_sure_you_want_to_reboot_device, R.string.warning);
        dialog.cancelButtonHidden = false;
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog engDialog, Object value) {
                rebootDeviceImpl();
            }

            @Override
            public void onCancel(MessageDialog engDialog) {

            }
        });
        dialog.show(getParentFragmentManager(), "reboot.device");
    }
    private void rebootDeviceImpl(){
        // Runs on a new single-thread executor so the blocking device call stays off the main
        // thread; after a 2000 ms pause, refresh is posted back through rootView because it
        // touches views.
        Executors.newSingleThreadExecutor().execute(()->{
            QSCtl.instance().reboot();
            Utils.sleep(2000);
            rootView.post(()->{
                refresh();
            });
        });
    }
    private void doFactoryReset(){
        MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.are_you_sure_you_want_to_reset_factory, R.string.warning);
        dialog.cancelButtonHidden = false;
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog engDialog, Object value) {
                factoryResetImpl();
            }

            @Override
            public void onCancel(MessageDialog engDialog) {

            }
        });
        dialog.show(getParentFragmentManager(), "reboot.device");
    }
    private void factoryResetImpl(){
        // Same sequence as the reboot path: send the factory reset off the main thread, wait 2000
        // ms, then read the device again on the main thread.
        Executors.newSingleThreadExecutor().execute(()->{
            QSCtl.instance().factoryReset();
            Utils.sleep(2000);
            rootView.post(()->{
                refresh();
            });
        });
    }
    private void showDeviceList() {
        DeviceListDialog dialog = new DeviceListDialog();
        // Lists both Wi-Fi and Bluetooth devices; the chosen one goes to setDeviceInfo, which
        // reconnects through the matching channel.
        dialog.showWiFiAndBluetooth = true;
        dialog.setSelectDeviceListener(new DeviceListDialog.OnDeviceListDialogSelectDeviceListener() {
            @Override
            public void onDeviceSelected(DeviceInfo newDevice) {
                setDeviceInfo(newDevice);
            }
        });
        dialog.show(getActivity(), false);
    }
    /**
     * Decides whether a device action may go ahead. With no Bluetooth client, it passes only if
     * currentDevice is valid; otherwise it offers the device list and fails. With a Bluetooth
     * client, it passes only while that client is connected and fails without a dialog. Example: a
     * Wi-Fi device read successfully passes, and after setInvalid the same call fails and shows
     * the dialog.
     */
    private boolean checkConnectivity(boolean alwaysShowChooseConnectivity){
        if (_bleClient == null) {
            if (!currentDevice.isValid()){
                showBluetoothDialog(alwaysShowChooseConnectivity);
                return false;
            }
        } else if (!_bleClient.isConnected()) {
            return false;
        }
        return true;
    }

    private void goStep1(){
        // Acts only when neither device-to-host nor Wi-Fi Direct mode is on. It disconnects and
        // forgets any Bluetooth client, so checkConnectivity afterwards judges by currentDevice
        // alone, then opens the system Wi-Fi settings.
        if (!QSCtl.isDeviceToHost() && !QSCtl.isWiFiDirectEnabled()) {
            if (_bleClient != null) {
                    _bleClient.disconnect();
                    _bleClient = null;
            }
            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }
    private void showBluetoothDialog(boolean cancelButtonHidden){
        // Confirming opens the device list, so the user can pick a device straight from this
        // notice.
        MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.no_device_found, R.string.connect_device);
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog engDialog, Object value) {
                showDeviceList();
            }

            @Override
            public void onCancel(MessageDialog engDialog) {

            }
        });
        dialog.cancelButtonHidden = false;
        dialog.show(getChildFragmentManager(), "com.mellaro.nodevice");
    }
    private void goStep2(){
        // Step 2 does nothing in Wi-Fi Direct mode.
        if (QSCtl.isWiFiDirectEnabled()){
            return;
        }

        if (!checkConnectivity(false)) return;
        frameContent.setVisibility(View.VISIBLE);
        InternetFragment fragment = new InternetFragment();
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit, R.anim.view_pop_enter, R.anim.view_pop_exit);
        transaction.replace(R.id.child_view, fragment);
        transaction.addToBackStack("InternetFragment");
        transaction.commit();
    }
    private void goStep3(){
        // Unlike step 2, device settings open in Wi-Fi Direct mode too, as long as
        // checkConnectivity passes.
        if (!checkConnectivity(false)) return;
        frameContent.setVisibility(View.VISIBLE);
        DeviceSettingFragment fragment = new DeviceSettingFragment();
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit, R.anim.view_pop_enter, R.anim.view_pop_exit);
        transaction.replace(R.id.child_view, fragment);
        transaction.addToBackStack("DeviceSettingFragment");
        transaction.commit();
    }
    private void bindOrUnbindDeviceImpl(){
        Executors.newSingleThreadExecutor().execute(()->{
            String aid = AccountService.getAccountId();
            // The server is an empty string unless the account uses a custom cloud server; both
            // values are read on the worker thread.
            String server = AccountService.isUseCustomCloudServer() ? AccountService.getCustomCloudServer() : "";

            boolean succeed = false;
            // An empty aid means the device is not bound yet, so the same step binds or unbinds
            // depending on it. On success, currentDevice.aid and AccountService are updated to
            // match, and the dialogs below read that new aid.
            if (TextUtils.isEmpty(currentDevice.aid)) {
                succeed = QSCtl.instance().bindDevice(aid, server);
                if (succeed){
                    currentDevice.aid = aid;
                    AccountService.bind(currentDevice);
                }
            } else {
                succeed = QSCtl.instance().unbindDevice();
                if (succeed){
                    currentDevice.aid = "";
                    AccountService.unbind(currentDevice.id);
                }
            }
            if (succeed){
                rootView.post(()->{
                    // The screen may have been left while the call ran.
                    if (!isAdded()) return;
                    // The message is chosen from aid after the call: a successful bind leaves aid
                    // non-empty and keeps the bound text, while a successful unbind leaves it
                    // empty and switches to the unbound text.
                    MessageDialog dialog = MessageDialog.dialogCompleteMessage(R.string.device_bound_sucessfully, R.string.information);
                    if (TextUtils.isEmpty(currentDevice.aid)){
                        dialog.setMessage(R.string.device_unbound_successfully);
                    }
                    dialog.show(getParentFragmentManager(), "bind.unbind");
                    // success
                    updateUI();
                });
            }
            else{
                rootView.post(()->{
                    // The screen may have been left while the call ran.
                    if (!isAdded()) return;
                    // On failure aid is unchanged, so it still shows which call failed: empty
                    // means the bind was tried, non-empty means the unbind was.
                    MessageDialog dialog = MessageDialog.dialogCompleteMessage(R.string.binding_device_failed, R.string.information);
                    if (!TextUtils.isEmpty(currentDevice.aid)){
                        dialog.setMessage(R.string.unbinding_device_failed);
                    }
                    dialog.show(getParentFragmentManager(), "bind.unbind");
                });
            }
        });
    }
    private void bindOrUnbindDevice(){
        // Three checks run in order before any confirmation: the firmware major version must be
        // above 2, the device must be bridged, and an account must be signed in. The first check
        // that fails shows its warning and stops. Example: major version 2 gives the firmware
        // warning even if the device is bridged and an account exists.
        if (currentDevice.version.major <= 2){
            MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.unsupported_firmware_version_tip, R.string.warning);
            dialog.show(getChildFragmentManager(), "login.continue");
            return;
        }
        if (!currentDevice.bridged){
            MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.please_connect_the_aurga_viewer_to_your_router, R.string.warning);
            dialog.show(getChildFragmentManager(), "connect.router.continue");
            return;
        }
        if (TextUtils.isEmpty(AccountService.getAccountId())){
            MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.please_login_to_continue, R.string.warning);
            dialog.show(getChildFragmentManager(), "login.continue");
            return;
        }

        MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.are_you_sure_you_want_to_bind_device, R.string.information);
        // The confirmation text follows the same aid rule as bindOrUnbindDeviceImpl: a non-empty
        // aid asks to unbind.
        if (!TextUtils.isEmpty(currentDevice.aid)){
            dialog.setMessage(R.string.are_you_sure_you_want_to_unbind_device);
        }
        dialog.cancelButtonHidden = false;
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog engDialog, Object value) {
                bindOrUnbindDeviceImpl();
            }

            @Override
            public void onCancel(MessageDialog engDialog) {

            }
        });
        dialog.show(getParentFragmentManager(), "bind.unbind.device");
    }
    private void switchHidMode(){
        if (!checkConnectivity(false)) return;

        // The mode names are passed in an order chosen by hid_speed: 1 uses the second text with
        // USB 2.0 first, and any other value uses the first text with USB 1.1 first.
        // SwitchHIDModeTask turns 1 into 0 and 0 into 1.
        String text = String.format(UiUtils.getString(R.string.switch_hid_mode_dialog1), "USB 1.1", "USB 2.0", "USB 2.0");
        if (currentDevice.hid_speed == 1){
            text = String.format(UiUtils.getString(R.string.switch_hid_mode_dialog2), "USB 2.0", "USB 1.1", "USB 1.1");
        }

        MessageDialog dialog = MessageDialog.dialogInfoMessage(text, UiUtils.getString(R.string.switch_usb_hid_mode));
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog engDialog, Object value) {
                // Runs on AsyncTask's thread pool rather than the default serial executor, so it
                // does not wait behind other AsyncTasks.
                new SwitchHIDModeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onCancel(MessageDialog engDialog) {

            }
        });
        dialog.cancelButtonHidden = false;
        dialog.show(getChildFragmentManager(), "com.mellaro.nodevice");
    }
    /**
     * Hides the child container, which lets the step taps guarded on its visibility through again;
     * it does nothing before the view exists or when the container is already hidden.
     */
    public void enableTap(){
        if (frameContent != null && frameContent.getVisibility() == View.VISIBLE) {
            frameContent.setVisibility(View.GONE);
        }
    }
    /**
     * Unlike setDeviceInfo, this keeps the current message channel and only reads device info
     * again. A null result marks currentDevice invalid, so updateUI falls back to the disconnected
     * look. loading is cleared on the worker right after posting, so it can be false before the
     * posted update has run.
     */
    private void refresh(){
        if (loading) return;
        loading = true;

        refreshCtrl.setRefreshing(true);
        Executors.newSingleThreadExecutor().execute(()->{
            DeviceInfo info = QSCtl.instance().getDeviceInfo();
            if (info == null){
                currentDevice.setInvalid();
            }
            else {
                currentDevice.clone(info);
            }
            rootView.post(()->{
                updateUI();
                refreshCtrl.setRefreshing(false);
            });
            loading = false;
        });
    }
    public void setDeviceInfo(DeviceInfo info) {
        if (loading) return;
        loading = true;
        // currentDevice is marked invalid and the screen redrawn before the worker starts, so the
        // old device's state is not shown during the switch.
        currentDevice.setInvalid();
        updateUI();
        refreshCtrl.setRefreshing(true);
        Executors.newSingleThreadExecutor().execute(()->{
            // Any earlier Bluetooth client is closed first, so _bleClient holds at most one
            // client.
            if (_bleClient != null){
                _bleClient.disconnect();
                _bleClient = null;
            }
            // A Bluetooth entry gets a BLEClient, and one that fails to connect is closed and
            // dropped, leaving _bleClient null; any other entry uses the Wi-Fi channel with its
            // ip.
            if (info.info instanceof BluetoothDevice){
                _bleClient = new BLEClient(info, getContext());
                if (!_bleClient.isConnected()){
                    _bleClient.disconnect();
                    _bleClient = null;
                }
                // The notice is posted to the main thread: a failure always shows and stops the
                // spinner, while a success shows only the first time because of tip.
                rootView.post(()->{
                    String text = UiUtils.getString(R.string.bluetooth_is_connected);
                    if (_bleClient == null){
                        text = UiUtils.getString(R.string.bluetooth_is_not_connected);
                        refreshCtrl.setRefreshing(false);
                    }
                    else{
                        if (tip) return;
                        tip = true;
                    }
                    MessageDialog.dialogInfoMessage(text, UiUtils.getString(R.string.information))
                            .show(getChildFragmentManager(), "bluetooth_tip_dialog");
                });
                // With no Bluetooth link the load ends here and releases loading; the posted
                // notice has already stopped the spinner.
                if (_bleClient == null) {
                    loading = false;
                    return;
                }
                QSCtl.instance().prepareBLEMessageSender(_bleClient);
            }  else {
                QSCtl.instance().prepareWiFiMessageSender(info.ip);
            }
            // If this read returns null, currentDevice stays invalid from the start of the method
            // and updateUI shows no device.
            DeviceInfo deviceInfo = QSCtl.instance().getDeviceInfo();
            if (deviceInfo != null){
                currentDevice.clone(deviceInfo);
            }
            rootView.post(()->{
                updateUI();
                refreshCtrl.setRefreshing(false);
            });
            loading = false;
        });
    }
    /**
     * Resets every label, alert icon, link color and optional step to its disconnected default,
     * then turns parts on from currentDevice, so nothing from an earlier device survives a redraw.
     * Any exception raised along the way is caught and ignored, and the views stay as far as the
     * update got.
     */
    private void updateUI()  {
        try{
        // The title alone decides whether the binding step shows, and it is checked before the
        // validity test, so a device with a title that is not valid still shows step 5.
        if (TextUtils.isEmpty(currentDevice.title)){
            text_device.setText(R.string.no_device_connnected);
            ll_step5.setVisibility(View.GONE);
        }
        else {
            text_device.setText(currentDevice.title);
            ll_step5.setVisibility(View.VISIBLE);
        }

        text_subtitle11.setText(R.string.not_connected);
        text_subtitle12.setText(R.string.recommended_to_use_direct_connection_mode);
        text_subtitle21.setText(R.string.not_connected);
        text_subtitle22.setText(R.string.connect_aurgaviewer_to_a_router);
        text_subtitle31.setText(R.string.not_secured);
        text_subtitle32.setText(R.string.set_device_passcode_and_network_password_to_protect_your_device);

        iv_alert1.setVisibility(View.VISIBLE);
        iv_alert2.setVisibility(View.VISIBLE);
        iv_alert3.setVisibility(View.VISIBLE);
        iv_alert5.setVisibility(View.VISIBLE);
        iv_alert6.setVisibility(View.VISIBLE);

        text_subtitle12.setVisibility(View.VISIBLE);
        text_subtitle22.setVisibility(View.VISIBLE);
        text_subtitle32.setVisibility(View.VISIBLE);

        linkView.setColor1(getResources().getColor(R.color.link_off));
        linkView.setColor2(getResources().getColor(R.color.link_off));
        linkView.setColor3(getResources().getColor(R.color.link_off));

        ivInternet.setImageResource(R.drawable.connectivity_internet_off);
        ivSecure.setImageResource(R.drawable.connectivity_secure_off);

        ll_step4.setVisibility(View.GONE);
        ll_step6.setVisibility(View.GONE);
        ll_step7.setVisibility(View.GONE);
        ll_step8.setVisibility(View.GONE);

        // The three link segments are lit separately: segment 2 by Wi-Fi Direct or bridging,
        // segment 3 when the phone shares a subnet with bip, and segment 1 in Wi-Fi Direct mode or
        // on apip's subnet, which also lights segment 2 if ssid is set.
        if (currentDevice.isValid()) {
            currentDevice.getConnectivityIP(getContext());

            // device is connected to a router
            if (QSCtl.isWiFiDirectEnabled() || currentDevice.bridged) {
                linkView.setColor2(getResources().getColor(R.color.link_on));
                ivInternet.setImageResource(R.drawable.connectivity_internet_on);
                text_subtitle21.setText(R.string.connected);
                iv_alert2.setVisibility(View.GONE);
                text_subtitle22.setVisibility(View.GONE);
            }
            // phone is in the same network as the device's router side
            if (Utils.isSameIPSection(currentDevice.bip, Utils.currentIP())) {
                linkView.setColor3(getResources().getColor(R.color.link_on));
                ivInternet.setImageResource(R.drawable.connectivity_internet_on);

                text_subtitle11.setText(R.string.connected);
            }
            // phone is connected to the device's hotspot
            if (QSCtl.isWiFiDirectEnabled() || (Utils.isSameIPSection(currentDevice.apip, Utils.currentIP()))) {
                text_subtitle11.setText(R.string.connected);
                iv_alert1.setVisibility(View.GONE);
                text_subtitle12.setVisibility(View.GONE);

                linkView.setColor1(getResources().getColor(R.color.link_on));
                if (!TextUtils.isEmpty(currentDevice.ssid)){
                    linkView.setColor2(getResources().getColor(R.color.link_on));
                    ivInternet.setImageResource(R.drawable.connectivity_internet_on);
                }
            }

            // step 3
            // check current device security status
            if ((!TextUtils.isEmpty(currentDevice.apPassword) || currentDevice.secured)
                    && !TextUtils.isEmpty(currentDevice.passcode)){
                // Reached only when some network protection exists, either apPassword or the
                // secured flag, and a passcode is also set.
                text_subtitle31.setText(R.string.secured);
                ivSecure.setImageResource(R.drawable.connectivity_secure_on);
                iv_alert3.setVisibility(View.GONE);
                text_subtitle32.setVisibility(View.GONE);
            }
            else {
                // Otherwise the hint names the network first: with no apPassword and no secured
                // flag it shows the network hint even if the passcode is empty too, and with
                // network protection but no passcode it shows the passcode hint. Example: empty
                // apPassword, secured false and a passcode set give the network hint.
                if (TextUtils.isEmpty(currentDevice.apPassword) && !currentDevice.secured) {
                    text_subtitle32.setText(R.string.set_network_password_to_protect_your_network);
                }
                else{
                    text_subtitle32.setText(R.string.set_device_passcode_to_protect_your_device);
                }
            }

            // Step 4 appears only for builds above this threshold; hid_speed 0 shows USB 1.1, 1
            // shows USB 2.0, and any other value leaves the earlier text.
            if (currentDevice.build > 230920165920L){
                ll_step4.setVisibility(View.VISIBLE);
                if (currentDevice.hid_speed == 0) {
                    text_subtitle41.setText("USB 1.1");
                }
                if (currentDevice.hid_speed == 1) {
                    text_subtitle41.setText("USB 2.0");
                }
            }
            // Alert 5 was already made visible in the reset above; it is hidden only when aid is
            // non-empty.
            if (TextUtils.isEmpty(currentDevice.aid)){
                text_subtitle51.setText(R.string.not_binded);
                iv_alert5.setVisibility(View.VISIBLE);

                text_subtitle52.setTextColor(UiUtils.getColor(getContext(), R.color.view_list_item_subtitle2_color));

            }
            else{
                text_subtitle51.setText(R.string.binded);
                iv_alert5.setVisibility(View.GONE);
                text_subtitle52.setTextColor(UiUtils.getColor(getContext(), R.color.view_list_item_subtitle_color));
            }

            if (currentDevice.wireguard){
                text_subtitle61.setText(R.string.wireguard_is_set);
                iv_alert6.setVisibility(View.GONE);
                text_subtitle62.setTextColor(UiUtils.getColor(getContext(), R.color.view_list_item_subtitle_color));
            }
            else {
                text_subtitle61.setText(R.string.wireguard_not_set);
                iv_alert6.setVisibility(View.VISIBLE);
                text_subtitle62.setTextColor(UiUtils.getColor(getContext(), R.color.view_list_item_subtitle2_color));
            }

            // The WireguardFragment, factory-reset and reboot steps appear only for builds above
            // this higher threshold; below it they stay hidden from the reset at the top.
            if (currentDevice.build > 241001165920L){
                ll_step6.setVisibility(View.VISIBLE);
                ll_step7.setVisibility(View.VISIBLE);
                ll_step8.setVisibility(View.VISIBLE);
            }
        }
        }
        catch (Exception ex){
            ;
        }
    }

    /**
     * If there is no navigation in the back stack, we're at the root.
     */
    @Override
    public void onBackStackChanged() {
        // When the child back stack becomes empty, the container is hidden and the device read
        // again 500 ms later rather than at once.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            // we're at the root
            Runnable pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    frameContent.setVisibility(View.GONE);
                    refresh();
                }
            };
            rootView.postDelayed(pendingRunnable, 500);
        }
    }

    private void setMaxResolution() {
    }

    /**
     * Switches the device's USB HID speed in the background, then reconnects through setDeviceInfo
     * to reload the state.
     */
    private class SwitchHIDModeTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The next mode wraps from 1 back to 0: hid_speed 0 gives 1, and hid_speed 1 gives 2,
            // which becomes 0.
            int mode = currentDevice.hid_speed + 1;
            if (mode > 1){
                mode = 0;
            }
            boolean succeed = QSCtl.instance().setHidSpeed(mode);

            return succeed;
        }

        @Override
        protected void onPostExecute(Boolean bSucceed) {
            // Whatever the switch result, the device to reload is taken from
            // Setting.instance().currentDevice, and both copies are marked invalid before
            // setDeviceInfo reconnects; if a load is already running, setDeviceInfo returns
            // without doing this.
            super.onPostExecute(bSucceed);

            // refresh UI
            DeviceInfo temp = Setting.instance().currentDevice;
            currentDevice.setInvalid();
            temp.setInvalid();
            setDeviceInfo(temp);
        }
    }
}
