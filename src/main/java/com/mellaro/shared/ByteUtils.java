/*
 * Static helpers for turning numbers, text and hex into byte arrays and back. Every number
 * conversion goes through a ByteBuffer wrapped around the caller's array, so no bytes are copied.
 * The intToBytes/bytesToInt family and the bytesToInt16/32/64 family read and write little-endian.
 * The methods ending in BE read big-endian. An offset or length that runs past the array end
 * throws IndexOutOfBoundsException instead of being clipped.
 */
package com.mellaro.shared;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class ByteUtils
{
    //不带偏移
	public static byte[] intToBytes(int n)
    {
        byte[] wResult = new byte[4];
        ByteBuffer wBuffer = ByteBuffer.wrap(wResult);//默认BIG_ENDIAN
        // ByteBuffer starts big-endian, so the order must be switched before putInt. For example,
        // 0x01020304 becomes {04, 03, 02, 01}.
        wBuffer.order(ByteOrder.LITTLE_ENDIAN);
        wBuffer.putInt(n);//常用小端序
        return wResult;
    }

	//带偏移
	public static void intToBytes(int n, byte[] bytes, int offset)
	{
		ByteBuffer wBuffer = ByteBuffer.wrap(bytes);//默认BIG_ENDIAN
		wBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The absolute putInt writes bytes offset to offset+3 of the caller's array in place. It
		// needs offset+4 <= bytes.length.
		wBuffer.putInt(offset, n);//常用小端序
	}

	//加偏移
	public static int bytesToInt(byte[] bytes, int offset)
    {
		ByteBuffer wBuffer = ByteBuffer.wrap(bytes);//默认BIG_ENDIAN
		wBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return wBuffer.getInt(offset);
    }

	//不带偏移
	public static byte[] shortToBytes(short sh)
	{
		byte[] wResult = new byte[2];
		ByteBuffer wBuffer = ByteBuffer.wrap(wResult);//默认BIG_ENDIAN
		wBuffer.order(ByteOrder.LITTLE_ENDIAN);
		wBuffer.putShort(sh);//常用小端序
		return wResult;
	}

	//带偏移
	public static void shortToBytes(short sh, byte[] bytes, int offset)
	{
		ByteBuffer wBuffer = ByteBuffer.wrap(bytes);//默认BIG_ENDIAN
		wBuffer.order(ByteOrder.LITTLE_ENDIAN);
		wBuffer.putShort(offset, sh);
	}

	//加偏移
	public static int bytesToShort(byte[] bytes, int offset)
	{
		ByteBuffer wBuffer = ByteBuffer.wrap(bytes);//默认BIG_ENDIAN
		wBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// getShort sign-extends into the int return. For example, {0xFF, 0xFF} gives -1, not
		// 65535.
		return wBuffer.getShort(offset);
	}

    //不带偏移
    public static byte[] longToBytes(long ln)
    {
        byte[] wResult = new byte[8];
        ByteBuffer wBuffer = ByteBuffer.wrap(wResult);//默认BIG_ENDIAN
        wBuffer.order(ByteOrder.LITTLE_ENDIAN);
        wBuffer.putLong(ln);//常用小端序
        return wResult;
    }

    //带偏移
    public static void longToBytes(long ln, byte[] bytes, int offset)
    {
        ByteBuffer wBuffer = ByteBuffer.wrap(bytes);//默认BIG_ENDIAN
        wBuffer.order(ByteOrder.LITTLE_ENDIAN);
        wBuffer.putLong(offset, ln);//常用小端序
    }

    //加偏移
    public static long bytesToLong(byte[] wBytes, int offset)
    {
        ByteBuffer wBuffer = ByteBuffer.wrap(wBytes);
        wBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return wBuffer.getLong(offset);
    }

	//省去偏移函数的麻烦
	public static void copyBytes(byte[] pTo, int toStart, byte[] pFrom, int fromStart, int nLength)
	{
		// Copies one byte at a time from low index to high. An nLength of zero or less copies
		// nothing. An index past either array throws partway through, leaving the bytes already
		// copied in place.
		for (int i = 0; i < nLength; ++i) {
			pTo[toStart + i] = pFrom[fromStart + i];
		}
	}

    //字节数组转字符串, 截止到第一个0
	public static String bytesToString(byte[] pBytes)
	{
		return bytesToString(pBytes, "UTF-8");
	}

    //字节数组转字符串, 截止到第一个0
	public static String bytesToString(byte[] pBytes, String wCharSet)
	{
		int nLength = 0;
		// Counts the bytes before the first zero. With no zero byte the whole array is decoded.
		// For example, {0x41, 0x42, 0x00, 0x43} yields "AB".
		for (int nCtrl = 0; nCtrl < pBytes.length; ++nCtrl) {
			if (pBytes[nCtrl] == 0) {
				break;
			}
			++nLength;
		}
		try {
			return new String(pBytes, 0, nLength, wCharSet);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown charset name prints the stack trace and returns null instead of throwing.
			return null;
		}
	}

	//字节转short
	public static short bytesToInt16(byte[] pBytes)
	{
		return bytesToInt16(pBytes, 0);
	}

	//字节转short
	public static short bytesToInt16(byte[] pBytes, int nOffset)
	{
		// The wrap sets position to nOffset and limit to nOffset+2, so the relative getShort reads
		// exactly those two bytes.
		ByteBuffer bf = ByteBuffer.wrap(pBytes, nOffset, 2);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		short nRet = bf.getShort();
		((Buffer) bf).clear();
		return nRet;
	}

	//字节转int
	public static int bytesToInt32(byte[] pBytes)
	{
		return bytesToInt32(pBytes, 0);
	}

	//字节转int
	public static int bytesToInt32(byte[] pBytes, int nOffset)
	{
		ByteBuffer bf = ByteBuffer.wrap(pBytes, nOffset, 4);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		int nRet = bf.getInt();
		((Buffer) bf).clear();
		return nRet;
	}

	//字节转long
	public static long bytesToInt64(byte[] pBytes)
	{
		return bytesToInt64(pBytes, 0);
	}

	//字节转long
	public static long bytesToInt64(byte[] pBytes, int nOffset)
	{
		ByteBuffer bf = ByteBuffer.wrap(pBytes, nOffset, 8);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		long nRet = bf.getLong();
		((Buffer) bf).clear();
		return nRet;
	}

	//网络字节序short
	public static short bytesToInt16BE(byte[] pBytes)
	{
		return bytesToInt16BE(pBytes, 0);
	}

	//网络字节序short
	public static short bytesToInt16BE(byte[] pBytes, int nOffset)
	{
		ByteBuffer bf = ByteBuffer.wrap(pBytes, nOffset, 2);
		// Big-endian, most significant byte first: {0x01, 0x02} gives 258.
		bf.order(ByteOrder.BIG_ENDIAN);
		short nRet = bf.getShort();
		((Buffer) bf).clear();
		return nRet;
	}

	//网络字节序int
	public static int bytesToInt32BE(byte[] pBytes)
	{
		return bytesToInt32BE(pBytes, 0);
	}

	//网络字节序int
	public static int bytesToInt32BE(byte[] pBytes, int nOffset)
	{
		ByteBuffer bf = ByteBuffer.wrap(pBytes, nOffset, 4);
		bf.order(ByteOrder.BIG_ENDIAN);
		int nRet = bf.getInt();
		((Buffer) bf).clear();
		return nRet;
	}

	//网络字节序long
	public static long bytesToInt64BE(byte[] pBytes)
	{
		return bytesToInt64BE(pBytes, 0);
	}

	//网络字节序long
	public static long bytesToInt64BE(byte[] pBytes, int nOffset)
	{
		ByteBuffer bf = ByteBuffer.wrap(pBytes, nOffset, 8);
		bf.order(ByteOrder.BIG_ENDIAN);
		long nRet = bf.getLong();
		((Buffer) bf).clear();
		return nRet;
	}

	public static void zero(byte[] pWipeBuf)
    {
        // Overwrites the caller's array in place, so every holder of the same array sees the
        // zeros.
        for (int i = 0; i < pWipeBuf.length; ++i)
        {
            pWipeBuf[i] = 0;
        }
    }

	public static byte[] hexToBytes(String wHex)
	{
		// Integer division drops an odd final character. For example, "ABC" yields one byte.
		int nLength = wHex.length() / 2;
		byte wRet[] = new byte[nLength];
		for (int nCtrl = 0; nCtrl < wRet.length; ++nCtrl) {
			// parseInt takes either letter case and throws NumberFormatException on non-hex text.
			// "FF" parses to 255, and the cast turns it into the byte -1.
			wRet[nCtrl] = (byte)Integer.parseInt(wHex.substring(nCtrl * 2, nCtrl * 2 + 2), 16);
		}
		return wRet;
	}

    public static String bytesToHex(byte[] pBytes)
    {
        String wRet = "";
        for (int nCtrl = 0; nCtrl < pBytes.length; ++nCtrl)
        {
            // For a Byte, %02X prints the unsigned value in upper case. For example, -1 prints as
            // "FF" and 10 as "0A". An empty array gives "".
            wRet += String.format("%02X", pBytes[nCtrl]);
        }
        return wRet;
    }

    public static byte[] randomBytes(int nLength)
	{
		byte wRet[] = new byte[nLength];
		// A new Random instance is created on each call. A negative nLength throws
		// NegativeArraySizeException at the array allocation.
		Random random = new Random();
		random.nextBytes(wRet);
		return wRet;
	}

	public static boolean isZero(byte[] pBytes)
	{
		for (byte nByte : pBytes) {
			if (nByte != 0) {
				return false;
			}
		}
		// An empty array also returns true, since no byte is non-zero.
		return true;
	}

}
