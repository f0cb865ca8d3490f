/*
 * Shows a screen where the user signs in to an account or skips sign-in, lists devices found by
 * both local discovery through StreamClient and the AccountService cloud, and starts a stream to a
 * chosen device. Entries from login, cloud refresh and discovery are merged by id into one shared
 * list under a lock, and results are pushed to the grid on the UI thread through rootView.post. A
 * two-bit search_state tracks the local scan and the cloud refresh. A new refresh is refused while
 * either search runs, and the refresh controls come back only once both have ended. Stream state
 * callbacks swap the device list for the screen view, and per-device popup menus rename a device
 * or send wake-on-LAN packets; callbacks are registered in onResume and removed in onPause.
 */
package com.mellaro.shared;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.services.AccountService;
import com.mellaro.shared.stream.OnDeviceDiscoveredListener;
import com.mellaro.shared.stream.ScreenView;
import com.mellaro.shared.stream.StreamClient;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

public class TVFragment extends Fragment implements OnDeviceDiscoveredListener, StreamClient.OnStreamClientListener {

    /**
     * One formatter serves both the login time line and the cards' "Last seen" text, formatting in
     * the device's default time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private View rootView;
    private Button button_load;
    private Button button_login;
    private Button button_skip;
    private RecyclerView grd_devices;
    private TextView text_title;
    private TextView text_no_devices;
    private EditText text_email;
    private EditText text_password;
    private EditText text_cloud_server;
    private TextView text_forget_password;
    private SwitchMaterial sw_custom_cloud_server;
    private TextView text_message;
    private TextView text_logged_email;
    private TextView text_logged_time;

    private RelativeLayout rl_no_devices;
    private RelativeLayout rl_no_hdmi_output;
    private SwipeRefreshLayout refresh_ctrl;

    private ScreenView screen_view;

    private String token;
    private String uid;

    private DeviceListAdapter adapter;

    private boolean gridMode = false;
    /**
     * Card width in pixels, set by the grid's layout listener and read in onBindViewHolder; it
     * stays 0 until the grid is first laid out.
     */
    private int card_width = 0;


    private ConstraintLayout ll_login;
    private ConstraintLayout ll_logined;

    /**
     * Bit 0b01 is set while a local StreamClient scan runs and is cleared by
     * onDeviceDiscoveryStopped or onPause; bit 0b10 is set while the cloud refresh runs. refresh
     * will not start unless both bits are clear, and endSearch restores the controls only when the
     * value is back to 0.
     */
    private int search_state = 0;


    public TVFragment() {
        // Required empty public constructor
    }

    public static TVFragment newInstance(String param1, String param2) {
        TVFragment fragment = new TVFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These listeners are removed in onPause, so discovery and stream callbacks reach the
        // fragment only while it is resumed.
        StreamClient.instance().addOnDeviceDiscoveredListener(this);
        StreamClient.instance().addListener(this);
    }

