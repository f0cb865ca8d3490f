/*
 * Watches USB attach, detach and permission broadcasts for devices with vendor id 0x5153 and
 * handles two product ids. 0x168 is opened briefly, sent one control transfer on interface 2 and
 * closed again. 0x169 is opened on interface 0, gets a control transfer and a 6-byte bulk write,
 * and keeps a background reader blocked on its IN endpoint. The instance built by the first call
 * to instance() registers the receiver on the activity from Setting and then scans devices already
 * plugged in. Each path starts with requestPermission, and a device is opened only when the
 * permission broadcast reports a grant; onOpen, the reader thread and onClose share mConnection
 * and epIn.
 */
package com.mellaro.shared.stream;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.Setting;

import java.util.HashMap;

public class WiredStreamClient {

    private final String TAG = "USB";
    /**
     * Action of the permission reply; the same string builds both mPermissionIntent and its
     * filter, so the answer comes back to this receiver.
     */
    private final String ACTION_USB_PERMISSION = "com.mellaro.USB_PERMISSION";
    private static WiredStreamClient mClient = null;
    private PendingIntent mPermissionIntent;
    private UsbDevice mDevice = null;
    private UsbDeviceConnection mConnection = null;
    /**
     * Only onReceive takes this lock, so the handling of one broadcast finishes before the next
     * begins.
     */
    private Object mLock = new Object();
    private UsbManager mUsbManager;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, action);
            // A broadcast with no device extra is dropped before any branch runs.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if(device == null){
                return;
            }
            int vid = device.getVendorId();
            int pid = device.getProductId();

            synchronized (mLock) {
                if (TextUtils.equals(action, ACTION_USB_PERMISSION)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Once permission is granted, the product id picks the work: 0x168 goes to
                        // onSwitch and 0x169 to onOpen, while other ids of this vendor are
                        // ignored.
                        if(vid==0x5153){
                            if(pid==0x168){
                                onSwitch(device);
                            }
                            if(pid==0x169){
                                onOpen(device);
                            }
                        }
                    }
                    else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
                // On attach, both product ids only ask for permission; the real work waits for the
                // grant to arrive through the branch above.
                if (TextUtils.equals(action, UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    if(vid==0x5153) {
                        if(pid == 0x168){
                            mUsbManager.requestPermission(device, mPermissionIntent);
                        }
                        if(pid == 0x169){
                            mUsbManager.requestPermission(device, mPermissionIntent);
                        }
                    }
                }
                // Only 0x169 keeps a connection open, so only its removal calls onClose.
                if (TextUtils.equals(action, UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    if(vid==0x5153) {
                        if(pid==0x169){
                            onClose();
                        }
                    }
                }
            }
        }
    };

    /**
     * The first call creates the instance, which registers the receivers and scans attached
     * devices; later calls return that same object.
     */
    public static WiredStreamClient instance() {
        if(mClient == null) {
            mClient = new WiredStreamClient();
        }
        return mClient;
    }

    private WiredStreamClient() {
        // In a freshly built instance mUsbManager is always null, so this block runs once per
        // instance.
        if(mUsbManager == null) {
            FragmentActivity activity = Setting.getActivity();
            IntentFilter filterAttached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            activity.registerReceiver(mBroadcastReceiver, filterAttached);

            IntentFilter filterDetached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            activity.registerReceiver(mBroadcastReceiver, filterDetached);

            // The permission answer is this app's own broadcast, so the receiver is not exported;
            // from Android 13 on the platform asks for that to be said.
            IntentFilter filterPermission = new IntentFilter(ACTION_USB_PERMISSION);
            if (Utils.supportOsVersion(Build.VERSION_CODES.TIRAMISU))
                activity.registerReceiver(mBroadcastReceiver, filterPermission, Context.RECEIVER_NOT_EXPORTED);
            else
                activity.registerReceiver(mBroadcastReceiver, filterPermission);

            // The system adds the device and the grant to this intent, so it must be mutable,
            // and a mutable one must name its package.
            mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName()), PendingIntent.FLAG_MUTABLE);

            mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        }

        // The scan uses mUsbManager and mPermissionIntent, so it must run after both are set.
        checkUSBDevices();
    }

    private void onClose() {
        if(mDevice != null) {
            mDevice = null;
        }
        // Closing the connection also ends the reader, whose transfer then fails.
        if(mConnection != null) {
            mConnection.close();
        }
    }

    /**
     * Claims interface 0 with force set and sorts its endpoints by direction. epIn is a field
     * because reader reads it.
     */
    private void onOpen(UsbDevice device){
        UsbDeviceConnection conn = mUsbManager.openDevice(device);
        UsbInterface usbInter = device.getInterface(0);
        conn.claimInterface(usbInter,true);
        UsbEndpoint epOut=null;

        int epCount = usbInter.getEndpointCount();
        for(int i=0;i< epCount;i++){
            UsbEndpoint endp = usbInter.getEndpoint(i);
            // USB_DIR_IN is bit 7 of the endpoint address; if the interface has more than one
            // endpoint in a direction, the last one found is kept.
            if((endp.getAddress()&0x80) == UsbConstants.USB_DIR_IN){
                epIn = endp;
            }else{
                epOut = endp;
            }
        }
        byte[] bt = new byte[512];
        bt[0] = 1;bt[1] = 1;
        // A control transfer with no data stage (null buffer, length 0) and a 1000 ms timeout,
        // followed by a 200 ms pause.
        conn.controlTransfer(0x40, 0x51, 0x04, 0x53, null, 0, 1000);

        Utils.sleep(200);
        // mConnection must be set before the thread starts, because reader initialises its request
        // from mConnection and epIn straight away.
        mConnection = conn;
        new Thread(reader).start();
        // Only the first 6 bytes of bt are written: the first two are 1 and the rest are 0.
        conn.bulkTransfer(epOut, bt, 6, 1000);
    }

    /**
     * Keeps no connection: it sends one 256-byte control transfer on interface 2, whose first two
     * bytes are 12 and 0x80, then waits 1000 ms before releasing the interface and closing.
     */
    private void onSwitch(UsbDevice device) {
        UsbDeviceConnection conn = mUsbManager.openDevice(device);
        UsbInterface usbInter = device.getInterface(2);
        byte[] bt = new byte[256];
        conn.claimInterface(usbInter,true);

        bt[0] = 12;
        bt[1] = (byte) 0x80;

        conn.controlTransfer(0x21, 9, 0x30c, 0x02, bt, 256, 2000);
        Utils.sleep(1000);
        conn.releaseInterface(usbInter);
        conn.close();
    }

    private void checkUSBDevices() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for(UsbDevice device : deviceList.values()){
            int vid = device.getVendorId();
            int pid = device.getProductId();

            if(vid != 0x5153) {
                continue;
            }

            if(pid == 0x168) {
                mUsbManager.requestPermission(device, mPermissionIntent);
            }

            if(pid == 0x169) {
                mUsbManager.requestPermission(device, mPermissionIntent);
            }
            // The scan ends after the first device with this vendor id, even if its product id
            // matched neither check, so each scan makes at most one permission request.
            break;
        }
    }
    UsbEndpoint epIn= null;
    /**
     * Started on its own thread by onOpen. Each pass reads up to 6 bytes into readBuff with
     * timeout 0, which waits with no time limit, and then drops the data.
     */
    public Runnable reader =new Runnable() {
        @Override
        public void run() {
            byte[] readBuff =   new byte[512];

            UsbRequest request = new UsbRequest();
            request.initialize(mConnection, epIn);

            // keep reading until the transfer fails
            while(mConnection.bulkTransfer(epIn,readBuff,6,0) >= 0){
            }
            request.close();
        }
    };
}
