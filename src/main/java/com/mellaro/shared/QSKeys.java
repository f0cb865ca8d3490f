package com.mellaro.shared;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The passcode encoding of the device protocol, changing the data in place: each method XORs the
 * data with a stream of SHA-256 blocks over its own label, the 16-byte key and a block counter.
 * XOR is its own inverse, so the device decodes key 1 and key 3 with the same calls and encodes
 * key 2 with getKey2, and getDataByLocalKey both encodes and decodes stored credentials.
 */
public class QSKeys {

    /** Encodes the passcode QSCtl sends as its key, with the 16 random bytes sent beside it. */
    public static void getKey1(byte[] data, byte[] random16) {
        xor("key1", data, random16);
    }

    /** Decodes the passcode the device returns in device_info's key. */
    public static void getKey2(byte[] data, byte[] key16) {
        xor("key2", data, key16);
    }

    /** Encodes the new passcode of set device_info. */
    public static void getKey3(byte[] data, byte[] random16) {
        xor("key3", data, random16);
    }

    public static void getDataByLocalKey(byte[] data, byte[] key16) {
        xor("local", data, key16);
    }

    private static void xor(String label, byte[] data, byte[] key16) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[0];
            for (int i = 0; i < data.length; i++) {
                if (i % 32 == 0) {
                    digest.update(label.getBytes(StandardCharsets.US_ASCII));
                    digest.update(key16);
                    digest.update((byte) (i / 32));
                    block = digest.digest();
                }
                data[i] ^= block[i % 32];
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
