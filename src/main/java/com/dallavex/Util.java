/*
 * Byte helpers shaped like C's memcmp and memcpy, a spaced hex dump, and a line appender for
 * log.txt under Common.logDir.
 */
package com.dallavex;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Util {
	//前n个字节相同时返回0
	public static int memcmp(byte[] b1, byte[] b2, int n)
	{
		for (int i = 0; i < n; i++)
		{
			// Bytes compare as unsigned, so 0x80 against 0x7F gives 128 - 127 = 1 rather than a
			// negative result.
			if (b1[i] != b2[i])
				return (b1[i] & 0xFF) - (b2[i] & 0xFF);
		}
		return 0;
	}

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int n)
	{
		// The destination comes first, as in C, which is the reverse of System.arraycopy's order.
		System.arraycopy(src, srcOff, dst, dstOff, n);
	}

	public static String toHexStringWithSpace(byte[] b, int len)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			buffer.append(String.format("%02X ", b[i]));
		}
		return buffer.toString();
	}

	//追加一行到外部存储上的日志文件
	public static void writeLogToSD(String line)
	{
		// Opened in append mode; an IOException is only logged and never reaches the caller.
		try (FileWriter w = new FileWriter(new File(Common.logDir, "log.txt"), true))
		{
			w.write(line + "\n");
		} catch (IOException e)
		{
			Log.w("ComShell", "writeLogToSD failed:" + e);
		}
	}
}
