package com.mellaro.shared.configuration;

import com.mellaro.shared.ByteUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A blocking TCP socket. connect returns 0 on success and 1 on failure; read returns the count read,
 * or a negative value at end of stream or timeout; a failed write throws UncheckedIOException.
 */
public class NativeSocket {
    private Socket socket;

    /** The address holds the first octet in its low byte. */
    public int connect(int addressLittleEndian, int port, int timeoutMs) {
        try {
            return connect(InetAddress.getByAddress(ByteUtils.intToBytes(addressLittleEndian)), port, timeoutMs);
        } catch (IOException e) {
            return 1;
        }
    }

    public int connect(String ip, int port, int timeoutMs) {
        try {
            return connect(InetAddress.getByName(ip), port, timeoutMs);
        } catch (IOException e) {
            return 1;
        }
    }

    private int connect(InetAddress address, int port, int timeoutMs) {
        close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            socket.setTcpNoDelay(true);
            return 0;
        } catch (IOException e) {
            close();
            return 1;
        }
    }

    public void write(byte[] data) {
        write(data, 0, data.length, 0);
    }

    public void write(byte[] data, int timeoutMs) {
        write(data, 0, data.length, timeoutMs);
    }

    public void write(byte[] data, int offset, int length, int timeoutMs) {
        try {
            socket.getOutputStream().write(data, offset, length);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads up to length bytes, waiting at most timeoutMs for them. */
    public int read(byte[] buffer, int offset, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        int total = 0;
        try {
            while (total < length) {
                int left = (int) (deadline - System.currentTimeMillis());
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout(left);
                int n = socket.getInputStream().read(buffer, offset + total, length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
        } catch (IOException e) {
            // a timeout or a broken link: what has arrived is returned below
        }
        return total > 0 ? total : -1;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
