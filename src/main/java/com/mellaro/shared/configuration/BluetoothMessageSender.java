/*
 * Forwards both IMessageSender calls to a BLEClient's sendMessage, so send also blocks until the
 * reply arrives and then drops it.
 */
package com.mellaro.shared.configuration;

public class BluetoothMessageSender implements IMessageSender {
    private BLEClient mClient;

    public BluetoothMessageSender(BLEClient client) {
        mClient = client;
    }

    @Override
    public String sendMessage(String msg) throws Exception {
        return mClient.sendMessage(msg);
    }

    @Override
    public void send(String msg) throws Exception {
        mClient.sendMessage(msg);
    }
}
