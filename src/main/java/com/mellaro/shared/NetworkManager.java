/*
 * Lets the user pick a Bluetooth-discovered device from a list and then joins that device's Wi-Fi
 * hotspot on a background task. showNetworks opens a DeviceListDialog, and choosing a device shows
 * a WiFiDirectDialog as progress and starts ConnectHotspotTask. The task gives QSCtl a BLEClient
 * for the chosen device and reads back its hotspot details. When Utils.supportOsVersion(40) holds,
 * it first requests the network through ConnectivityManager; in every case it then adds and
 * enables a WifiConfiguration. The dialog, task and fragment manager fields are shared with
 * onPostExecute, which clears them on the UI thread and shows an error dialog when the task
 * returns false.
 */
package com.mellaro.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.DirectBroadcastReceiver;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.WiFiDirectDialog;

import java.util.concurrent.Semaphore;

public class NetworkManager {
    /**
     * Progress dialog for the running attempt: created in onDeviceSelected, then dismissed and set
     * to null in onPostExecute, so it is non-null only between those two points.
     */
    private WiFiDirectDialog mWifiDlg = null;
    /**
     * Current task, or null once onPostExecute has run; each device selection replaces it with a
     * new task.
     */
    private ConnectHotspotTask mConnectHotspotTask = null;
    /**
     * Kept from showNetworks so onPostExecute can show the failure dialog on the same manager.
     */
    private FragmentManager mFragmentManager = null;

    /**
     * Connects to the hotspot of the device passed to execute(), whose name and hotspot password
     * QSCtl reads from it over Bluetooth. It reports true when the connection attempt went through.
     */
    private class ConnectHotspotTask extends AsyncTask<DeviceInfo, Void, Boolean> {
        /**
         * Set to true only in the network callback's onAvailable. It becomes the result only when
         * addNetwork returns -1 or an exception is thrown, because a successful addNetwork returns
         * reconnect()'s value instead. The write happens on the callback thread; the semaphore
         * release and acquire order it before the read here.
         */
        private boolean connected = false;

        @Override
        protected Boolean doInBackground(DeviceInfo... deviceInfos) {
            try {
                // Must come before getDeviceInfo: the record used below is what QSCtl returns
                // after it has a BLEClient for deviceInfos[0]. Only the first argument passed to
                // execute is used.
                QSCtl.instance().prepareBLEMessageSender(new BLEClient(deviceInfos[0], Setting.getActivity()));
                DeviceInfo device = QSCtl.instance().getDeviceInfo();
                WifiConfiguration conf = new WifiConfiguration();
                // WifiConfiguration takes ASCII SSIDs and passphrases wrapped in double quotes, so
                // the raw title and password are quoted here. The BSSID is a plain MAC address.
                conf.SSID = String.format("\"%s\"", device.title);
                conf.BSSID = device.apbssid;
                conf.status = WifiConfiguration.Status.ENABLED;
                if (!TextUtils.isEmpty(device.apPassword))
                    conf.preSharedKey = String.format("\"%s\"", device.apPassword);
                WifiManager wifiManager = (WifiManager) Setting.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // When this check is true, the hotspot is first requested through a
                // WifiNetworkSpecifier pinned to the BSSID, and the thread blocks until the
                // callback reports an outcome.
                if (Utils.supportOsVersion(40)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) Setting.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // MacAddress.fromString throws IllegalArgumentException for a malformed
                    // apbssid; the catch below then makes the task return connected, which is
                    // still false.
                    MacAddress macAddress = MacAddress.fromString(device.apbssid);
                    WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
                    wifiNetworkSpecifierBuilder.setBssid(macAddress);
                    if (!TextUtils.isEmpty(device.apPassword)) {
                        wifiNetworkSpecifierBuilder.setWpa2Passphrase(device.apPassword);
                    }
                    NetworkRequest request =
                            new NetworkRequest.Builder()
                                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                    .setNetworkSpecifier(wifiNetworkSpecifierBuilder.build())
                                    .build();
                    // Starts with zero permits, so acquire below blocks until a callback releases
                    // one. Any of onAvailable, onLost or onUnavailable unblocks the task, but only
                    // onAvailable sets connected.
                    Semaphore sem = new Semaphore(0);
                    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            connected = true;
                            // Binds the whole process to the hotspot network, so sockets opened
                            // later go over it rather than the default network.
                            connectivityManager.bindProcessToNetwork(network);
                            sem.release();
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            sem.release();
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            sem.release();
                        }
                    };
                    connectivityManager.requestNetwork(request, networkCallback);
                    sem.acquire();
                    // Pauses via Utils.sleep(3000) after the semaphore is released, before the
                    // legacy configuration steps below run.
                    Utils.sleep(3000);
                }
                // Without a password the configuration uses no key management and sets broad
                // protocol and cipher bits. With a password it uses WPA-PSK over RSN with CCMP
                // only.
                if (TextUtils.isEmpty(device.apPassword)) {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedAuthAlgorithms.clear();
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                } else {
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.preSharedKey = String.format("\"%s\"", device.apPassword);
                }
                // addNetwork returns -1 on failure. On success the task disconnects, enables only
                // this id (the true argument disables the others) and returns whether reconnect
                // was accepted.
                int id = wifiManager.addNetwork(conf);
                if (id > -1) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(id, true);
                    return wifiManager.reconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return connected;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mConnectHotspotTask = null;
            mWifiDlg.dismiss();
            mWifiDlg = null;
            if (!result) {
                MessageDialog.dialogErrorMessage(R.string.failed_to_connect_hotspot, R.string.connect_network).show(mFragmentManager, "connect_network");
            }
        }
    }

    /*
     *  List network
     */
    public void showNetworks(FragmentManager fragmentManager) {
        // Calls DirectBroadcastReceiver's CheckPermissions before anything is shown. The list is
        // shown on Setting.getActivity(), while the progress and error dialogs use the given
        // fragment manager.
        DirectBroadcastReceiver.DefaultBroadcastReceiver().CheckPermissions();
        mFragmentManager = fragmentManager;
        DeviceListDialog fragment = new DeviceListDialog();
        // bleOnly is set before the dialog is shown; the task later builds a BLEClient from
        // whichever device is picked.
        fragment.bleOnly = true;
        fragment.setSelectDeviceListener(new DeviceListDialog.OnDeviceListDialogSelectDeviceListener() {
            @Override
            public void onDeviceSelected(DeviceInfo device) {
                // Each selection creates its own progress dialog and task and overwrites both
                // fields.
                mWifiDlg = new WiFiDirectDialog();
                mWifiDlg.show(fragmentManager, "Connect Hotspot");
                mConnectHotspotTask = new ConnectHotspotTask();
                mConnectHotspotTask.execute(device);
            }
        });
        fragment.show(Setting.getActivity(), false);
    }
}
