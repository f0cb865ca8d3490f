/*
 * Shows a device's settings and lets the user edit and save them: name, passcode, hotspot
 * password, country and channel, wake-on-LAN MAC and port, and an auto-disable-hotspot switch. On
 * the first resume a background task fetches a DeviceInfo through QSCtl and copies it into two
 * objects: mDeviceInfo, which is edited, and originDeviceInfo, which is kept as the baseline. A
 * runnable posted to the UI thread then fills the views from mDeviceInfo. Country and channel
 * choices are written straight into mDeviceInfo. Saving validates in Save and then doSave, copies
 * the fields into mDeviceInfo, and sends it on a worker thread, with result dialogs posted back to
 * the UI thread.
 */
package com.mellaro.shared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.ui.AnimFragment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceSettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceSettingFragment extends AnimFragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys under which newInstance stores its two strings for onCreate to read back.
     */
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    /**
     * View references are bound only once, in onCreateView while rootView is still null, because
     * later calls return the same cached view tree.
     */
    private EditText text_name;
    private LinearLayout ll_back;
    private View rootView;
    private SwipeRefreshLayout refreshCtrl;
    private Button button_save;
    private EditText text_device_passcode;
    private EditText text_network_password;
    private EditText text_wol_mac;
    private EditText text_wol_port;
    private ImageView iv_device_passcode;
    private ImageView iv_network_password;
    private ImageView iv_country;
    private ImageView iv_channel;
    private TextView text_country;
    private TextView text_channel;
    private LinearLayout ll_wol;
    private LinearLayout ll_auto_disable_hotspot;
    private SwitchMaterial sw_auto_disable_hotspot;

    public DeviceSettingFragment() {
        // Required empty public constructor

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DeviceSetting.
     */
    // TODO: Rename and change types and number of parameters
    public static DeviceSettingFragment newInstance(String param1, String param2) {
        DeviceSettingFragment fragment = new DeviceSettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor rather than
        // newInstance, and then both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Makes onResume start a load only the first time, so a later resume, such as coming back from
     * a pushed fragment, keeps the user's edits in mDeviceInfo instead of reloading over them.
     */
    private boolean inited = false;

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (!inited)
        {
            inited = true;
            // A programmatic load does not show the swipe spinner, so it is switched on here;
            // onPostExecute and mRunnable switch it off.
            refreshCtrl.setRefreshing(true);
            loadData();
        }
    }

    /**
     * Non-null only while a load is in flight; onPostExecute sets it back to null.
     */
    private LoadDeviceInfoTask loadTask = null;

    private void loadData() {
        // A swipe that arrives while a task is still running starts no second task, and its
        // spinner stays on until that task finishes.
        if (loadTask == null) {
            loadTask = new LoadDeviceInfoTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The normal variation adds no variation bits, so clearing the password bit this way is what
     * the eye-toggle bit test below relies on.
     */
    private void setEditTextSecured(EditText editText, boolean secured) {
        if (secured) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_device_setting, container, false);
            ll_wol = rootView.findViewById(R.id.ll_wol);
            ll_auto_disable_hotspot = rootView.findViewById(R.id.ll_auto_disable_hotspot);
            sw_auto_disable_hotspot = rootView.findViewById(R.id.sw_auto_disable_hotspot);
            ll_back = rootView.findViewById(R.id.ll_back);
            ll_back.setOnClickListener(v -> {
                getFragmentManager().popBackStack();
            });
            refreshCtrl = rootView.findViewById(R.id.refresh_ctrl);
            button_save = rootView.findViewById(R.id.button_save);
            button_save.setOnClickListener(v -> {
                Save();
            });
            text_name = rootView.findViewById(R.id.text_name);
            text_device_passcode = rootView.findViewById(R.id.text_device_passcode);
            text_network_password = rootView.findViewById(R.id.text_network_password);
            text_country = rootView.findViewById(R.id.text_country);
            text_channel = rootView.findViewById(R.id.text_channel);
            text_wol_mac = rootView.findViewById(R.id.text_wol_mac);
            text_wol_port = rootView.findViewById(R.id.text_wol_port);

            setEditTextSecured(text_device_passcode, true);
            setEditTextSecured(text_network_password, true);
            // A view holds only one click listener, so this listener and the channel one below are
            // replaced when showCountryList and showChannelList are bound to the same ids further
            // down.
            rootView.findViewById(R.id.iv_country).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCountry();
                }
            });

            rootView.findViewById(R.id.iv_channel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeChannel();
                }
            });
            iv_device_passcode = rootView.findViewById(R.id.iv_accessary_password);
            iv_device_passcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tests the password variation bit to get the current state and flips it; the
                    // open-eye icon is shown while the text is revealed.
                    boolean secure = (text_device_passcode.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    setEditTextSecured(text_device_passcode, !secure);
                    if (secure) {
                        iv_device_passcode.setImageResource(R.drawable.list_item_accessary_eye_on);
                    } else {
                        iv_device_passcode.setImageResource(R.drawable.list_item_accessary_eye_off);
                    }
                }
            });
            iv_network_password = rootView.findViewById(R.id.iv_accessary_network_password);
            iv_network_password.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean secure = (text_network_password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    setEditTextSecured(text_network_password, !secure);
                    if (secure) {
                        iv_network_password.setImageResource(R.drawable.list_item_accessary_eye_on);
                    } else {
                        iv_network_password.setImageResource(R.drawable.list_item_accessary_eye_off);
                    }
                }
            });
            iv_country = rootView.findViewById(R.id.iv_country);
            iv_country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCountryList();
                }
            });
            iv_channel = rootView.findViewById(R.id.iv_channel);
            iv_channel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChannelList();
                }
            });

            // Pull-to-refresh reloads from the device, and mDeviceInfo is overwritten with the
            // fetched values, which discards unsaved country or channel picks.
            refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });
        }
        return rootView;
    }
    private void showChannelList()
    {
        // With no loaded device info there is no country to take channels from, so no menu is
        // shown.
        if (mDeviceInfo == null || !mDeviceInfo.isValid()) {
            return;
        }


        int[] channels = WiFiBandUtils.getChannels(mDeviceInfo.countryCode);
        if (channels == null || channels.length == 0) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getContext(), iv_channel);

        // The item id is the index and the order is the channel number, so the menu is sorted by
        // channel; for channels {1, 6, 11} the titles are "1", "6" and "11", and each title is
        // parsed back on a click.
        for (int i = 0; i < channels.length; i++) {
            popupMenu.getMenu().add(0, i, channels[i], String.format("%d", channels[i]));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    // If the title fails to parse, the channel keeps its old value and the text
                    // below simply shows it again.
                    mDeviceInfo.channel = Integer.parseInt(item.getTitle().toString());
                } catch (Exception e) {

                }
                text_channel.setText(String.format("%d", mDeviceInfo.channel));
                return true;
            }
        });
        popupMenu.show();
    }

    private void showCountryList()
    {
        PopupMenu popupMenu = new PopupMenu(getContext(), iv_country);
        for (int i = 0; i < this.regions.size(); i++) {
            // The item id i is the index into regions, and the click handler uses it to map back
            // to the region code.
            popupMenu.getMenu().add(0, i, i, WiFiBandUtils.getRegionName(this.regions.get(i)));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                mDeviceInfo.countryCode = regions.get(item.getItemId());
                int[] channels = WiFiBandUtils.getChannels(mDeviceInfo.countryCode);
                text_country.setText(WiFiBandUtils.getRegionName(mDeviceInfo.countryCode));

                // A new country resets the channel to the first channel of that region, so the
                // stored channel stays inside the new region's list.
                if (channels.length > 0) {
                    mDeviceInfo.channel = channels[0];
                    text_channel.setText(String.format("%d", mDeviceInfo.channel));
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * mDeviceInfo holds the edits and originDeviceInfo holds the last fetched state that the save
     * compares against. Both are refilled with clone rather than reassigned, so the object handed
     * to ChannelFragment or CountryFragment stays the one this screen reads.
     */
    private DeviceInfo mDeviceInfo = new DeviceInfo();
    private DeviceInfo originDeviceInfo = new DeviceInfo();
    private void updateDeviceInfo()
    {
        // onPostExecute already runs on the UI thread; posting defers the view update to the next
        // turn of the main looper.
        rootView.post(mRunnable);
    }
    /**
     * The region list is fetched once, when the fragment is constructed, and indexed by the
     * country popup.
     */
    private List<String> regions = WiFiBandUtils.getRegions();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCtrl.setRefreshing(false);
            if (mDeviceInfo != null) {
                text_name.setText(mDeviceInfo.title);
                text_device_passcode.setText(mDeviceInfo.passcode);
                text_channel.setText(String.format("%d", mDeviceInfo.channel));
                text_network_password.setText(mDeviceInfo.apPassword);

                // Both fields are cleared first so that values from an earlier load do not remain
                // when the new data leaves them unset; a port of 0 shows as empty.
                text_wol_port.setText("");
                text_wol_mac.setText("");
                if (mDeviceInfo.wol_port > 0) {
                    text_wol_port.setText(String.format("%d", mDeviceInfo.wol_port));
                }
                if (!TextUtils.isEmpty(mDeviceInfo.wol_mac)) {
                    text_wol_mac.setText(mDeviceInfo.wol_mac);
                }
                // An unknown country code is replaced in mDeviceInfo by the default region. The
                // saved country then differs from originDeviceInfo, and saving shows the reboot
                // warning even if nothing else was edited.
                String region = WiFiBandUtils.getRegionName(mDeviceInfo.countryCode);
                if (TextUtils.isEmpty(region)) {
                    mDeviceInfo.countryCode = WiFiBandUtils.getDefaultRegion();
                    region = WiFiBandUtils.getRegionName(mDeviceInfo.countryCode);
                }
                text_country.setText(region);
                // The wake-on-LAN section is shown only for major version 3 or higher; for
                // example, 3.x shows it and 2.x hides it.
                if (mDeviceInfo.version != null && mDeviceInfo.version.major > 2) {
                    ll_wol.setVisibility(View.VISIBLE);
                } else {
                    ll_wol.setVisibility(View.GONE);
                }
                // The build number is compared as a long against the fixed threshold; older builds
                // hide the auto-disable-hotspot row, but the switch is still set from the info.
                if (mDeviceInfo.build >= 240920213229L) {
                    ll_auto_disable_hotspot.setVisibility(View.VISIBLE);
                } else {
                    ll_auto_disable_hotspot.setVisibility(View.GONE);
                }
                sw_auto_disable_hotspot.setChecked(mDeviceInfo.auto_disable_hotspot);
            } else {
                ll_wol.setVisibility(View.GONE);
            }
        }
    };

    private class LoadDeviceInfoTask extends AsyncTask<Void, Void, DeviceInfo>
    {
        @Override
        protected DeviceInfo doInBackground(Void... voids) {
            // Runs on the thread-pool executor; a null result is handled in onPostExecute.
            return QSCtl.instance().getDeviceInfo();
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {
            super.onPostExecute(deviceInfo);
            refreshCtrl.setRefreshing(false);
            // The baseline is marked invalid before the copy. If the fetch returns null, it stays
            // invalid and mDeviceInfo keeps its earlier contents, which the views then show again.
            originDeviceInfo.setInvalid();
            if (deviceInfo != null) {
                mDeviceInfo.clone(deviceInfo);
                originDeviceInfo.clone(deviceInfo);
            }
            // Cleared before the view update so that the next swipe can start a new task.
            loadTask = null;
            updateDeviceInfo();
        }
    }

    private void changeChannel() {
        ChannelFragment fragment = new ChannelFragment();
        // The child shares this screen's mDeviceInfo object, so its choice shows up here after the
        // back stack pops; replace plus addToBackStack lets back return to this fragment.
        fragment.mDeviceInfo = this.mDeviceInfo;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit, R.anim.view_pop_enter, R.anim.view_pop_exit);
        transaction.replace(R.id.child_view, fragment);
        transaction.addToBackStack("ChannelFragment");
        transaction.commit();
    }
    private void changeCountry() {
        CountryFragment fragment = new CountryFragment();
        fragment.mDeviceInfo = this.mDeviceInfo;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit, R.anim.view_pop_enter, R.anim.view_pop_exit);
        transaction.replace(R.id.child_view, fragment);
        transaction.addToBackStack("CountryFragment");
        transaction.commit();
    }

    /**
     * Second validation stage, run after Save: it adds the upper limits of 32 for the passcode and
     * hotspot password and checks the MAC and port. An empty passcode or password skips its length
     * checks.
     */
    private void doSave()
    {
        String name = text_name.getText().toString();
        String passcode = text_device_passcode.getText().toString();
        String networkPassword = text_network_password.getText().toString();
        String mac = text_wol_mac.getText().toString().trim();
        String strPort = text_wol_port.getText().toString().trim();
        // Channel and country are read from mDeviceInfo, not from the text views, because the
        // popups and child fragments write them there.
        int channel = mDeviceInfo.channel;
        String countryCode = mDeviceInfo.countryCode;
        if (passcode.length() != 0) {
            if (passcode.length() < 4 || passcode.length() > 32) {
                Toast.makeText(getContext(), R.string.invalid_passcode, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (networkPassword.length() != 0) {
            if (networkPassword.length() < 8 || networkPassword.length() > 32) {
                Toast.makeText(getContext(), R.string.invalid_network_password, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!TextUtils.isEmpty(mac) && !Utils.isValidMACAddress(mac))
        {
            Toast.makeText(getContext(), R.string.invalid_mac_address, Toast.LENGTH_LONG).show();
            return;
        }
        // Port stays 0 when the field is empty. Parsing as a long lets a very large number reach
        // the range check, so "8080" is accepted, "70000" is rejected and non-digits fall into the
        // catch.
        int port = 0;
        if (!TextUtils.isEmpty(strPort)) {
            try {
                long value = Long.parseLong(strPort);
                if (value >= 1 && value <= 65535) {
                    port = (int) value;
                } else {
                    Toast.makeText(getContext(), R.string.invalid_port_number, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.invalid_port_number, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The button stays disabled until the worker posts its result back, which blocks a second
        // save while one is running.
        button_save.setEnabled(false);
        mDeviceInfo.title = name;
        mDeviceInfo.passcode = passcode;
        mDeviceInfo.channel = channel;
        mDeviceInfo.apPassword = networkPassword;
        mDeviceInfo.countryCode = countryCode;
        // Dash separators become colons, so the MAC is sent with one separator style whichever one
        // was typed.
        mDeviceInfo.wol_mac = mac.replace('-', ':');
        mDeviceInfo.wol_port = port;
        mDeviceInfo.auto_disable_hotspot = sw_auto_disable_hotspot.isChecked();

        // The passcode is stored locally only when it is non-empty, and this happens before the
        // device has accepted the save.
        if (mDeviceInfo.passcode.length() > 0) {
            Setting.saveCredential(mDeviceInfo.id, mDeviceInfo.passcode);
        }

        // Each save uses its own single-thread executor. An exception from saveDeviceInfo leaves
        // saved as false and is reported as a failure.
        Executors.newSingleThreadExecutor().execute(() -> {
            boolean saved = false;
            try {
                saved = QSCtl.instance().saveDeviceInfo(mDeviceInfo);
            } catch (Exception e) {
            }
            final boolean failed = !saved;
            rootView.post(() -> {
                button_save.setEnabled(true);
                // A save the device did not take is reported as such, not as saved.
                if (failed) {
                    MessageDialog.dialogWarnMessage(R.string.failed_to_save_device_settings, R.string.error).show(getChildFragmentManager(), "com.mellaro.warning");
                    return;
                }
                // Only a change of name, hotspot password or country, compared with the loaded
                // baseline, brings up the reboot warning, whose confirm leaves the screen. Changes
                // to passcode, channel, WOL or the switch only get the info dialog.
                if (!TextUtils.equals(mDeviceInfo.title, originDeviceInfo.title) ||
                        !TextUtils.equals(mDeviceInfo.apPassword, originDeviceInfo.apPassword) ||
                        !TextUtils.equals(mDeviceInfo.countryCode, originDeviceInfo.countryCode)) {
                    MessageDialog dlg = MessageDialog.dialogWarnMessage(R.string.device_settings_are_saved_and_reboot, R.string.warning);
                    dlg.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onCancel(MessageDialog dialog) {

                        }

                        @Override
                        public void onConfirm(MessageDialog dialog, Object result) {
                            getFragmentManager().popBackStack();
                        }
                    });
                    dlg.show(getChildFragmentManager(), "com.mellaro.warning");
                } else {
                    MessageDialog.dialogInfoMessage(R.string.device_settings_are_saved, R.string.information).show(getChildFragmentManager(), "com.mellaro.information");
                }
            });
        });
    }

    /**
     * First validation stage. The name is measured in UTF-8 bytes and must be from 1 to 32 bytes,
     * so eleven three-byte characters (33 bytes) are rejected even though they are only eleven
     * characters. Then come the minimum lengths of 4 and 8, and doSave runs only if every check
     * passes.
     */
    private void Save() {
        String name = text_name.getText().toString();
        String passcode = text_device_passcode.getText().toString();
        String networkPassword = text_network_password.getText().toString();
        int channel = mDeviceInfo.channel;
        String countryCode = mDeviceInfo.countryCode;
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        // One warning dialog serves both failures, and its default "too long" message is swapped
        // for the "empty" message when the name has zero bytes.
        if (bytes.length == 0 || bytes.length > 32) {
            MessageDialog dlg = MessageDialog.dialogWarnMessage(R.string.device_name_is_too_long, R.string.warning);
            if (bytes.length == 0) {
                dlg.setMessage(R.string.device_name_is_empty);
            }
            dlg.show(getChildFragmentManager(), "error.message");
            return;
        }

        if (passcode.length() != 0) {
            if (passcode.length() < 4) {
                MessageDialog.dialogErrorMessage(R.string.passcode_length_is_invalid, R.string.error).show(getFragmentManager(), "com.mellaro.error");
                return;
            }
        }
        if (networkPassword.length() != 0) {
            if (networkPassword.length() < 8) {
                MessageDialog.dialogErrorMessage(R.string.hotspot_password_length_is_invalid, R.string.error).show(getFragmentManager(), "com.mellaro.error");
                return;
            }
        }

        doSave();
    }
}
