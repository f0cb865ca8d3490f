/*
 * Sends newline-terminated UTF-8 text over a NativeSocket connected in the constructor, and
 * sendMessage also reads back one newline-terminated reply. Each instance serves one call:
 * sendMessage and send both close the socket and set it to null in finally, so a second call on
 * the same instance has no socket. Exceptions during connection are printed rather than thrown.
 */
package com.mellaro.shared.configuration;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.Utils;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;

public class SocketMessageSender implements IMessageSender {
    private NativeSocket socket;

    /**
     * Turns the IPv4 address bytes into an int with ByteUtils.bytesToInt and connects with a 2000
     * timeout; a result of 1 closes and drops the socket.
     */
    public SocketMessageSender(String ip, int port) {
        try {
            socket = new NativeSocket();
            Inet4Address addr = (Inet4Address) Inet4Address.getByName(ip);
            int addrInt = ByteUtils.bytesToInt(addr.getAddress(), 0);
            int result = socket.connect(addrInt, port, 2000);
            if (result == 1) {
                socket.close();
                socket = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes with a 5000 timeout, then allows 10000 for each single-byte read; the reply must fit
     * in the 8 KB buffer. Example: "OK\n" gives received 3 and returns "OK"; nothing received
     * returns null.
     */
    @Override
    public String sendMessage(String msg) throws UnsupportedEncodingException {
        if (!msg.endsWith("\n"))
            msg = msg + "\n";
        try {
            byte[] bytes = msg.getBytes("utf-8");
            int len;
            int timeout = 5000;
            socket.write(bytes, timeout);
            byte[] buffer = new byte[8 * 1024];
            int received = 0;
            try {
                // Read one byte at a time until a newline terminates the reply
                while ((len = socket.read(buffer, received, 1, 10000)) >= 0) {
                    received += len;
                    if (buffer[received - 1] == '\n')
                        break;
                }
            } catch (Exception ex) {
                throw ex;
            }
            if (received == 0)
                return null;
            // Drops the newline that ended the loop; a reply cut off by the peer is kept whole.
            msg = new String(buffer, 0, buffer[received - 1] == '\n' ? received - 1 : received, "utf-8");
            return msg;
        } catch (Exception ex) {
            throw ex;
        } finally {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void send(String msg) throws Exception {
        if (!msg.endsWith("\n"))
            msg = msg + "\n";
        try {
            byte[] bytes = msg.getBytes("utf-8");
            int timeout = 5000;
            socket.write(bytes, timeout);
            Utils.sleep(500);
        } catch (Exception ex) {
            throw ex;
        } finally {
            socket.close();
            socket = null;
        }
    }
}
