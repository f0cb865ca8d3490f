/*
 * Runs a request/reply exchange with one device over Bluetooth LE GATT, acting as its own GATT
 * callback. Construction connects and blocks until service discovery finds the data
 * characteristic, or for five seconds. sendMessage splits a UTF-8 string into chunks of at most 19
 * bytes, each behind a one-byte header, and writes them one at a time; each write callback
 * triggers the next chunk. Reply notifications are reassembled into a shared buffer. The calling
 * thread blocks on a semaphore that the callbacks release. The static connectedClient lets close()
 * tear down whichever client last connected.
 */
package com.mellaro.shared.configuration;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.R;
import com.mellaro.shared.Utils;
import com.mellaro.shared.dialog.MessageDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BLEClient extends BluetoothGattCallback {
    /**
     * True from the start of a send until the last reply chunk arrives, the last request chunk is
     * written, a write throws or sendMessage times out; while set, sendMessage and send refuse new
     * messages.
     */
    private boolean mSending = false;
    private BluetoothDevice mDevice;
    private byte currentCommand = 0;
    private byte[] reqBuf = null;
    public String p2p_ssid = null;
    public String p2p_pin = null;
    public String p2p_bssid = null;
    private Charset UTF8 = Charset.forName("UTF-8");
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mChara;
    private Context mContext;
    private boolean mDisconnected = false;

    /**
     * Created fresh before each blocking operation and released by a GATT callback; waitResponse
     * sets it back to null, so a release that comes late, after the timeout, does nothing.
     */
    private Semaphore mSemaphore = null;
    private boolean mConnected;
    /**
     * Must be set before any reply arrives whose version byte is not 0x0f, because the
     * unsupported-firmware dialog is posted through it.
     */
    public static Handler uiHandler;

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Called before the GATT request is issued, so a callback that fires quickly still finds a
     * semaphore to release.
     */
    private void startWaitingResponse() {
        mSemaphore = new Semaphore(0);
    }

    /**
     * Waits up to time seconds and returns whether the permit arrived; an exception yields false.
     * Clearing the semaphore afterwards makes later releases no-ops.
     */
    private boolean waitResponse(int time) {
        try {
            return mSemaphore.tryAcquire(time, TimeUnit.SECONDS);
        }catch (Exception e){
            return false;
        }finally {
            mSemaphore = null;
        }
    }

    /**
     * The null check covers callbacks that arrive when no caller is waiting, such as after a
     * timeout.
     */
    private void finishWaitingResponse() {
        try {
            if (mSemaphore != null)
                mSemaphore.release();
        } catch (Exception e) {
        }
    }

    public DeviceInfo mDeviceInfo = null;

    public BLEClient(DeviceInfo deviceInfo, Context context) {
        init(deviceInfo, context);
    }

    private void init(DeviceInfo deviceInfo, Context context) {
        mDeviceInfo = deviceInfo;
        mDevice = (BluetoothDevice) deviceInfo.info;
        mContext = context;
        // Reassembled replies must fit in these 4096 bytes; the ByteBuffer wraps the same array,
        // so sendMessage can read the payload directly from mBuffer.
        mBuffer = new byte[4096];
        mByteBuffer = ByteBuffer.wrap(mBuffer);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Blocks the constructor for up to five seconds; the object is returned even if the
        // connection or discovery did not finish in that time.
        connect();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Only a successful connect starts service discovery and registers this instance as
        // connectedClient; a disconnect clears mConnected whatever the status.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            mConnected = true;
            connectedClient = this;
            mGatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mConnected = false;
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Together with the one-byte header, each write carries at most 20 bytes.
     */
    private final int MAX_LE_DATA_SIZE = 19;
    private int chunkNo = 0;

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Same chunk count as writeData; while chunks remain, each completed write sends the next
        // one, so the chunks go out strictly one after another.
        int chunkCount = reqBuf.length / MAX_LE_DATA_SIZE;
        if (reqBuf.length % MAX_LE_DATA_SIZE > 0)
            chunkCount++;
        if (chunkNo < chunkCount)
            writeData();
        else
            mSending = false;
    }

    private byte[] mBuffer;
    private ByteBuffer mByteBuffer;
    private int protocol_version = 0;

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // header byte: 0x40 marks the first chunk, 0x80 the last, low bits hold the chunk length
        final byte lFlags = 0x40;
        final byte hFlags = (byte) 0x80;
        byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length < 1)
            return;
        // The low six bits give the payload length, e.g. header 0x53 is a first chunk carrying 19
        // bytes, and 0x82 is a last chunk carrying 2 bytes.
        int currLen = (bytes[0] & 0xff) & ~lFlags & ~hFlags;
        if ((bytes[0] & lFlags) == lFlags)
            mByteBuffer.clear();
        // A chunk that claims more bytes than it holds, or more than the buffer has left, is
        // dropped without resetting the buffer.
        if (currLen > bytes.length - 1 || currLen > mByteBuffer.remaining())
            return;
        mByteBuffer.put(bytes, 1, currLen);
        if ((bytes[0] & hFlags) == hFlags) {
            mSending = false;
            // Byte 0 of the reassembled reply is the protocol version; only 0x0f lets sendMessage
            // return text.
            protocol_version = mBuffer[0];
            if(protocol_version!=0x0f){
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.dialogInfoMessage(R.string.unsupported_app_version_tip,R.string.unsupported_firmware_version)
                                .show(Setting.getActivity().getSupportFragmentManager(), "unsupported.firmware");
                    }
                });
            }
            // The waiting thread is released even when the version check failed.
            finishWaitingResponse();
        }
    }

    private void writeData() {
        try {
            // A 40-byte message gives 40/19 = 2 with remainder 2, so 3 chunks: 19 bytes with
            // header 0x53, 19 bytes with 0x13, then 2 bytes with 0x82. An empty message writes
            // nothing, so sendMessage waits out its timeout and throws.
            int chunkCount = reqBuf.length / MAX_LE_DATA_SIZE;
            if (reqBuf.length % MAX_LE_DATA_SIZE > 0)
                chunkCount++;
            if (chunkNo < chunkCount) {
                int pos = chunkNo * MAX_LE_DATA_SIZE;
                int currSize = reqBuf.length - pos;
                if (currSize > MAX_LE_DATA_SIZE)
                    currSize = MAX_LE_DATA_SIZE;
                byte[] chunk = new byte[currSize + 1];
                chunk[0] = (byte) currSize;
                if (chunkNo == 0) {
                    chunk[0] |= 0x40;
                }
                if (chunkNo + 1 == chunkCount) {
                    chunk[0] |= 0x80;
                }
                ByteUtils.copyBytes(chunk, 1, reqBuf, pos, chunk.length - 1);
                mChara.setValue(chunk);
                // Each write is issued without a response, and onCharacteristicWrite sends the
                // next chunk.
                mChara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mGatt.writeCharacteristic(mChara);
                chunkNo++;
            }
        } catch (Exception e) {
            // The message cannot go out, so the client takes the next one.
            mSending = false;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        byte[] uuidBuf = new byte[16];
        ByteBuffer byteBuffer = ByteBuffer.wrap(uuidBuf);

        List<BluetoothGattService> services = gatt.getServices();
        Iterator<BluetoothGattService> it = services.iterator();
        while (it.hasNext()) {
            BluetoothGattService service = it.next();
            List<BluetoothGattCharacteristic> charas = service.getCharacteristics();
            Iterator<BluetoothGattCharacteristic> beg = charas.iterator();
            while (beg.hasNext()) {
                BluetoothGattCharacteristic chara = beg.next();
                try {
                    byteBuffer.clear();
                    UUID uuid = chara.getUuid();
                    byteBuffer.putLong(uuid.getMostSignificantBits());
                    byteBuffer.putLong(uuid.getLeastSignificantBits());
                    // the data characteristic is recognised by bytes 2..3 of its UUID
                    if (uuidBuf[2] == (byte) 0x9a && uuidBuf[3] == (byte) 0xb0) {
                        // The last characteristic that matches becomes the channel for both writes
                        // and notifications.
                        mChara = chara;
                        if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                            mGatt.setCharacteristicNotification(chara, true);
                        // Releases the connect() waiter as soon as the data characteristic is
                        // found.
                        finishWaitingResponse();
                    }
                } catch (Exception e) {
                    Log.d("B", e.toString());
                }
            }
        }
    }

    public void connect() {
        startWaitingResponse();
        // autoConnect is false, so the connection is attempted directly; this object receives all
        // the GATT callbacks.
        mGatt = mDevice.connectGatt(mContext, false, this);
        waitResponse(5);
    }

    public void disconnect() {
        try {
            if (mGatt != null) {
                mDisconnected = true;
                mGatt.disconnect();
                // Waits 2 seconds after the disconnect request before closing the handle.
                Utils.sleep(2000);
                mGatt.close();
            }
        } catch (Exception e) {
        }
        // Clears state even when closing threw, so isConnected reports false afterwards.
        mConnected = false;
        mGatt = null;
        connectedClient = null;
    }

    /**
     * Set on a successful connection and cleared by disconnect.
     */
    private static BLEClient connectedClient;

    public static void close() {
        if (connectedClient != null)
            connectedClient.disconnect();
    }

    /**
     * Rejects the call while another message is still being sent, and throws when no reply comes
     * within five seconds. Returns null when the reply has the wrong protocol version.
     */
    public String sendMessage(String msg) throws Exception {
        if (!mConnected || mChara == null || mSending)
            throw new Exception("Client is not available yet!");
        mSending = true;
        // reqBuf and chunkNo are shared with the write callbacks, so they are set before the first
        // chunk goes out.
        reqBuf = msg.getBytes(UTF8);
        chunkNo = 0;
        startWaitingResponse();
        writeData();
        if (!waitResponse(5)) {
            mSending = false;
            throw new Exception("No reply from the device");
        }
        if(protocol_version!=0x0f)
            return null;
        // The reply text runs from offset 4 to the end of the reassembled data, e.g. 10
        // reassembled bytes give a 6-byte string.
        int lastPosition = mByteBuffer.position();
        return new String(mBuffer, 4, lastPosition - 4, UTF8);
    }

    public void send(String msg) throws Exception {
        // Starts the chunked write and returns at once; no reply is awaited, and mSending stays
        // set until the write callbacks or a reply clear it.
        if (!mConnected || mChara == null || mSending)
            throw new Exception("Client is not available yet!");
        mSending = true;
        reqBuf = msg.getBytes(UTF8);
        chunkNo = 0;
        writeData();
    }
}
