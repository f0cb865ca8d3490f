/*
 * Shows either a login form or the signed-in account's device grid, and moves between them based
 * on the stored account id, login and refresh results, and logout. Login, refresh, rename, wake
 * and connection requests and the web-page URL test each run on a new single-thread executor, and
 * their results are posted to rootView so views and the shared devices list change on the UI
 * thread. The devices list feeds the adapter, the position tags on card buttons and the popup menu
 * group ids; it is replaced as a whole, then reloadData redraws the grid and toggles the
 * empty-state placeholder. The grid's layout listener derives the column count and card width,
 * which onBindViewHolder applies to each card and its fonts. onCreateView must run first, because
 * the other methods use the views it finds and the adapter it creates.
 */
package com.mellaro.shared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.services.AccountService;
import com.mellaro.shared.stream.StreamClient;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
    /**
     * Argument keys used by newInstance to store the two strings in the Bundle and by onCreate to
     * read them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Inflated once and kept; onCreateView returns it again on later calls, and every worker posts
     * its UI work through it.
     */
    private View rootView;
    private TextView text_title;
    private EditText text_email;
    private EditText text_password;
    private TextView text_message;
    private Button button_register;
    private Button button_login;
    private TextView text_forget_password;
    private RecyclerView grd_devices;
    private String uid;
    private String token;
    /**
     * Shared by updateLoginInformation and onBindViewHolder, both of which run on the UI thread,
     * the first from view creation or from a posted login result.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean gridMode = false;
    /**
     * Pixel width of each device card; it stays 0 until the grid's layout listener first runs, and
     * onBindViewHolder reads it for every card's size and fonts.
     */
    private int card_width = 0;
    /**
     * Set when a device popup opens and cleared by its dismiss listener, so tapping another more
     * button while a menu is open does nothing.
     */
    private boolean popupMenuShowing = false;

    /**
     * Backing list for the adapter, the card button tags and the popup menu group ids; login and
     * refresh replace its contents from posted UI-thread runnables.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    private DeviceListAdapter adapter;

    private ConstraintLayout ll_login;
    private ConstraintLayout ll_logined;
    private RelativeLayout rl_no_devices;
    private SwipeRefreshLayout refresh_ctrl;

    private TextView text_logged_email;
    private TextView text_logged_time;
    private Button button_load;
    private ImageButton button_logout;
    private SwitchMaterial sw_custom_cloud_server;
    private EditText text_cloud_server;

    public MyFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the two strings as fragment arguments, which the framework keeps when it recreates
     * the fragment, so onCreate reads them back from there.
     */
    public static MyFragment newInstance(String param1, String param2) {
        MyFragment fragment = new MyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
        // newInstance; the two fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found and wired only on the first call; later calls return the cached rootView
        // as it is, with its listeners and panel state.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_my, container, false);

            button_register = rootView.findViewById(R.id.button_register);
            button_register.setOnClickListener(view -> {
                gotoWeb();
            });
            // Clearing the tint lets the button's own background drawable show without a theme
            // tint over it.
            button_register.setBackgroundTintList(null);

            button_login = rootView.findViewById(R.id.button_login);
            button_login.setOnClickListener(view -> {
                login();
            });
            button_login.setBackgroundTintList(null);

            text_forget_password = rootView.findViewById(R.id.text_forget_password);
            text_forget_password.setOnClickListener(view -> {
                gotoWeb();
            });
            text_email = rootView.findViewById(R.id.text_email);
            text_password = rootView.findViewById(R.id.text_password);
            text_message = rootView.findViewById(R.id.text_message);

            ll_login = rootView.findViewById(R.id.my_login);
            ll_logined = rootView.findViewById(R.id.my_logined);

            // The login panel is the default here; the account check near the end of this block
            // picks the final panel.
            ll_login.setVisibility(View.VISIBLE);
            ll_logined.setVisibility(View.GONE);

            sw_custom_cloud_server = ll_login.findViewById(R.id.sw_custom_cloud_server);
            text_cloud_server = ll_login.findViewById(R.id.text_custom_server);
            // The server field is visible only while the switch is on, and login validates the URL
            // only in that case.
            sw_custom_cloud_server.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked){
                    text_cloud_server.setVisibility(View.VISIBLE);
                } else {
                    text_cloud_server.setVisibility(View.GONE);
                }
            });


            rl_no_devices = ll_logined.findViewById(R.id.rl_no_devices);

            button_load = ll_logined.findViewById(R.id.button_load);
            button_load.setBackgroundTintList(null);
            button_load.setOnClickListener(view -> {
                refresh();
            });

            button_logout = ll_logined.findViewById(R.id.button_logout);
            button_logout.setBackgroundTintList(null);
            button_logout.setOnClickListener(view -> {
                logout();
            });
            text_logged_email = ll_logined.findViewById(R.id.text_username);
            text_logged_time = ll_logined.findViewById(R.id.text_last_login);

            refresh_ctrl = ll_logined.findViewById(R.id.refresh_ctrl);
            refresh_ctrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            grd_devices = ll_logined.findViewById(R.id.grd_devices);
            gridMode = getResources().getBoolean(R.bool.isTablet);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Initial column count: if getPixel returns 1200, the grid starts with (int)(1200 *
            // 0.8 / 240) = 4 columns; the layout listener below replaces it once the grid's real
            // width is known.
            int pixel = UiUtils.getPixel(metrics.widthPixels);
            int columns = (int)(pixel * 0.8 / 240);

            grd_devices.setLayoutManager(new GridLayoutManager(getContext(), columns));
            // Recompute column count and card width whenever the grid is laid out
            grd_devices.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Uses the grid's own laid-out width rather than the display width used for the
                // initial count.
                int width = right - left;
                int column = width / UiUtils.getPixel(240);
                // A grid narrower than one card slot still gets one column, which also keeps the
                // card-width divisor positive (1 * 124 - 4 = 120).
                if (column <= 0){
                    column = 1;
                }
                // Each card takes 120 units of a 124-unit slot, and the last slot has no trailing
                // 4-unit gap, so column cards span column*124-4 units. For example, a width of 1000 px
                // with column = 3 gives 1000 / 368 * 120 ≈ 326 px per card.
                card_width = (int)((double)width / (column * 124 - 4) * 120);
                GridLayoutManager manager = (GridLayoutManager)grd_devices.getLayoutManager();
                manager.setSpanCount(column);
                manager.requestLayout();
            });

            adapter = new DeviceListAdapter();
            grd_devices.setAdapter(adapter);

            // Restores the saved custom-server choice and URL, so the form matches what
            // AccountService will use.
            sw_custom_cloud_server.setChecked(AccountService.isUseCustomCloudServer());
            text_cloud_server.setText(AccountService.getCustomCloudServer());
            if(AccountService.isUseCustomCloudServer()){
                text_cloud_server.setVisibility(View.VISIBLE);
            } else {
                text_cloud_server.setVisibility(View.GONE);
            }

            // Must come after the adapter is assigned, since reloadData calls notifyDataSetChanged
            // on it and toggles rl_no_devices and refresh_ctrl.
            reloadData();

            // An empty or null account id means no stored session, so the login form stays;
            // otherwise the signed-in panel is shown and a device refresh starts at once.
            if (TextUtils.isEmpty(AccountService.getAccountId())){
                ll_login.setVisibility(View.VISIBLE);
                ll_logined.setVisibility(View.GONE);
            } else {
                ll_logined.setVisibility(View.VISIBLE);
                ll_login.setVisibility(View.GONE);

                updateLoginInformation();
                refresh();
            }
        }

        return rootView;
    }

    private void updateLoginInformation()
    {
        text_logged_email.setText(AccountService.getAccountEmail());
        // The stored login time is used as epoch milliseconds and printed with the shared
        // yyyy-MM-dd HH:mm:ss format.
        long loginTime = AccountService.getAccountLoginTime();
        Date date = new Date(loginTime);
        text_logged_time.setText(String.format("Logged in from %s", format.format(date)));
    }

    private void logout(){
        // Asks for confirmation first; only onConfirm signs out and switches to the login panel,
        // and cancelling changes nothing.
        MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.you_are_about_to_logout, R.string.information);
        dialog.cancelButtonHidden = false;
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog messageDialog, Object objectInfo) {
                AccountService.logout();
                ll_login.setVisibility(View.VISIBLE);
                ll_logined.setVisibility(View.GONE);
            }

            @Override
            public void onCancel(MessageDialog messageDialog) {

            }
        });
        dialog.show(getParentFragmentManager(), "bind.unbind.device");
    }

    @Override
    public void onBackStackChanged() {
        int count = getChildFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            rootView.postDelayed(() -> {
            }, 500);
        }
    }

    private void gotoWeb(){
        // Both links stay disabled until the URL check finishes and the view intent is sent, so
        // repeated taps do not start several checks.
        button_register.setEnabled(false);
        text_forget_password.setEnabled(false);
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            // testUrl runs off the UI thread, and baseUrl is read only afterwards, inside the
            // posted runnable.
            AccountService.testUrl();

            rootView.post(() -> {
                String base_url = AccountService.baseUrl;
                // When the custom server is enabled, its URL replaces the default base URL for the
                // opened page as well.
                if (AccountService.isUseCustomCloudServer()) {
                    base_url = AccountService.getCustomCloudServer();
                }

                // An ACTION_VIEW intent with the parsed URL lets the system choose an app,
                // normally a browser, to open the page.
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri content_url = Uri.parse(base_url);
                intent.setData(content_url);
                startActivity(intent);
                button_register.setEnabled(true);
                text_forget_password.setEnabled(true);
            });

        });
    }

    /**
     * Fetches the account's devices into a fresh list on a worker thread, then applies the result
     * on the UI thread, so the worker never touches the shared list.
     */
    private void refresh(){
        button_load.setEnabled(false);
        refresh_ctrl.setRefreshing(true);
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            List<DeviceInfo> accountDevices = new ArrayList<>();
            int ret = AccountService.refresh(accountDevices);

            rootView.post(()->{
                button_load.setEnabled(true);

                // -109 and -106 drop the list and return to the login form; 0 replaces the list;
                // any other code keeps the current list, and the spinner stops in every case.
                if(ret == -109 || ret == -106) {
                    devices.clear();
                    reloadData();
                    ll_logined.setVisibility(View.GONE);
                    ll_login.setVisibility(View.VISIBLE);
                }else if(ret == 0) {
                    devices.clear();
                    devices.addAll(accountDevices);
                    reloadData();
                }
                endSearch();
            });
        });
    }

    /**
     * Stops the pull-to-refresh spinner through a posted runnable, so it runs after the UI-thread
     * work already queued.
     */
    private void endSearch(){
        rootView.post(() -> {
            refresh_ctrl.setRefreshing(false);
        });
    }

    /**
     * Validates input on the UI thread, saves the server choice, then logs in on a worker thread
     * and applies the result on the UI thread.
     */
    private void login(){
        String email = text_email.getText().toString().trim();
        String password = text_password.getText().toString();
        boolean isCustomServer = sw_custom_cloud_server.isChecked();
        String cloudServer = text_cloud_server.getText().toString().trim();

        text_message.setText("");
        // Example: a valid email with a 4-character password is rejected here with the format
        // message and no request is sent; the password is not trimmed, so spaces count toward the
        // five-character minimum.
        if(!Utils.isValidEmail(email) || password.length() < 5){
            text_message.setText(R.string.login_account_format_error);
            return;
        }
        // The URL is checked only when the custom-server switch is on; otherwise its text is
        // passed on unvalidated.
        if (isCustomServer){
            if(!Utils.isValidUrl(cloudServer)){
                text_message.setText(R.string.login_cloud_server_format_error);
                return;
            }
        }

        text_email.clearFocus();
        text_password.clearFocus();
        text_cloud_server.clearFocus();

        button_login.setEnabled(false);
        text_email.setEnabled(false);
        text_password.setEnabled(false);

        // Stored before the request so that AccountService.login uses the chosen server.
        AccountService.setCustomCloudServerURL(isCustomServer, cloudServer);
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            ArrayList<DeviceInfo> accountDevices = new ArrayList<>();
            int ret = AccountService.login(email, password, accountDevices);

            rootView.post(()->{
                // The list takes whatever login put into accountDevices, even on failure, and
                // reloadData at the end redraws the grid in every branch.
                devices.clear();
                devices.addAll(accountDevices);
                button_login.setEnabled(true);
                text_email.setEnabled(true);
                text_password.setEnabled(true);

                // Each listed code shows its own message, any other nonzero code is inserted into
                // the login_unknown_error format string, and only 0 switches to the signed-in
                // panel.
                if(ret == AccountService.ERROR_NETWORK){
                    text_message.setText(R.string.login_network_problem);
                } else if(ret == -100){
                    text_message.setText(R.string.login_too_often);
                }else if(ret == -104){
                    text_message.setText(R.string.login_account_not_exists);
                }else if(ret == -107){
                    text_message.setText(R.string.login_account_not_activated);
                }else if(ret == 0)
                {
                    ll_logined.setVisibility(View.VISIBLE);
                    ll_login.setVisibility(View.GONE);

                    updateLoginInformation();
                }else{
                    text_message.setText(String.format(UiUtils.getString(R.string.login_unknown_error), ret)  );
                }

                reloadData();
            });
        });
    }

    private void connect(DeviceInfo info) {
        // The extra connection request is sent only when the first raddr byte is 2, bit 0x80 of
        // ipv4_nat_type is set and bit 0x08 is clear; it runs on its own thread, and the stream
        // client starts right away without waiting for it.
        if(info.raddr != null && info.raddr[0] == 2 ){
            if((info.ipv4_nat_type & 0x80) == 0x80 &&  (info.ipv4_nat_type & 0x08) != 0x08) {
                ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(() -> {
                    AccountService.requestConnection(info);
                });
            }
        }

        StreamClient.instance().start(info);
    }

    /**
     * RecyclerView adapter that reads the fragment's devices list directly; the list size is the
     * item count.
     */
    private class DeviceListAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Inflated with a null parent, so the card's size comes from the layout params set in
            // onBindViewHolder rather than the layout root.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_grid_card, null);
            DeviceViewHolder holder = new DeviceViewHolder(view);
            holder.title = view.findViewById(R.id.text_title);
            holder.subtitle = view.findViewById(R.id.text_subtitle);
            holder.button = view.findViewById(R.id.button_connect);
            holder.screen = view.findViewById(R.id.iv_screen);
            holder.more = view.findViewById(R.id.button_more);
            // Listeners are attached once per holder and find their device through the position
            // tag set in onBindViewHolder, so a recycled card acts on its current row.
            holder.more.setOnClickListener(v -> {
                int index = (Integer)v.getTag();
                DeviceInfo info = devices.get(index);
                showMoreOptions(v, info);
            });
            holder.button.setOnClickListener(v -> {
                int index = (Integer)v.getTag();
                DeviceInfo info = devices.get(index);
                connect(info);
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DeviceViewHolder  dh = (DeviceViewHolder)holder;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            // A card inflated without a parent may have no layout params yet, so default ones are
            // created before sizing.
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Cards are slightly taller than wide: with card_width 326 px the height is (int)(326
            // * 1.03) = 335 px.
            lp.width = card_width;
            lp.height = (int)(card_width * 1.03);

            // Fonts scale with the card, and dividing pixels by scaledDensity gives sp: 326 *
            // 0.068 / 2.0 ≈ 11.1 sp for the title and 326 * 0.053 / 2.0 ≈ 8.6 sp for the subtitle.
            float titleFontSize = card_width * 0.068F / getResources().getDisplayMetrics().scaledDensity;
            dh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);

            float subtitleFontSize = card_width*0.053F / getResources().getDisplayMetrics().scaledDensity;
            dh.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleFontSize);

            holder.itemView.setLayoutParams(lp);

            DeviceInfo info = devices.get(position);
            dh.title.setText(info.title);
            // Bit 1 of flags selects the screen-on image; otherwise the screen-off image is shown.
            if ((info.flags & 1) == 1) {
                dh.screen.setImageResource(R.drawable.screen_on);
            } else {
                dh.screen.setImageResource(R.drawable.screen_off);
            }
            long remoteTime = (info.timestamp - 621355968000000000L) / 10000L;    // 100-ns ticks since year 1 -> epoch milliseconds
            long currentTime = System.currentTimeMillis();
            long lastOneHour = currentTime - 60 * 60 * 1000;   // considered offline after one hour
            // Example: a device last seen two hours ago falls before lastOneHour, so it shows
            // offline and its connect button is disabled; one seen ten minutes ago shows its time
            // and can connect.
            if(remoteTime < lastOneHour){
                dh.subtitle.setText(R.string.offline);
                dh.button.setEnabled(false);
            } else {
                dh.button.setEnabled(true);
                Date date = new Date(remoteTime);
                dh.subtitle.setText("Last seen " + format.format(date));
            }
            // Tags must be set on every bind because holders are reused for other positions.
            dh.button.setTag(position);

            dh.more.setTag(position);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    /**
     * Opens an input dialog prefilled with the current title; the device travels in
     * dialog.objectInfo and comes back in onConfirm.
     */
    private void showRenameDialog(DeviceInfo info){
        SingleInputDialog dialog = new SingleInputDialog();
        dialog.origin_text = info.title;
        dialog.setTitle(R.string.rename);
        dialog.cancelButtonText = UiUtils.getString(R.string.cancel);
        dialog.confirmButtonText = UiUtils.getString(R.string.confirm);
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener(){
            @Override
            public void onConfirm(MessageDialog messageDialog, Object objectInfo) {
                DeviceInfo dinfo = (DeviceInfo)messageDialog.objectInfo;
                String name = (String)objectInfo;
                byte[] names = name.getBytes(StandardCharsets.UTF_8);
                // The limit counts UTF-8 bytes, not characters: 32 ASCII letters pass, but 11
                // characters of three bytes each make 33 bytes and are rejected.
                if(names.length == 0 || names.length > 32){
                    MessageDialog  message = MessageDialog.dialogWarnMessage(R.string.device_name_is_too_long, R.string.warning);
                    // The warning is built with the too-long text and switched to the empty-name
                    // text when nothing was entered.
                    if(names.length == 0){
                        message.setMessage(R.string.device_name_is_empty);
                    }
                    message.show(getChildFragmentManager(), "error.message");
                }
                else
                {
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    service.execute(() -> {
                        int ret =   AccountService.rename(dinfo.id, name);
                        rootView.post(() -> {
                            // On success the device object is renamed in place and only its card
                            // is redrawn, located again with indexOf because the list may have
                            // changed in the meantime.
                            if(ret == 0){
                                dinfo.title = name;
                                int pos = devices.indexOf(dinfo);
                                adapter.notifyItemChanged(pos);
                            }else{
                                MessageDialog  message = MessageDialog.dialogWarnMessage(R.string.failed_to_rename_the_device, R.string.warning);
                                message.show(getChildFragmentManager(), "error.message");
                            }
                        });
                    });
                }
            }

            @Override
            public void onCancel(MessageDialog messageDialog) {

            }
        });
        dialog.objectInfo = info;
        dialog.show(getChildFragmentManager(), "rename");
    }
    /**
     * Always sends the wake packet through StreamClient with no MAC; the AccountService request is
     * added only when the device is marked online, and it runs on a worker thread.
     */
    private void sendWOL(DeviceInfo info){
        StreamClient.sendWOL(info, 0, null, 0);
        if(info.is_online) {
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(() -> {
                AccountService.requestWOL(info, 0, null, (short) 0);
            });
        }
    }
    private void sendWOLToMAC(DeviceInfo info){
        SingleInputDialog dialog = new SingleInputDialog();
        // Both dash and colon separators are accepted and stripped before sending, so the first
        // sample becomes 123456ABCDEF.
        dialog.hint = "12-34-56-AB-CD-EF or 12:34:56:AB:CD:EF";
        dialog.setTitle(R.string.wake_up);
        dialog.setMessage(R.string.send_wol_packet_to_specified_mac_addr);
        dialog.cancelButtonText = UiUtils.getString(R.string.cancel);
        dialog.confirmButtonText = UiUtils.getString(R.string.confirm);
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener(){
            @Override
            public void onConfirm(MessageDialog messageDialog, Object objectInfo) {
                DeviceInfo dinfo = (DeviceInfo)messageDialog.objectInfo;
                String macaddr = (String)objectInfo;
                // An invalid address only gets a warning, and nothing is sent.
                if(!Utils.isValidMACAddress(macaddr)){
                    MessageDialog message = MessageDialog.dialogWarnMessage(R.string.wol_mac_address_format_is_invalid, R.string.warning);
                    message.show(getChildFragmentManager(), "error.message");
                }else{
                    // Mode 1 with the stripped MAC, where sendWOL uses mode 0 and null; the
                    // AccountService request again requires the device to be online.
                    StreamClient.sendWOL(dinfo, 1, macaddr.replace("-", "").replace(":", ""), 0);
                    if(dinfo.is_online) {
                        ExecutorService service = Executors.newSingleThreadExecutor();
                        service.execute(() -> {
                            AccountService.requestWOL(dinfo, 1, macaddr.replace("-", "").replace(":", ""), (short) 0);
                        });
                    }
                }
            }

            @Override
            public void onCancel(MessageDialog messageDialog) {

            }
        });
        dialog.objectInfo = info;
        dialog.show(getChildFragmentManager(), "rename");
    }

    /**
     * Each menu item's group id holds the device's list index and its item id holds the action: 0
     * rename, 1 wake, 2 wake a given MAC.
     */
    private void showMoreOptions(View view, DeviceInfo info) {
        if(popupMenuShowing){
            return;
        }
        popupMenuShowing = true;
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        // If info is no longer in the list, indexOf returns -1 and the click handler's bounds
        // check ignores the choice.
        int dindex = devices.indexOf(info);
        popupMenu.getMenu().add(dindex, 0, 0, UiUtils.getString(R.string.rename));
        // flag 4: device accepts Wake-on-LAN
        if ((info.flags & 4) == 4) {
            popupMenu.getMenu().add(dindex, 1, 1, UiUtils.getString(R.string.send_wol));
        }
        popupMenu.getMenu().add(dindex, 2, 2, UiUtils.getString(R.string.send_wol_to_mac));
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            // A refresh can replace the list while the menu is open, so the stored index is
            // checked against the current size before use.
            if (menuItem.getGroupId() < 0 || menuItem.getGroupId() >= devices.size()) {
                return true;
            }

            DeviceInfo dinfo = devices.get(menuItem.getGroupId());

            switch (menuItem.getItemId()){
                case 0:
                    //重命名
                    showRenameDialog(dinfo);
                    break;
                case 1:
                    //sendWOL
                    sendWOL(dinfo);
                    break;
                case 2:
                    //sendWOLToMAC
                    sendWOLToMAC(dinfo);
                    break;
            }

            return true;
        });
        // Clearing the flag on any dismissal, whether by a choice or a tap outside, lets the next
        // more-button tap open a menu again.
        popupMenu.setOnDismissListener(menu -> {
            popupMenuShowing = false;
        });
        popupMenu.show();
    }

    /**
     * Holds a card's views; onCreateViewHolder fills these fields right after construction.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView screen;
        public ImageButton more;
        Button button;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private void reloadData(){
        int count = devices.size();
        // The adapter reads the list directly, so it is told of every change at once.
        adapter.notifyDataSetChanged();
        if(count > 0){
            // Visibility is switched only when moving out of the empty state.
            if(rl_no_devices.getVisibility() != View.GONE){
                rl_no_devices.setVisibility(View.GONE);
                refresh_ctrl.setVisibility(View.VISIBLE);
            }
        }

        // Entering the empty state: with count 0 and the list still visible, the placeholder
        // replaces it; if the list is already hidden, nothing changes.
        if(count == 0 && refresh_ctrl.getVisibility() != View.GONE){
            rl_no_devices.setVisibility(View.VISIBLE);
            refresh_ctrl.setVisibility(View.GONE);
        }
    }
}