    @Override
    public void onPause() {

        // Any screen view state other than GONE counts as a shown stream, so the stream is stopped
        // and the device panel is brought back before the fragment leaves the foreground.
        if(screen_view.getVisibility()!=View.GONE)
        {
            StreamClient.instance().stop();
            rl_no_hdmi_output.setVisibility(View.GONE);
            ll_logined.setVisibility(View.VISIBLE);
        }

        StreamClient.instance().removeOnDeviceDiscoveredListener(this);
        StreamClient.instance().removeListener(this);
        // The discovery stop can no longer arrive, so it is not waited for.
        search_state &= ~0b01;
        // endSearch still returns early while the cloud bit 0b10 is set; the cloud task calls
        // endSearch itself when it finishes.
        endSearch();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The view tree is built only once and kept in rootView, so a recreated view gets back
            // the same widgets, listeners and adapter instead of inflating again.
            rootView = inflater.inflate(R.layout.fragment_tv, container, false);

            button_skip = rootView.findViewById(R.id.button_skip);
            button_skip.setOnClickListener(v -> skip());

            button_login = rootView.findViewById(R.id.button_login);
            button_login.setOnClickListener(v -> login());

            text_forget_password = rootView.findViewById(R.id.text_forget_password);
            text_forget_password.setOnClickListener(v -> {
            });

            text_email = rootView.findViewById(R.id.text_email);
            text_password = rootView.findViewById(R.id.text_password);
            text_message = rootView.findViewById(R.id.text_message);

            ll_login = rootView.findViewById(R.id.my_login);
            ll_logined = rootView.findViewById(R.id.my_logined);

            ll_login.setVisibility(View.VISIBLE);
            ll_logined.setVisibility(View.GONE);

            // The custom server field belongs to the login panel. The switch below only toggles
            // the field's visibility, and login reads both the switch and the text.
            sw_custom_cloud_server = ll_login.findViewById(R.id.sw_custom_cloud_server);
            text_cloud_server = ll_login.findViewById(R.id.text_custom_server);

            sw_custom_cloud_server.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    text_cloud_server.setVisibility(View.VISIBLE);
                } else {
                    text_cloud_server.setVisibility(View.GONE);
                }
            });

            rl_no_hdmi_output = rootView.findViewById(R.id.rl_no_hdmi_output);

            rl_no_devices = ll_logined.findViewById(R.id.rl_no_devices);

            screen_view = rootView.findViewById(R.id.screen_view);

            text_no_devices = ll_logined.findViewById(R.id.text_no_devices);

            button_load = ll_logined.findViewById(R.id.button_load);
            button_load.setOnClickListener(v -> refresh());

            text_logged_email = ll_logined.findViewById(R.id.text_username);
            text_logged_time = ll_logined.findViewById(R.id.text_last_login);

            View iv_account = ll_logined.findViewById(R.id.iv_account);
            // The account icon asks for logout confirmation when a session exists; otherwise it
            // brings back the login panel for a user who skipped sign-in.
            iv_account.setOnClickListener(v -> {
                if (AccountService.isAuthenticated()) {
                    logout();
                } else {
                    ll_login.setVisibility(View.VISIBLE);
                    ll_logined.setVisibility(View.GONE);
                }
            });

            refresh_ctrl = ll_logined.findViewById(R.id.refresh_ctrl);
            refresh_ctrl.setOnRefreshListener(() -> refresh());

            grd_devices = ll_logined.findViewById(R.id.grd_devices);

            gridMode = getResources().getBoolean(R.bool.isTablet);
            // This is only the initial span count: the screen width is passed through
            // UiUtils.getPixel, scaled by 0.8 and divided by 240. The layout listener below
            // replaces it as soon as the grid is measured.
            int columns = (int) (UiUtils.getPixel(getResources().getDisplayMetrics().widthPixels) * 0.8 / 240);

            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
            grd_devices.setLayoutManager(layoutManager);
            // Recompute the column count and card size whenever the grid is laid out.
            grd_devices.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // The divisor counts column cards of 120 units plus column - 1 gaps of 4 units.
                // Example: width 1080 and UiUtils.getPixel(180) returning 360 give column 3, and
                // card_width = 1080 / (3 * 124 - 4) * 120 = 1080 / 368 * 120, about 352 pixels.
                int width = right - left;
                int column = width / UiUtils.getPixel(180);
                card_width = (int) ((double) width / (column * 124 - 4) * 120);
                GridLayoutManager gridLayoutManager = (GridLayoutManager) grd_devices.getLayoutManager();
                gridLayoutManager.setSpanCount(column);
                gridLayoutManager.requestLayout();
            });

            adapter = new DeviceListAdapter();
            grd_devices.setAdapter(adapter);

            // Called before a panel is chosen so that the placeholder and the grid start out
            // matching the still-empty list.
            reloadData();


            // The login panel appears only when no account id is stored and skipping has not been
            // chosen. Otherwise the device panel opens, showing the empty placeholder until
            // results arrive.
            if (TextUtils.isEmpty(AccountService.getAccountId()) && !AccountService.isSkipLogin()) {
                ll_login.setVisibility(View.VISIBLE);
                ll_logined.setVisibility(View.GONE);
            } else {
                // Logged and display devices.
                ll_logined.setVisibility(View.VISIBLE);
                ll_login.setVisibility(View.GONE);
                rl_no_devices.setVisibility(View.VISIBLE);
                refresh_ctrl.setVisibility(View.GONE);
            }

            // The first search starts right away, and updateLoginInformation then fills the
            // account lines of the device panel.
            refresh();

            updateLoginInformation();
        }

        return rootView;
    }

    private void updateLoginInformation() {
        // With an account id, the stored email and login time are shown; without one, the
        // not-signed-in strings are shown. The login time is passed to Date, so it is read as
        // milliseconds since the epoch.
        if (TextUtils.isEmpty(AccountService.getAccountId())) {
            text_logged_email.setText(R.string.not_signed_in);
            text_logged_time.setText(R.string.sign_in_to_get_remote_access);
        } else {
            text_logged_email.setText(AccountService.getAccountEmail());
            Date date = new Date(AccountService.getAccountLoginTime());
            text_logged_time.setText(String.format("Logged in from %s", format.format(date)));
        }
    }

    private void logout() {
        // Only the positive button ends the session, empties the device list, returns to the login
        // panel and resets the account lines; the negative button just closes the dialog.
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.you_are_about_to_logout)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    AccountService.logout();
                    devices.clear();
                    adapter.notifyDataSetChanged();
                    ll_login.setVisibility(View.VISIBLE);
                    ll_logined.setVisibility(View.GONE);
                    updateLoginInformation();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .create().show();
    }

    private void skip() {
        // Storing the skip choice in AccountService lets the check in onCreateView open the device
        // panel even though no account id exists.
        AccountService.setSkipLogin(true);
        ll_logined.setVisibility(View.VISIBLE);
        ll_login.setVisibility(View.GONE);
    }

    private void refresh() {
        // Returns while either the scan bit or the cloud bit is set, so refreshes from the button
        // and from the swipe gesture cannot overlap.
        if (search_state != 0) {
            return;
        }

        // The list is emptied before any source reports, so a refresh shows only devices that
        // answer this time.
        synchronized (devices) {
            devices.clear();
        }

        reloadData();

        button_load.setEnabled(false);
        refresh_ctrl.setRefreshing(true);

        // The scan bit is set before the scan starts, and onDeviceDiscoveryStopped clears it. The
        // cloud bit is added only for an authenticated account.
        search_state |= 0b01;

        if (AccountService.isAuthenticated()) {
            search_state |= 0b10;
            // The cloud query fills a local list on its own single-thread executor; the merge into
            // the shared list then happens on the UI thread through rootView.post.
            Executors.newSingleThreadExecutor().execute(() -> {
                List<DeviceInfo> devices = new ArrayList<>();
                int errorCode = AccountService.refresh(devices);
                // The cloud bit is cleared before endSearch runs at the end of this task, so
                // endSearch sees 0 once the local scan has also stopped.
                search_state &= ~0b10;
                rootView.post(() -> {
                    // These two codes send the user back to the login panel instead of merging.
                    // Any other non-zero code is dropped without a message.
                    if (errorCode == -109 || errorCode == -106) {
                        adapter.notifyDataSetChanged();
                        ll_logined.setVisibility(View.GONE);
                        ll_login.setVisibility(View.VISIBLE);
                    } else if (errorCode == 0) {
                        // A received entry whose id is already listed updates that entry through
                        // merge; otherwise it is appended. A device reported by both the scan and
                        // the cloud therefore stays one card.
                        synchronized (this.devices) {
                            for (DeviceInfo received : devices) {
                                DeviceInfo known = null;
                                for (DeviceInfo item : this.devices) {
                                    if (TextUtils.equals(received.id, item.id)) {
                                        known = item;
                                        break;
                                    }
                                }
                                if (known == null) {
                                    this.devices.add(received);
                                } else {
                                    known.merge(received);
                                }
                            }
                        }
                        reloadData();
                    }
                });

                endSearch();
            });
        }

        // The local scan starts whether or not a cloud query was started, and its end arrives as
        // onDeviceDiscoveryStopped.
        StreamClient.instance().scan();
    }

    private void endSearch() {
        // The last search to finish re-enables the load button, stops the spinner and moves focus
        // back to the button. The UI work is posted, so the cloud worker thread can call this
        // method.
        if (search_state != 0) {
            return;
        }

        rootView.post(() -> {
            button_load.setEnabled(true);
            refresh_ctrl.setRefreshing(false);
            button_load.requestFocus();
        });
    }

    private void login() {
        String email = text_email.getText().toString().trim();
        String password = text_password.getText().toString();
        boolean enable_custom_url = sw_custom_cloud_server.isChecked();
        String custom_url = text_cloud_server.getText().toString().trim();

        text_message.setText("");

        // These checks happen before any network call: the trimmed email must pass
        // Utils.isValidEmail, and the untrimmed password needs at least 5 characters. A
        // 4-character password, for example, shows the format error and nothing is sent.
        if (!Utils.isValidEmail(email) || password.length() < 5) {
            text_message.setText(R.string.login_account_format_error);
            return;
        }

        // The custom server address is validated only while the switch is on.
        if (enable_custom_url && !Utils.isValidUrl(custom_url)) {
            text_message.setText(R.string.login_cloud_server_format_error);
            return;
        }

        text_email.clearFocus();
        text_password.clearFocus();
        text_cloud_server.clearFocus();

        // The button and both fields stay disabled until the posted result below re-enables them,
        // so a second login cannot start while one is pending.
        button_login.setEnabled(false);
        text_email.setEnabled(false);
        text_password.setEnabled(false);
        text_message.setText("");

        // The server choice is handed to AccountService before the login request starts.
        AccountService.setCustomCloudServerURL(enable_custom_url, custom_url);

        Executors.newSingleThreadExecutor().execute(() -> {
            List<DeviceInfo> devices = new ArrayList<>();
            int errorCode = AccountService.login(email, password, devices);

            // Whatever device list login filled is merged by id into the shared list, whichever
            // errorCode came back.
            synchronized (TVFragment.this.devices) {
                for (DeviceInfo received : devices) {
                    DeviceInfo known = null;
                    for (DeviceInfo item : TVFragment.this.devices) {
                        if (TextUtils.equals(received.id, item.id)) {
                            known = item;
                            break;
                        }
                    }
                    if (known == null) {
                        TVFragment.this.devices.add(received);
                    } else {
                        known.merge(received);
                    }
                }
            }

            rootView.post(() -> {
                button_login.setEnabled(true);
                text_email.setEnabled(true);
                text_password.setEnabled(true);

                // Code 0, AccountService.ERROR_NETWORK, -104, -107 and -100 each have their own
                // outcome. Any other code shows login_unknown_error formatted with that number.
                switch (errorCode) {
                    case 0: {
                        ll_logined.setVisibility(View.VISIBLE);
                        ll_login.setVisibility(View.GONE);
                        updateLoginInformation();
                        break;
                    }
                    case AccountService.ERROR_NETWORK: {
                        text_message.setText(R.string.login_network_problem);
                        break;
                    }
                    case -104: {
                        text_message.setText(R.string.login_account_not_exists);
                        break;
                    }
                    case -107: {
                        text_message.setText(R.string.login_account_not_activated);
                        break;
                    }
                    case -100: {
                        text_message.setText(R.string.login_too_often);
                        break;
                    }
                    default: {
                        text_message.setText(String.format(UiUtils.getString(R.string.login_unknown_error), errorCode));
                        break;
                    }
                }
                // Runs for every result code, so the grid reflects any devices merged above.
                reloadData();
            });
        });
    }


    /**
     * The adapter reads this shared list. Login, refresh, discovery and logout change it, and the
     * merges lock on this list object.
     */
    private List<DeviceInfo> devices = new ArrayList<>();

    @Override
    public void onDeviceDiscoveryStarted() {
    }

    @Override
    public void onDeviceDiscoveryStopped() {
        // Clears the scan bit; if the cloud task has also finished, endSearch restores the refresh
        // controls.
        search_state &= ~0b01;
        endSearch();
    }

    @Override
    public void onDeviceDiscovered(DeviceInfo device) {
        // The discovered device is merged by id in the same way as in refresh and login, and
        // reloadData is then posted so the grid updates on the UI thread.
        synchronized (devices) {
            DeviceInfo d = null;
            for (DeviceInfo item : devices) {
                if (TextUtils.equals(device.id, item.id)) {
                    d = item;
                    break;
                }
            }
            if (d == null) {
                devices.add(device);
            } else {
                d.merge(device);
            }
        }

        rootView.post(() -> reloadData());
    }

    private void reloadData() {
        // Switching from the placeholder to the grid also posts a second notifyDataSetChanged 300
        // ms later, after the refresh control has been made visible.
        if (devices.size() > 0 && rl_no_devices.getVisibility() != View.GONE) {
            rl_no_devices.setVisibility(View.GONE);
            refresh_ctrl.setVisibility(View.VISIBLE);
            refresh_ctrl.postDelayed(() -> adapter.notifyDataSetChanged(), 300);
        }

        // An empty list brings back the placeholder and hides the grid. Each switch checks the
        // current visibility first, so it is not repeated on every call.
        if (devices.size() == 0 && refresh_ctrl.getVisibility() != View.GONE) {
            rl_no_devices.setVisibility(View.VISIBLE);
            refresh_ctrl.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewSizeChanged(int width, int height) {

    }

    @Override
    public void onStreamStateChanged(int old) {
        // The new state is read from StreamClient on the UI thread rather than taken from the old
        // argument. CONNECTED shows the screen view together with the rl_no_hdmi_output layer,
        // CONNECTED_NO_VIDEO shows only that layer, and any other state restores the device panel.
        rootView.post(() -> {

            final int state = StreamClient.instance().getCurrentState();

            switch (state) {
                case StreamClient.DEVICE_STATE_CONNECTED: {
                    screen_view.setVisibility(View.VISIBLE);
                    rl_no_hdmi_output.setVisibility(View.VISIBLE);
                    ll_login.setVisibility(View.GONE);
                    ll_logined.setVisibility(View.GONE);
                    break;
                }
                case StreamClient.DEVICE_STATE_CONNECTED_NO_VIDEO: {
                    screen_view.setVisibility(View.GONE);
                    rl_no_hdmi_output.setVisibility(View.VISIBLE);
                    ll_login.setVisibility(View.GONE);
                    ll_logined.setVisibility(View.GONE);
                    break;
                }
                default: {
                    rl_no_hdmi_output.setVisibility(View.GONE);
                    ll_logined.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });
    }

    
    @Override
    public void onStreamClientStatusChanged() {
        // Leave it empty.
    }

    private class DeviceListAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Listeners are attached once per holder and find their device through the position
            // tag set in onBindViewHolder, so a recycled holder acts on the device it currently
            // shows.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_device_grid_card, null);
            DeviceViewHolder deviceViewHolder = new DeviceViewHolder(view);
            deviceViewHolder.title = view.findViewById(R.id.text_title);
            deviceViewHolder.subtitle = view.findViewById(R.id.text_subtitle);
            deviceViewHolder.button = view.findViewById(R.id.button_connect);
            deviceViewHolder.screen = view.findViewById(R.id.iv_screen);
            deviceViewHolder.more = view.findViewById(R.id.button_more);
            deviceViewHolder.more.setOnClickListener(v -> {
                int index = (int) v.getTag();
                DeviceInfo device = devices.get(index);
                showMoreOptions(v, device);
            });
            deviceViewHolder.button.setOnClickListener(v -> {
                int index = (int) v.getTag();
                DeviceInfo device = devices.get(index);
                connect(device);
            });
            return deviceViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
            ViewGroup.LayoutParams layout = holder.itemView.getLayoutParams();
            if (layout == null) {
                layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // The height is 1.03 times card_width, the title is 6.8% and the subtitle 5.3% of it,
            // and dividing by scaledDensity turns pixels into sp. Example: card_width 352 and
            // scaledDensity 2 give a height of 362, a title of 352 * 0.068 / 2, about 12 sp, and a
            // subtitle of about 9.3 sp.
            layout.width = card_width;
            layout.height = (int) (card_width * 1.03);

            float title_size = card_width * 0.068f / getResources().getDisplayMetrics().scaledDensity;
            deviceHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, title_size);

            float subtitle_size = card_width * 0.053f / getResources().getDisplayMetrics().scaledDensity;
            deviceHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitle_size);

            holder.itemView.setLayoutParams(layout);

            DeviceInfo device = devices.get(position);
            deviceHolder.title.setText(device.title);

            // Bit 1 of flags picks the screen_on image; otherwise screen_off is shown.
            if ((device.flags & 1) == 1) {
                deviceHolder.screen.setImageResource(R.drawable.screen_on);
            } else {
                deviceHolder.screen.setImageResource(R.drawable.screen_off);
            }

            // For is_online devices the subtitle comes from the timestamp and the more button is
            // shown. Other devices show the address from getConnectivityIP and hide the more
            // button, so the popup menu exists only for is_online devices.
            if (device.is_online) {
                deviceHolder.more.setVisibility(View.VISIBLE);

                long last_one_hour = System.currentTimeMillis() - 60 * 60 * 1000;
                // A fixed offset is subtracted from the timestamp and the result is divided by
                // 10000; the value is then compared with, and formatted as, milliseconds since the
                // epoch. A value older than one hour reads as offline, and connect stays enabled
                // then only if addr is not all zero.
                final long last_seen = (device.timestamp - 621355968000000000L) / 10000;
                if (last_seen < last_one_hour) {
                    deviceHolder.subtitle.setText(R.string.offline);
                    if (ByteUtils.isZero(device.addr)) {
                        deviceHolder.button.setEnabled(false);
                    } else {
                        deviceHolder.button.setEnabled(true);
                    }
                } else {
                    deviceHolder.button.setEnabled(true);
                    Date date = new Date(last_seen);
                    deviceHolder.subtitle.setText("Last seen " + format.format(date));
                }

            } else {
                deviceHolder.more.setVisibility(View.GONE);
                // Show connectivity ip.

                String ip = device.getConnectivityIP(getContext());
                deviceHolder.subtitle.setText(ip);
            }

            // Positions are stored on both buttons so the click listeners from onCreateViewHolder
            // can look the device up in devices.
            deviceHolder.button.setTag(position);
            deviceHolder.more.setTag(position);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageButton more;
        public ImageView screen;
        Button button;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private void connect(DeviceInfo device) {
        // When raddr starts with 2 and ipv4_nat_type has bit 0x80 set but bit 8 clear, a
        // connection request is sent through AccountService on a worker thread. The stream starts
        // right after without waiting for that request.
        if (device.raddr != null && device.raddr[0] == 2 && (device.ipv4_nat_type & 0x80) == 0x80 && (device.ipv4_nat_type & 8) != 8) {
            Executors.newSingleThreadExecutor().execute(() -> {
                AccountService.requestConnection(device);
            });
        }

        StreamClient.instance().start(device);
    }

    /**
     * Set while a popup menu is open and cleared by its dismiss listener, so repeated taps on more
     * buttons open only one menu.
     */
    private boolean popupMenuShowing = false;


    private void showRenameDialog(DeviceInfo objectInfo)
    {
        // The device reaches the confirm handler through dialog.objectInfo, which is set just
        // before show.
        SingleInputDialog dialog = new SingleInputDialog();
        dialog.origin_text = objectInfo.title;
        dialog.setTitle(R.string.rename);
        dialog.cancelButtonText = UiUtils.getString(R.string.cancel);
        dialog.confirmButtonText = UiUtils.getString(R.string.confirm);
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onCancel(MessageDialog dialog) {
                // Do nothing
            }
            @Override
            public void onConfirm(MessageDialog dialog, Object param) {
                final DeviceInfo device = (DeviceInfo)dialog.objectInfo;
                final String title = (String)param;
                final byte[] bytes = title.getBytes(StandardCharsets.UTF_8);
                // The new name is measured in UTF-8 bytes and must be 1 to 32 bytes long. For
                // example, 32 ASCII letters pass, while 11 characters of 3 bytes each make 33
                // bytes and are refused. Empty input gets the empty-name message instead of the
                // too-long one.
                if (bytes.length == 0 || bytes.length > 32)
                {
                    MessageDialog warnDialog = MessageDialog.dialogWarnMessage(R.string.device_name_is_too_long, R.string.warning);
                    if (bytes.length == 0)
                    {
                        warnDialog.setMessage(R.string.device_name_is_empty);
                    }

                    warnDialog.show(getChildFragmentManager(), "error.message");
                    return;
                }

                // An unchanged name sends no request.
                if (TextUtils.equals(title, device.title))
                {
                    return;
                }

                // The rename request runs off the UI thread. Only on code 0 is the local title
                // replaced and that one card redrawn; otherwise a warning dialog appears.
                Executors.newSingleThreadExecutor().execute(() -> {
                    int errorCode = AccountService.rename(device.id, title);

                    rootView.post(() -> {
                        if (errorCode == 0)
                        {
                            device.title = title;
                            adapter.notifyItemChanged(devices.indexOf(device));
                        }
                        else
                        {
                            MessageDialog warnDialog = MessageDialog.dialogWarnMessage(R.string.failed_to_rename_the_device, R.string.warning);
                            warnDialog.show(getChildFragmentManager(), "error.message");
                        }
                    });
                });
            }
        });
        dialog.objectInfo = objectInfo;
        dialog.show(getChildFragmentManager(), "rename");
    }

    private void sendWOL(final DeviceInfo device)
    {
        // The wake packet goes out through StreamClient with mode 0. For is_online devices, the
        // same request also goes through AccountService on a worker thread.
        StreamClient.sendWOL(device, 0, null, 0);

        if (device.is_online)
        {
            Executors.newSingleThreadExecutor().execute(() -> {
                AccountService.requestWOL(device, 0, null, (short) 0);
            });
        }
    }

    private void sendWOLToMAC(DeviceInfo objectInfo)
    {
        SingleInputDialog dialog = new SingleInputDialog();
        // The hint shows the two separator styles that are stripped before sending.
        dialog.hint = "12-34-56-AB-CD-EF or 12:34:56:AB:CD:EF";
        dialog.setTitle(R.string.wake_up);
        dialog.setMessage(R.string.send_wol_packet_to_specified_mac_addr);
        dialog.cancelButtonText = UiUtils.getString(R.string.cancel);
        dialog.confirmButtonText = UiUtils.getString(R.string.confirm);
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onCancel(MessageDialog dialog) {
                // Do nothing
            }
            @Override
            public void onConfirm(MessageDialog dialog, Object param) {
                final DeviceInfo device = (DeviceInfo)dialog.objectInfo;
                final String mac = (String)param;

                // Input that fails Utils.isValidMACAddress shows a warning and sends nothing.
                if (!Utils.isValidMACAddress(mac))
                {
                    MessageDialog.dialogWarnMessage(R.string.wol_mac_address_format_is_invalid, R.string.warning)
                            .show(getChildFragmentManager(), "error.message");
                    return;
                }

                // Both separators are removed, so 12-34-56-AB-CD-EF and 12:34:56:AB:CD:EF both
                // become 123456ABCDEF, which is sent with mode 1. As in sendWOL, is_online devices
                // also get the request through AccountService.
                StreamClient.sendWOL(device, 1, mac.replace("-", "").replace(":", ""), 0);

                if (device.is_online)
                {
                    Executors.newSingleThreadExecutor().execute(() -> {
                        AccountService.requestWOL(device, 1, mac.replace("-", "").replace(":", ""), (short) 0);
                    });
                }
            }
        });
        dialog.objectInfo = objectInfo;
        dialog.show(getChildFragmentManager(), "rename");
    }


    private void showMoreOptions(View anchor, final DeviceInfo device) {
        if (popupMenuShowing) return;
        popupMenuShowing = true;

        PopupMenu popup = new PopupMenu(getContext(), anchor);

        // The device's list index becomes the menu group id, and the click handler re-reads
        // devices by that index; the range check below drops a click whose index no longer fits
        // the list.
        int groupId = devices.indexOf(device);

        popup.getMenu().add(groupId, 0, 0, UiUtils.getString(R.string.rename));
        // Item 1, the plain wake request, is added only when flags has bit 4; rename (0) and wake
        // by MAC (2) are always offered, matching the ids in the switch below.
        if ((device.flags & 4) == 4) {
            popup.getMenu().add(groupId, 1, 1, UiUtils.getString(R.string.send_wol));
        }
        popup.getMenu().add(groupId, 2, 2, UiUtils.getString(R.string.send_wol_to_mac));

        popup.setOnMenuItemClickListener(item -> {
            if (item.getGroupId() < 0 || item.getGroupId() >= devices.size()) {
                return true;
            }

            DeviceInfo selected = devices.get(item.getGroupId());

            switch (item.getItemId())
            {
                case 0:
                {
                    showRenameDialog(selected);
                    break;
                }
                case 1:
                {
                    sendWOL(selected);
                    break;
                }
                case 2:
                {
                    sendWOLToMAC(selected);
                    break;
                }
            }

            return true;
        });

        popup.setOnDismissListener(pmenu -> popupMenuShowing = false);

        popup.show();
    }

}
