/*
 * Lists the Wi-Fi access points reported by the QSCtl singleton, with one extra "other" row at the
 * end, and lets the user connect to an access point or forget the connected one. Each device call
 * runs on an AsyncTask on the thread pool. Its result is applied on the main thread, where the aps
 * list is replaced and the adapter is told to redraw. Pull-to-refresh starts ScanNetworkTask,
 * which requests a scan, waits five seconds and then starts a normal load. Every task is held in a
 * field that is null while idle and reset in onPostExecute, so a request made while the same task
 * runs is dropped. A finished connect or forget clears the default device info and shows a message
 * whose confirm button pops this fragment off the back stack.
 */
package com.mellaro.shared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dialog.APBridgingDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.stream.OnDeviceDiscoveredListener;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.ui.AnimFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InternetFragment extends AnimFragment
        implements OnDeviceDiscoveredListener {

    /**
     * Filled from QSCtl on the background thread by LoadSSIDTask and handed to every
     * APBridgingDialog this fragment opens.
     */
    private DeviceInfo mDeviceInfo = new DeviceInfo();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Backing list of the adapter; it is only changed in LoadSSIDTask.onPostExecute on the main
     * thread.
     */
    private List<AccessPoint> aps = new ArrayList<>();
    private String mParam1;
    private String mParam2;
    private LinearLayout ll_back;
    private ListView listView;
    private View rootView;
    /**
     * Makes the first onResume start a load; later resumes leave the list as it is.
     */
    private boolean inited = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null while the load runs; loadData uses it to avoid starting a second load.
     */
    private LoadSSIDTask loadTask = null;
    private ConnectAccessPointTask connectAccessPointTask = null;
    private ForgetAccessPointTask forgetAccessPointTask = null;
    private ScanNetworkTask scanNetworkTask;
    private APAdapter adapter;

    public InternetFragment() {
    }

    public static InternetFragment newInstance(String param1, String param2) {
        InternetFragment fragment = new InternetFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and cached, so listeners and the adapter are set up only on the
        // first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);
            ll_back = rootView.findViewById(R.id.ll_back);
            ll_back.setOnClickListener(view -> goback());

            refreshLayout = rootView.findViewById(R.id.refresh_ctrl);
            refreshLayout.setOnRefreshListener(() -> {
                // A pull while a scan is still pending starts nothing new.
                if (scanNetworkTask == null) {
                    scanNetworkTask = new ScanNetworkTask();
                    scanNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            TextView textView = rootView.findViewById(R.id.text_title);
            textView.setText("WLAN");
            View button = rootView.findViewById(R.id.button_save);
            // The shared list layout has a save button, which this screen hides because every
            // action takes effect at once.
            button.setVisibility(View.INVISIBLE);

            listView = rootView.findViewById(R.id.list_ap);
            adapter = new APAdapter();

            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setAdapter(adapter);
            listView.setBackgroundResource(R.drawable.list_view_background);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onSelectItemAt(position);
                }
            });
        }

        return rootView;
    }

    /**
     * Pops this fragment's back stack entry; any exception is ignored, so the tap then does
     * nothing.
     */
    private void goback() {
        try {
            getFragmentManager().popBackStack();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on resume and removed on pause, so the listener is only held while the
        // fragment is visible.
        StreamClient.instance().addOnDeviceDiscoveredListener(this);

        if (!inited) {
            inited = true;
            // Shows the spinner before the first load; LoadSSIDTask.onPostExecute hides it.
            refreshLayout.setRefreshing(true);
            loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StreamClient.instance().removeOnDeviceDiscoveredListener(this);
    }

    private void loadData() {
        if (loadTask == null) {
            loadTask = new LoadSSIDTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void buildFakeData() {
        AccessPoint ap = new AccessPoint();
        ap.signal = 94;
        ap.connected = true;
        ap.ssid = "Jordan's Aurga";
        ap.secured = true;
        aps.add(ap);

        ap = new AccessPoint();
        ap.signal = 32;
        ap.ssid = "Home";
        aps.add(ap);

        ap = new AccessPoint();
        ap.signal = 56;
        ap.ssid = "Office";
        aps.add(ap);

        ap = new AccessPoint();
        ap.signal = 56;
        ap.ssid = "O123";
        ap.secured = true;
        aps.add(ap);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceDiscovered(DeviceInfo info) {

    }

    @Override
    public void onDeviceDiscoveryStarted() {

    }

    @Override
    public void onDeviceDiscoveryStopped() {

    }

    /**
     * Builds the rows from aps by position; getItem and getItemId return placeholders and clicks
     * are resolved by position in onSelectItemAt.
     */
    private class APAdapter extends BaseAdapter {

        // One extra row for "other" network
        @Override
        public int getCount() {
            // With three access points there are four rows: positions 0 to 2 are access points and
            // position 3 is "other".
            return aps.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, so the minimum height is set in code rather than
                // relying on the layout's root params.
                convertView = getLayoutInflater().inflate(R.layout.list_item_accesspoint, null);
                convertView.setMinimumHeight((int) getResources().getDimension(R.dimen.list_item_ap_height));
            }

            // Recycled rows keep the state of an earlier position, so each branch below sets
            // visibility and images explicitly.
            ImageView iv_checked = convertView.findViewById(R.id.iv_checked);
            TextView text_name = convertView.findViewById(R.id.text_name);
            TextView text_subtitle = convertView.findViewById(R.id.text_subtitle);
            ImageView iv_signal = convertView.findViewById(R.id.iv_signal);
            ImageView iv_secure = convertView.findViewById(R.id.iv_secure);
            ImageView iv_info = convertView.findViewById(R.id.iv_info);
            AccessPoint ap = null;

            if (position < aps.size()) {
                ap = aps.get(position);
                text_subtitle.setVisibility(View.VISIBLE);
            } else {
                // The "other" row uses a blank AccessPoint with only its SSID set, so the shared
                // code below can draw it.
                ap = new AccessPoint();
                ap.ssid = UiUtils.getString(R.string.other);
                text_subtitle.setVisibility(View.GONE);
            }

            text_name.setText(ap.ssid);

            // Channel numbers above 20 are labelled 5G: channel 36 shows "5G" and channel 6 shows
            // "2.4G".
            if (ap.channel > 20) {
                text_subtitle.setText("5G");
            } else {
                text_subtitle.setText("2.4G");
            }

            iv_signal.setVisibility(View.VISIBLE);
            iv_info.setVisibility(View.VISIBLE);

            if (ap.connected) {
                iv_checked.setVisibility(View.VISIBLE);
            } else {
                iv_checked.setVisibility(View.INVISIBLE);
            }

            if (ap.secured) {
                iv_secure.setVisibility(View.VISIBLE);
            } else {
                iv_secure.setVisibility(View.INVISIBLE);
            }

            // Signal buckets: 94 gets four bars, 75 three, 56 two, and anything at or below 35 one
            // bar.
            if (ap.signal > 90) {
                iv_signal.setImageResource(R.drawable.wifi_signal_4);
            } else if (ap.signal > 60) {
                iv_signal.setImageResource(R.drawable.wifi_signal_3);
            } else if (ap.signal > 35) {
                iv_signal.setImageResource(R.drawable.wifi_signal_2);
            } else if (ap.signal > 10) {
                iv_signal.setImageResource(R.drawable.wifi_signal_1);
            } else {
                iv_signal.setImageResource(R.drawable.wifi_signal_1);
            }

            // Done after the shared code has made both icons visible, so the "other" row ends with
            // them hidden.
            if (position >= aps.size()) {
                iv_signal.setVisibility(View.INVISIBLE);
                iv_info.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Asks for confirmation before forgetting ap; the access point is stored in objectInfo and
     * returned as object in onConfirm.
     */
    private void removeAccessPoint(AccessPoint ap) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = UiUtils.getString(R.string.forget_network);
        dialog.message = String.format(UiUtils.getString(R.string.forget_network_message), ap.ssid);
        dialog.objectInfo = ap;
        dialog.confirmButtonText = UiUtils.getString(R.string.dialog_button_forget);
        dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object object) {
                AccessPoint ap = (AccessPoint)object;

                // The spinner is hidden again in ForgetAccessPointTask.onPostExecute.
                refreshLayout.setRefreshing(true);
                if (forgetAccessPointTask == null) {
                    forgetAccessPointTask = new ForgetAccessPointTask();
                    forgetAccessPointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ap);
                }
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });

        dialog.show(getFragmentManager(), "com.mellaro.forgetnetwork");
    }

    /**
     * Clears the default device info on QSCtl, then shows an information dialog whose confirm pops
     * this fragment.
     */
    private void showMessageAndGoBack() {
        QSCtl.instance().setDefaultDeviceInfo(null);
        try {

            MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.reconnect_to_aurga_viewer, R.string.information);
            dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object object) {
                    goback();
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });

            FragmentManager fragmentManager = getFragmentManager();
            // getFragmentManager() returns null once the fragment is detached, which can happen
            // while a task was running; the dialog is then skipped.
            if (fragmentManager != null) {
                dialog.show(fragmentManager, "com.mellaro.reconnect");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A tap on the connected access point asks to forget it. Any other access point, or the
     * "other" row, opens APBridgingDialog, with ap left null for "other" so that the dialog shows
     * the generic title.
     */
    private void onSelectItemAt(int position) {
        try {
            AccessPoint ap = null;
            if (position < aps.size()) {
                ap = aps.get(position);

                if (ap.connected) {
                    removeAccessPoint(ap);
                    return;
                }
            }

            APBridgingDialog dialog = new APBridgingDialog();
            dialog.deviceInfo = mDeviceInfo;
            if (ap == null) {
                dialog.title = UiUtils.getString(R.string.connect_network);
            } else {
                dialog.title = String.format(UiUtils.getString(R.string.connect_ssid), ap.ssid);
            }
            dialog.accessPoint = ap;
            dialog.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object object) {
                    // The dialog returns an AccessPoint, which the connect task sends to the
                    // device.
                    AccessPoint ap = (AccessPoint)object;

                    if (connectAccessPointTask == null) {
                        connectAccessPointTask = new ConnectAccessPointTask();
                        connectAccessPointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ap);
                    }
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });

            // Exceptions from building or showing the dialog are printed and the tap is otherwise
            // ignored.
            dialog.show(getFragmentManager(), "com.mellaro.apbrigde");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LoadSSIDTask extends AsyncTask<Void, Void, List<AccessPoint>> {

        @Override
        protected List<AccessPoint> doInBackground(Void... params) {
            // With no device info the task returns null, and onPostExecute then leaves only the
            // "other" row.
            DeviceInfo deviceInfo = QSCtl.instance().getDeviceInfo();

            if (deviceInfo != null) {
                mDeviceInfo.clone(deviceInfo);
            } else {
                return null;
            }

            List<AccessPoint> aps = QSCtl.instance().getAPList();
            if (aps == null) {
                return aps;
            }

            // Entries with an empty SSID are dropped before marking and sorting.
            aps.removeIf(ap -> TextUtils.isEmpty(ap.ssid));

            // Mark the access point the device is currently connected to
            for (AccessPoint ap : aps) {
                // Matched by BSSID; a device with no BSSID is connected to none of them.
                if (!TextUtils.isEmpty(deviceInfo.bssid) && TextUtils.equals(deviceInfo.bssid, ap.bssid)) {
                    ap.connected = true;
                }
            }
            // Sorts with AccessPoint's own Comparable order.
            Collections.sort(aps);

            return aps;
        }

        @Override
        protected void onPostExecute(List<AccessPoint> accessPoints) {
            super.onPostExecute(accessPoints);
            // Cleared first so that a later loadData can start a new load.
            loadTask = null;
            refreshLayout.setRefreshing(false);
            // Clear and addAll replace the whole list; a null result leaves it empty.
            aps.clear();
            if (accessPoints != null) {
                aps.addAll(accessPoints);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private class ScanNetworkTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            QSCtl.instance().scanNetwork();
            // The reload that follows runs five seconds (5000 ms) after the scan request.
            Utils.sleep(5000);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean visible) {
            super.onPostExecute(visible);
            // Cleared before loadData so that the next pull can start another scan.
            scanNetworkTask = null;
            loadData();
        }
    }

    private class ConnectAccessPointTask extends AsyncTask<AccessPoint, Void, Boolean> {

        @Override
        protected Boolean doInBackground(AccessPoint... params) {
            AccessPoint ap = params[0];
            // The result is passed to onPostExecute as visible.
            return QSCtl.instance().connectAccessPoint(ap);
        }

        @Override
        protected void onPostExecute(Boolean visible) {
            super.onPostExecute(visible);
            connectAccessPointTask = null;

            // The message and the return to the previous screen happen whatever the connect
            // returned.
            showMessageAndGoBack();
        }
    }

    private class ForgetAccessPointTask extends AsyncTask<AccessPoint, Void, Boolean> {

        @Override
        protected Boolean doInBackground(AccessPoint... params) {
            AccessPoint ap = params[0];
            return QSCtl.instance().removeAccessPoint(ap);
        }

        @Override
        protected void onPostExecute(Boolean visible) {
            super.onPostExecute(visible);
            forgetAccessPointTask = null;
            refreshLayout.setRefreshing(false);
            // The default device info is cleared here, and showMessageAndGoBack clears it as well.
            QSCtl.instance().setDefaultDeviceInfo(null);
            showMessageAndGoBack();
        }
    }
}
