/*
 * Stand-in for the USB capture device WiredStreamClient handles (vendor 0x5153; product 0x168
 * takes the switch request, 0x169 is opened for streaming), as Robolectric's USB shadows show it.
 * It is plugged in and its permission granted the way the system broadcasts them, and it keeps
 * what the app does to it (claims, control and bulk transfers) through the connection shadow
 * below. No video comes back: a reader of its bulk-in endpoint sees the end of the stream.
 */
package com.mellaro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.mellaro.shared.ByteUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.List;

public class UsbCaptureDevice {
    public static final int VENDOR = 0x5153;
    /** What the app did to the device, in order: "claim 2", "control 21 09 030c 0002", "bulk out 010100000000", ... */
    public static final List<String> log = new ArrayList<>();

    public final UsbDevice usbDevice;

    public UsbCaptureDevice(int productId) {
        UsbInterface[] interfaces = new UsbInterface[3];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "interface " + i, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        }
        interfaces[0].setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        interfaces[1].setEndpoints(new UsbEndpoint[0]);
        interfaces[2].setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "capture", 0x80, 250);
        configuration.setInterfaces(interfaces);
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 0xF), VENDOR, productId,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Mellaro", "Capture", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        synchronized (log) {
            log.clear();
        }
    }

    public static List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private static void record(String entry) {
        synchronized (log) {
            log.add(entry);
        }
    }

    /** Plugged in: the system broadcasts the attachment. */
    public void plugIn(Context context) {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /**
     * The user allows the app to use the device: the system answers the app's request by sending
     * the app's PendingIntent with the device and the grant filled in.
     */
    public void grant(Context context, PendingIntent permissionIntent) {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, true);
        try {
            permissionIntent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's end of a connection: it keeps what the app does and sends no video back. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            record("claim " + usbInterface.getId());
            return true;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            record("release " + usbInterface.getId());
            return true;
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            record(String.format("control %02x %02x %04x %04x", requestType, request, value, index));
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return -1;
            }
            byte[] sent = new byte[length];
            System.arraycopy(buffer, 0, sent, 0, length);
            record("bulk out " + ByteUtils.bytesToHex(sent));
            return length;
        }

        @Implementation
        protected void close() {
            record("close");
        }
    }
}
