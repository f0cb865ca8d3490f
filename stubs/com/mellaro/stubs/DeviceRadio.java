/*
 * Stand-in for the device's Bluetooth side (see shared/stand-ins.md, section 2), as Robolectric's
 * Bluetooth shadows show it: while a scan runs, the device is reported as a scan result under
 * manufacturer id 21329 with the 23-byte payload DeviceListDialog parses (its id, ip and hotspot
 * ip), and its GATT service holds a characteristic whose UUID bytes 2..3 are 9A B0. That
 * characteristic takes BLEClient's framed writes and answers through notifications in
 * BLEClient's framing (first byte 0x0F), from the same control handler as TCP 32465.
 */
package com.mellaro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.mellaro.shared.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceRadio {
    public static final int MANUFACTURER_ID = 21329;
    static final UUID SERVICE = UUID.fromString("00009ab1-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("00009ab0-0000-1000-8000-00805f9b34fb");
    private static final int FIRST = 0x40, LAST = 0x80, MAX_CHUNK = 19;

    public final BluetoothDevice bluetoothDevice;
    private final FakeDevice device;
    private volatile BluetoothGatt gatt;
    private final List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();

    /** Makes the device visible to Bluetooth scans on the host's adapter. */
    public DeviceRadio(FakeDevice device, Context context) throws IOException {
        this.device = device;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bluetoothDevice = adapter.getRemoteDevice(device.apBssid().toUpperCase());
        shadowOf(bluetoothDevice).setName(device.name);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::connected);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(bluetoothDevice, record, -48, 0));
    }

    /** The advertisement: the manufacturer data and the device name. */
    private byte[] advertisement() throws IOException {
        byte[] payload = new byte[23];
        byte[] id = ByteUtils.hexToBytes(device.id);
        System.arraycopy(id, 0, payload, 2, Math.min(8, id.length));
        byte[] ip = InetAddress.getByName(device.ip).getAddress();
        System.arraycopy(ip, 0, payload, 10, 4);
        System.arraycopy(ip, 0, payload, 14, 4);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(3 + payload.length);
        ad.write(0xFF);
        ad.write(MANUFACTURER_ID & 0xFF);
        ad.write(MANUFACTURER_ID >> 8);
        ad.write(payload);
        byte[] name = device.name.getBytes(StandardCharsets.UTF_8);
        ad.write(1 + name.length);
        ad.write(0x09);
        ad.write(name);
        return ad.toByteArray();
    }

    /** A new GATT connection: the radio links up a moment later, as a real one does. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        gatts.add(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new DataCharacteristic());
        shadowOf(newGatt).addDiscoverableService(service);
        // the shadow would answer a write before writeCharacteristic returns; the radio answers
        // each chunk itself a moment later, as a real one does
        shadowOf(newGatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        FakeDevice.thread("gatt " + device.ip, () -> {
            sleep(100);
            shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Every link drops, as when the device goes out of range. */
    public void drop() {
        for (BluetoothGatt link : gatts) {
            shadowOf(link).getGattCallback().onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** The data characteristic: chunks the app writes are gathered into one command. */
    private final class DataCharacteristic extends BluetoothGattCharacteristic {
        private final ByteArrayOutputStream request = new ByteArrayOutputStream();
        private boolean notifying;

        DataCharacteristic() {
            super(DATA, PROPERTY_WRITE_NO_RESPONSE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] chunk) {
            if (notifying || chunk == null || chunk.length == 0) {
                return super.setValue(chunk);
            }
            FakeDevice.thread("gatt write " + device.ip, () -> {
                sleep(10);
                shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, this, BluetoothGatt.GATT_SUCCESS);
            });
            synchronized (request) {
                if ((chunk[0] & FIRST) != 0) {
                    request.reset();
                }
                int length = chunk[0] & ~(FIRST | LAST) & 0xFF;
                request.write(chunk, 1, Math.min(length, chunk.length - 1));
                if ((chunk[0] & LAST) != 0) {
                    String command = request.toString(StandardCharsets.UTF_8).trim();
                    FakeDevice.thread("gatt command " + device.ip, () -> reply(command));
                }
            }
            return super.setValue(chunk);
        }

        private void reply(String command) {
            String answer;
            try {
                answer = device.answer(command);
            } catch (IOException | RuntimeException e) {
                answer = "rc=\"1\"";
            }
            byte[] text = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[4 + text.length];
            frame[0] = 0x0F;
            frame[1] = (byte) text.length;
            frame[2] = (byte) (text.length >> 8);
            System.arraycopy(text, 0, frame, 4, text.length);
            sleep(20);
            for (int pos = 0; pos < frame.length; pos += MAX_CHUNK) {
                int size = Math.min(MAX_CHUNK, frame.length - pos);
                byte[] chunk = new byte[size + 1];
                chunk[0] = (byte) (size | (pos == 0 ? FIRST : 0) | (pos + size == frame.length ? LAST : 0));
                System.arraycopy(frame, pos, chunk, 1, size);
                synchronized (this) {
                    notifying = true;
                    super.setValue(chunk);
                    notifying = false;
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, this);
                }
            }
        }
    }
}
