/*
 * Drives a card reader over a Bluetooth link. Each reader operation builds a ten-byte command
 * frame, sends it through Communication, waits for a reply of a set size and checks the status
 * byte at offset 9. A successful card read is stored as files through Files: a 256-byte text
 * block, a photo block, the full reply and optionally a fingerprint block. Later calls read those
 * files back, delete them and slice the text block into UTF-16LE fields. The reader number fetched
 * by GetPNOStr is kept in gRq and gBh; reading the card info turns it into a time-mixed hex string
 * in tmpStr, which the two-argument GetPic hands to the photo decoder.
 */
package com.dallavex;

import ToBmp.Wlt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.renrazo.android.IDCReader.IDCReaderSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class Shell {

	private BluetoothDevice mDevice;
	/**
	 * Stays null if creating the Communication in the constructor threw; Register reports that
	 * case as false.
	 */
	private Communication cc;
	private Context context;
	private boolean bInit = false;
	/**
	 * Only tested for null before tmpStr is rebuilt; it is never filled in this class.
	 */
	private byte[] pNo = new byte[32];
	private byte[] pCmdB = new byte[36];
	private byte[] pCmdD = new byte[1280];
    public byte[] samid = new byte[8];
    /**
     * Static, so it is shared by every instance. ReadCardInfo and GetCardInfoBytes set it, and the
     * two-argument GetPic reads it; it is an empty string until one of those runs.
     */
    public static String tmpStr = "";
    /**
     * Static and created only by Init. ReadCard and the one-argument GetPic use it without a null
     * check, so Init must run before either of them.
     */
    private static Files ioFile;
    
    /**
     * Hold the two little-endian 32-bit values taken from reply bytes 14..17 and 18..21 of the
     * reader-number command; both stay 0 until that command succeeds.
     */
    public long gRq;
    public long gBh;

	/**
	 * Common.Init runs before the link is opened. Failures creating Communication are printed and
	 * swallowed, which leaves cc null instead of throwing.
	 */
	public Shell(Context con, BluetoothDevice bluetoothDevice)
			throws IOException
	{
		mDevice = bluetoothDevice;
		context = con;
		Common.Init(con);

		try
		{
			cc = new Communication(mDevice);
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean SendEndSynCmd() throws IOException, InterruptedException
	{
		byte[] endCmd = Command.GetEndSynchronizedCommand();
		cc.SendMessage(endCmd, endCmd.length);
		// An empty map means no reply arrived, so the result is false without running validation.
		HashMap<String, Object> reply = cc.ReceiveMessage(10, 600);
		return reply.size() > 0 && Command.ValidateSendResult(GetDataFromHash(reply));
	}
	
	public void Destroy() throws IOException
	{
		cc.Destroy();
	}
	
	/**
	 * The reply map carries the bytes under "outData" and their count under "nReadBytes". Exactly
	 * that count is copied; if the copy fails, a zero-filled array of the same length is returned.
	 * A missing count reaches parseInt as the text "null" and throws NumberFormatException.
	 */
	private byte[] GetDataFromHash(HashMap<String, Object> hashData)
	{
		byte[] tmpData = new byte[GetBytesFromHash(hashData)];
		try
		{
			Util.memcpy(tmpData, 0, (byte[]) hashData.get("outData"), 0,
					GetBytesFromHash(hashData));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return tmpData;
	}
	
	private int GetBytesFromHash(HashMap<String, Object> hashData)
	{
		return Integer.parseInt(String.valueOf(hashData.get("nReadBytes")));
	}
	
	/**
	 * Sends nothing; it only reports whether the constructor managed to create the link.
	 */
	public boolean Register() throws Exception
	{
		if (cc == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Reply map shared by every command on this instance. Each command clears it and then replaces
	 * it with the map ReceiveMessage returns, so concurrent commands on one instance would
	 * overwrite each other's reply.
	 */
	private HashMap<String, Object> hashData = new HashMap<String, Object>();
	
	/**
	 * Does no device traffic. Because ioFile is static, each call replaces the file helper for all
	 * instances.
	 */
	public globalEnum Init() throws IOException, InterruptedException
	{
        ioFile = new Files(context);
		bInit = true;
		return globalEnum.INITIAL_SUCCESS;
	}

	/**
	 * Keeps the low four bytes in little-endian order and drops higher bits; for example,
	 * 0x12345678 gives 78 56 34 12.
	 */
	private static byte[] intToByte(long i)
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (0xff & i);
		bytes[1] = (byte) ((0xff00 & i) >> 8);
		bytes[2] = (byte) ((0xff0000 & i) >> 16);
		bytes[3] = (byte) ((0xff000000 & i) >> 24);
		return bytes;
	}
	
	public boolean EndCommunication() throws IOException, InterruptedException
	{
		return SendEndSynCmd();
	}
	
	/**
	 * Frame layout: five header bytes at 0..4, a big-endian length of 3 at 5..6, the big-endian
	 * command at 7..8, and at 9 the XOR of bytes 6..9 while byte 9 is still zero. For CMD 0x2001
	 * this is 0x03^0x20^0x01 = 0x22. Only len bytes are sent, and every caller passes 10, which
	 * ends at the parity byte. Send errors are only logged, and the result is 0 in every case.
	 */
	private int sendCommand(int CMD, int len)
	{
		byte[] sendBuf = new byte[256];
		int nSize = 0;
		sendBuf[0] = (byte) 0xaa;
		sendBuf[1] = (byte) 0xaa;
		sendBuf[2] = (byte) 0xaa;
		sendBuf[3] = (byte) 0x96;
		sendBuf[4] = 0x69;
		sendBuf[7] = (byte) ((CMD >> 8) & 0xff);
		sendBuf[8] = (byte) (CMD & 0xff);
		nSize += 3;
		sendBuf[5] = (byte) (nSize / 256);
		sendBuf[6] = (byte) (nSize % 256);
		byte byParity = 0;
		for (int i = 0; i < nSize + 1; i++)
		{
			byParity ^= sendBuf[6 + i];
		}
		nSize += 7;
		sendBuf[nSize - 1] = byParity;
		sendBuf[nSize] = 0;
		try
		{
			cc.SendMessage(sendBuf, len);
		} catch (IOException e)
		{
			Log.w("sendCommand",
					"sendCommand SendMessage error:" + e);
			e.printStackTrace();
		}
		return 0;
	}

	private boolean GetPNO() throws IOException, InterruptedException
	{
		short[] PNO = new short[16];
		byte[] data = new byte[27];

		sendCommand(0x12FF, 10);
		// Waits before reading the 27-byte reply; GetPNOStr relies on a 3000 ms receive timeout
		// instead.
		Thread.sleep(300);

		hashData.clear();
		hashData = cc.ReceiveMessage(27);
		if (hashData.size() == 0)
		{
			Util.writeLogToSD("SearchCard ReceiveMessage len is 0");
			return false;
		}
		data = GetDataFromHash(hashData);

		int len = data.length;
		if (len >= 26)
		{
			if (data[9] != (byte) 0x90 && data[9] != (byte) 0x90)
			{
				return false;
			}
			Log.w("GetPNO",
					"macno data is:" + Util.toHexStringWithSpace(data, len));
			// Turns the signed bytes 10..25 into 0..255, so -1 becomes 255, before they are
			// combined in little-endian order.
			for (int j = 0; j < 16; j++)
			{
				if (data[10 + j] < 0)
				{
					PNO[j] = (short) (256 + data[10 + j]);
				}
				else
				{
					PNO[j] = data[10 + j];
				}
			}
			short head1 = (short) (PNO[1] * 256 + PNO[0]);
			short head2 = (short) (PNO[3] * 256 + PNO[2]);
			long data1 = PNO[4] + PNO[5] * 256L + PNO[6] * 256L * 256L
					+ PNO[7] * 256L * 256L * 256L;
			long data2 = PNO[8] + PNO[9] * 256L + PNO[10] * 256L * 256L
					+ PNO[11] * 256L * 256L * 256L;
			long data3 = PNO[12] + PNO[13] * 256L + PNO[14] * 256L * 256L
					+ PNO[15] * 256L * 256L * 256L;
			gRq = data1;
			gBh = data2;
			return true;
		}
		return false;
	}
	
	/**
	 * Same exchange as GetPNO, and it also stores gRq and gBh. It returns an empty string on no
	 * reply, a bad status or a reply under 26 bytes.
	 */
	public String GetPNOStr()
	{
		short[] PNO = new short[16];
		byte[] data = new byte[27];
		String strPNO = "";

		sendCommand(0x12FF, 10);

		hashData.clear();
		hashData = cc.ReceiveMessage(27, 3000);
		if (hashData.size() == 0)
		{
			return strPNO;
		}
		data = GetDataFromHash(hashData);

		int len = data.length;
		if (len >= 26)
		{
			if (data[9] != (byte) 0x90 && data[9] != (byte) 0x90)
			{
				return strPNO;
			}
			Log.w("ComShell",
					"macno data is:" + Util.toHexStringWithSpace(data, len));
			for (int j = 0; j < 16; j++)
			{
				if (data[10 + j] < 0)
				{
					PNO[j] = (short) (256 + data[10 + j]);
				}
				else
				{
					PNO[j] = data[10 + j];
				}
			}
			short head1 = (short) (PNO[1] * 256 + PNO[0]);
			short head2 = (short) (PNO[3] * 256 + PNO[2]);
			long data1 = PNO[4] + PNO[5] * 256L + PNO[6] * 256L * 256L
					+ PNO[7] * 256L * 256L * 256L;
			long data2 = PNO[8] + PNO[9] * 256L + PNO[10] * 256L * 256L
					+ PNO[11] * 256L * 256L * 256L;
			long data3 = PNO[12] + PNO[13] * 256L + PNO[14] * 256L * 256L
					+ PNO[15] * 256L * 256L * 256L;
			gRq = data1;
			gBh = data2;
			// Zero-pads each value; head1 5, head2 3, data1 1 and data2 42 give
			// "05.03-00000001-0000000042".
			strPNO = String.format("%1$02d.%2$02d-%3$08d-%4$010d", head1,
					head2, data1, data2);
			return strPNO;
		}
		return strPNO;
	}
	
	public boolean SearchCard()
	{
		byte[] data = new byte[15];
		// Drops bytes already buffered on the link so that leftover data is not parsed as this
		// reply.
		cc.ClearBuff();
		sendCommand(0x2001, 10);

		hashData.clear();
		hashData = cc.ReceiveMessage(15, 600);
		if (hashData.size() == 0)
		{
			return false;
		}
		data = GetDataFromHash(hashData);

		int len = data.length;
		if (len >= 10)
		{
			// Success is signalled here by 0x9F, unlike the 0x90 that the other commands check
			// for.
			if (data[9] != (byte) 0x9F && data[9] != (byte) 0x9F)
			{
				Util.writeLogToSD("SearchCard 33");
				return false;
			}
			return true;
		}
		Util.writeLogToSD("SearchCard 44");
		return false;
	}
	
	public boolean SelectCard()
	{
		byte[] data = new byte[19];
		sendCommand(0x2002, 10);

		hashData.clear();
		hashData = cc.ReceiveMessage(19, 600);
		if (hashData.size() == 0)
		{
			return false;
		}
		if (GetDataFromHash(hashData).length >= 10)
		{
			data = GetDataFromHash(hashData);
			if (data[9] != 0x90 && data[9] != (byte) 0x90)
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * On success, copies 70 bytes starting at reply offset 10; newAddr must hold at least 70 bytes
	 * or arraycopy throws.
	 */
	public boolean ReadNewAddr(byte[] newAddr)
	{
		byte[] data = new byte[256];
		sendCommand(0x3003, 10);

		hashData.clear();
		hashData = cc.ReceiveMessage(81, 500);
		if (hashData.size() == 0)
		{
			return false;
		}
		if (GetDataFromHash(hashData).length >= 80)
		{
			data = GetDataFromHash(hashData);
			Log.w("ComShell",
					"ReadNewAddr return buf is:"
							+ Util.toHexStringWithSpace(data, GetDataFromHash(
									hashData).length));
			if (data[9] != (byte) 0x90 && data[9] != (byte) 0x90)
			{
				return false;
			}
			System.arraycopy(data, 10, newAddr, 0, 70);
			return true;
		}
		return false;
	}
	
	/**
	 * Needs the full 1295-byte reply. The text block starts at offset 14 and the photo block at
	 * 270, and the whole reply is kept as zp2.wlt for the one-argument GetPic. The result is
	 * CONNECT_ERROR on no reply and D_ERROR on a bad status, a short reply or a write failure.
	 */
	public globalEnum ReadCard()
	{
		byte[] data = new byte[1295];
		byte[] txt = new byte[256];
		byte[] BMPDATA = new byte[1024];
		sendCommand(0x3001, 10);

		hashData.clear();
		hashData = cc.ReceiveMessage(1295, 3000);
		if (hashData.size() == 0)
		{
			return globalEnum.CONNECT_ERROR;
		}
		if (GetDataFromHash(hashData).length >= 1295)
		{
			data = GetDataFromHash(hashData);
			if (data[9] != (byte) 0x90 && data[9] != (byte) 0x90)
			{
				Log.w("ComShell", "ReadCard error 00");
				return globalEnum.D_ERROR;
			}
			System.arraycopy(data, 14, txt, 0, 256);
			System.arraycopy(data, 270, BMPDATA, 0, 1024);
			try {
				ioFile.WriteByteToFile("wz.txt", txt,0, 256, false);
				ioFile.WriteByteToFile("zp.wlt", BMPDATA, 0, 1024, false);
				ioFile.WriteByteToFile("zp2.wlt", data, 0, 1295, false);
			} catch (IOException e) {
				e.printStackTrace();
				return globalEnum.D_ERROR;
			}
			return globalEnum.GetDataSuccess;
		}
		Log.w("ComShell", "ReadCard error 11");
		return globalEnum.D_ERROR;
	}
	
	public byte[] wzTxt = new byte[256];
	/**
	 * Reads through its own local Files, so Init is not required. Its blocks sit two bytes later
	 * than in ReadCard, at offsets 16 and 272, and the text block is also kept in wzTxt.
	 */
	public boolean ReadCardWithFinger()
	{
		byte[] data = new byte[4096];
		byte[] txt = new byte[256];
		byte[] BMPDATA = new byte[1024];
		byte[] fingerData = new byte[1024];
		Files ioFile = new Files(context);
		// Removing the old fingerprint file first keeps GetFingerData from returning a previous
		// card's data when this reply carries none.
		ioFile.DeleteFile("zw.txt");
		sendCommand(0x3010, 10);

		hashData.clear();
		hashData = cc.ReceiveMessage(2321, 2700);
		if (hashData.size() == 0)
		{
			return false;
		}
		int len = GetDataFromHash(hashData).length;
		Log.w("ComShell", "ReadALL len:" + len);
		if (GetDataFromHash(hashData).length >= 1296)
		{
			data = GetDataFromHash(hashData);
			if (data[9] != (byte) 0x90 && data[9] != (byte) 0x90)
			{
				Log.w("ComShell", "ReadCard error 00");
				return false;
			}
			System.arraycopy(data, 16, txt, 0, 256);
			System.arraycopy(data, 16, wzTxt, 0, 256);
			System.arraycopy(data, 272, BMPDATA, 0, 1024);
			// Only a reply of exactly 2321 bytes carries the fingerprint block: 1024 bytes
			// starting at 1296, ending at byte 2319.
			if (len == 2321)
			{
				System.arraycopy(data, 1296, fingerData, 0, 1024);
			}

			try
			{
				ioFile.WriteByteToFile("wz.txt", txt, 0, 256, false);
				ioFile.WriteByteToFile("zp.wlt", BMPDATA, 0, 1024, false);
				ioFile.WriteByteToFile("zp2.wlt", data, 0, 1295, false);
				if (len == 2321)
					ioFile.WriteByteToFile("zw.txt", fingerData, 0, 1024, false);
			} catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			Log.w("ComShell", "ReadCard ok");
			return true;
		}
		Log.w("ComShell", "ReadCard error 11");

		return false;
	}
	
	/**
	 * Read-once: the file is deleted after a non-empty read. The result is false when the file is
	 * absent or reads as empty.
	 */
	public boolean GetFingerData(byte[] fingerData) throws IOException
	{
		Files ioFile = new Files(context);
		if (!ioFile.IsExist("zw.txt"))
			return false;
		int nlen = ioFile.ReadByteToBuf("zw.txt", fingerData);
		if (nlen > 0) {
			ioFile.DeleteFile("zw.txt");
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Consumes wz.txt, so a following ReadCardInfo or GetCardInfoBytes fails until the next card
	 * read. It also rebuilds tmpStr from the current gRq and gBh, which are 0 if GetPNOStr never
	 * succeeded.
	 */
	public String ReadCardInfo() throws IOException
	{
		Files ioFile = new Files(context);
		byte[] cardInfo = new byte[256];
		
		int nlen = ioFile.ReadByteToBuf("wz.txt", cardInfo);
		if (nlen > 0)
		{
			ioFile.DeleteFile("wz.txt");
			if (pNo != null)
			{
				String stmp = new String(pNo);
				tmpStr = MakeCode(GetSID(gRq, gBh));
			}
		}
		else
		{
			return "读取身份证信息文件失败！";
		}
		// Each getter below reads a fixed slice of the 256-byte block: name 0..29, gender 30..31,
		// nation 32..35, birth date 36..51, address 52..121, ID number 122..157, issuer 158..187,
		// and the start and end dates at 188 and 204.
		return String
				.format("姓名：%s 性别：%s 民族：%s 出生日期：%s 住址：%s 身份证号：%s 签发机关：%s 有效期：%s-%s",
						GetName(cardInfo), GetGender(cardInfo),
						GetNational(cardInfo), GetBirthday(cardInfo),
						GetAddress(cardInfo), GetIndentityCard(cardInfo),
						GetIssued(cardInfo), GetStartDate(cardInfo),
						GetEndDate(cardInfo));
	}
	
	/**
	 * Gives two lowercase hex digits; for example, -1 becomes "ff", which HexToString then
	 * upper-cases.
	 */
	static String toHexStringNoSpace(byte b)
	{
		char[] buffer = new char[2];
		buffer[0] = Character.forDigit((b >> 4) & 0x0F, 16);
		buffer[1] = Character.forDigit(b & 0x0F, 16);
		return new String(buffer);
	}

	public static String HexToString(byte[] b, int len)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			buffer.append(toHexStringNoSpace(b[i]));
		}
		return buffer.toString().toUpperCase();
	}

	/**
	 * The string needs at least 22 characters with digits at positions 4..11 and 12..21. Otherwise
	 * substring or parseInt throws, including when the ten-digit part exceeds 2147483647.
	 */
	public static byte[] GetSID(String instr)
	{
		byte[] brq = new byte[4];
		byte[] bbh = new byte[4];
		byte[] pNo = new byte[32];
		byte[] sid = new byte[8];

		String background = instr;
		String srq = background.substring(4, 12);
		String sbh = background.substring(12, 22);
		int rq = Integer.parseInt(srq);
		int bh = Integer.parseInt(sbh);
		brq = Shell.intToByte(rq);
		bbh = Shell.intToByte(bh);
		System.arraycopy(brq, 0, sid, 0, 4);
		System.arraycopy(bbh, 0, sid, 4, 4);

		return sid;
	}

	/**
	 * Packs rq into bytes 0..3 and bh into 4..7, both little-endian; rq 1 and bh 2 give 01 00 00
	 * 00 02 00 00 00.
	 */
	public static byte[] GetSID(long rq, long bh)
	{
		byte[] brq = new byte[4];
		byte[] bbh = new byte[4];
		byte[] sid = new byte[8];
		Log.w("GetSID", "rq is:" + rq);
		Log.w("GetSID", "bh is:" + bh);
		brq = Shell.intToByte(rq);
		bbh = Shell.intToByte(bh);
		System.arraycopy(brq, 0, sid, 0, 4);
		System.arraycopy(bbh, 0, sid, 4, 4);
		return sid;
	}
	
	/**
	 * Seven rows of indices into MakeCode's eight-byte mark. The row is chosen by seconds mod 7,
	 * and only the first seven entries of a row are read.
	 */
	private static byte[] lxTable[] =
	{
			{ 1, 2, 4, 3, 6, 5, 0, 7 },
			{ 4, 2, 1, 6, 5, 0, 3, 7 },
			{ 2, 5, 4, 6, 0, 3, 1, 7 },
			{ 5, 1, 0, 4, 2, 6, 3, 7 },
			{ 3, 5, 1, 0, 6, 2, 4, 7 },
			{ 5, 0, 2, 3, 4, 6, 1, 7 },
			{ 6, 3, 5, 2, 1, 4, 0, 7 } };

	/**
	 * Changes buf in place and needs at least 8 bytes. Mark bytes 0..3 hold the date as a yyyymmdd
	 * integer, bytes 4..6 hold the time as hhmmss, and byte 7 is zero. Android's Time counts
	 * months from 0, hence the +1. The result changes with the clock, so two calls seldom match.
	 */
	public static String MakeCode(byte[] buf) throws IOException
	{
		byte[] mark = new byte[8];
		Time t = new Time();	
		
		t.setToNow();

		int y = t.year;
		int mon = t.month + 1;
		int d = t.monthDay;
		int h = t.hour;
		int min = t.minute;
		int s = t.second;
		int nday = y * 100 + mon;
		nday = nday * 100 + d;
		int ntime = h * 100 + min;
		ntime = ntime * 100 + s;
		int nsec = s;
		mark[0] = (byte) (nday & 0xFF);
		mark[1] = (byte) ((nday >> 8) & 0xFF);
		mark[2] = (byte) ((nday >> 16) & 0xFF);
		mark[3] = (byte) ((nday >> 24) & 0xFF);
		mark[4] = (byte) (ntime & 0xFF);
		mark[5] = (byte) ((ntime >> 8) & 0xFF);
		mark[6] = (byte) ((ntime >> 16) & 0xFF);
		mark[7] = 0;

		// Byte 3 only gets the seconds added. The loop skips it and XORs bytes 0..2 and 4..7
		// instead; at 14:05:09, n is 2, so buf[0] takes mark[2] and buf[7] takes mark[1].
		buf[3] += nsec;

		int n = nsec % 7;

		for(int i = 0; i < 7; i++)
		{
			if (i < 3)
			{
				buf[i] ^= mark[lxTable[n][i]];
			}
			else
			{
				buf[i + 1] ^= mark[lxTable[n][i]];
			}
		}

		String hex = HexToString(buf, 8);
	
		return hex;
	}
	
	public native int unpack(byte[] si, byte[] m, int len);

	static
	{
		// Runs once, when the class is first initialised; only Exception is caught here, and
		// UnsatisfiedLinkError is an Error, not an Exception.
		try
		{
			System.loadLibrary("Wlt");
			System.out.println("load wlt ok");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The decoder gets the photo file, the licence path and tmpStr, so ReadCardInfo or
	 * GetCardInfoBytes must run after the card read for tmpStr to reflect the current reader
	 * number. It returns the decoder's code unchanged.
	 */
	public int GetPic(String wltPath, String termBPath) throws IOException
	{
		Wlt w = new Wlt();
		String s = "";
		String filename = "";
		String sq = "";

		filename = wltPath + "zp.wlt";
		sq = termBPath + "Termb.Lic";

		try
		{
			s = GetTmpStr();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		Log.w("GetPic", "filename is:" + filename);
		Log.w("GetPic", "sq is:" + sq);
		Log.w("GetPic", "TmpStr is:" + s);
		int nRet = w.GetBmp(filename, s, sq);
		return nRet;

	}

	/**
	 * Consumes the zp2.wlt written by a card read through the static ioFile, so Init is required.
	 * It returns -6 when nothing is read and -1 when the SDK's Init does not return 0; otherwise
	 * it returns unpack's result.
	 */
	public int GetPic(String wltPath) throws IOException
	{
		Wlt w = new Wlt();
		String s = "";
		String filename = "";
		String sq = "";
		final byte[] wltBuff = new byte[1384];
		int nRet;

		filename = wltPath + "zp2.wlt";

		int nlen = ioFile.ReadByteToBuf("zp2.wlt", wltBuff);
		if (nlen > 0)
		{
			ioFile.DeleteFile("zp2.wlt");
		}
		else
		{
			return -6;
		}
		// licence data for the decoder (placeholder)
		byte[] byLicData = new byte[12];
		nRet = -1;
			int ret = IDCReaderSDK.Init();
			if (ret == 0)
				nRet = IDCReaderSDK.unpack(wltBuff, byLicData);
		return nRet;
	}

	private String GetTmpStr() throws IOException
	{
		String s = "";

		s = tmpStr;
		return s;
	}
	
	/**
	 * Same consume-and-rebuild steps as ReadCardInfo, but it returns the raw 256 bytes, or an
	 * empty array when nothing is read.
	 */
	public byte[] GetCardInfoBytes() throws IOException
	{
		Files ioFile = new Files(context);
		byte[] cardInfo = new byte[256];
		
		int nlen = ioFile.ReadByteToBuf("wz.txt", cardInfo);
		if (nlen > 0)
		{
			ioFile.DeleteFile("wz.txt");
			if (pNo != null)
			{
				String stmp = new String(pNo);
				tmpStr = MakeCode(GetSID(gRq, gBh));
			}
		}
		else
		{
			return new byte[0];
		}
		return cardInfo;
	}
	
	public String GetName(byte[] data) throws UnsupportedEncodingException
	{
		byte[] name = new byte[30];
		Util.memcpy(name, 0, data, 0, 30);
		return new String(name, "UTF-16LE");
	}

	/**
	 * A code of "1" maps to 男 and any other number to 女; a non-digit throws NumberFormatException.
	 */
	public String GetGender(byte[] data) throws UnsupportedEncodingException
	{
		byte[] gender = new byte[2];
		Util.memcpy(gender, 0, data, 30, 2);
		String sGender = new String(gender, "UTF-16LE");
		return Integer.valueOf(sGender) == 1 ? "男" : "女";
	}

	public String GetNational(byte[] data) throws UnsupportedEncodingException
	{
		byte[] national = new byte[4];
		Util.memcpy(national, 0, data, 32, 4);
		return GetNationalFromCode(new String(national, "UTF-16LE"));
	}

	/**
	 * Expects eight digits: four for the year, then two for the month and two for the day; a
	 * shorter value throws from substring.
	 */
	public String GetBirthday(byte[] data) throws UnsupportedEncodingException
	{
		byte[] birthday = new byte[16];
		Util.memcpy(birthday, 0, data, 36, 16);
		String sBirthday = new String(birthday, "UTF-16LE");
		return String.format("%s年%s月%s日", sBirthday.substring(0, 4),
				sBirthday.substring(4, 6), sBirthday.substring(6, 8));
	}

	public String GetAddress(byte[] data) throws UnsupportedEncodingException
	{
		byte[] address = new byte[70];
		Util.memcpy(address, 0, data, 52, 70);
		return new String(address, "UTF-16LE");
	}

	public String GetIndentityCard(byte[] data)
			throws UnsupportedEncodingException
	{
		byte[] identity = new byte[36];
		Util.memcpy(identity, 0, data, 122, 36);
		return new String(identity, "UTF-16LE");
	}

	public String GetIssued(byte[] data) throws UnsupportedEncodingException
	{
		byte[] issued = new byte[30];
		Util.memcpy(issued, 0, data, 158, 30);
		return new String(issued, "UTF-16LE");
	}

	public String GetStartDate(byte[] data) throws UnsupportedEncodingException
	{
		byte[] start = new byte[16];
		Util.memcpy(start, 0, data, 188, 16);
		String sStart = new String(start, "UTF-16LE");
		return String.format("%s年%s月%s日", sStart.substring(0, 4),
				sStart.substring(4, 6), sStart.substring(6, 8));
	}

	public String GetEndDate(byte[] data) throws UnsupportedEncodingException
	{
		byte[] end = new byte[16];
		Util.memcpy(end, 0, data, 204, 16);
		// Trimming strips the zero-char padding, since trim removes every char up to U+0020.
		String sEnd = new String(end, "UTF-16LE").trim();

		String mEnd = "";
		String strTem;
		strTem = sEnd.substring(0, Math.min(4, sEnd.length()));
		// A value under five characters keeps at most its first four characters as they are; a
		// longer one is split 4-2-2 and joined with dots.
		if (sEnd.length() < 5)
			mEnd = strTem;
		else
			mEnd = String.format("%s.%s.%s", sEnd.substring(0, 4),
					sEnd.substring(4, 6), sEnd.substring(6, 8));
		Log.w("777", "mEnd is:" + mEnd);
		return mEnd;
	}

	/**
	 * Codes 1 through 56 map to names; any other number falls to the default, and a non-numeric
	 * code throws NumberFormatException.
	 */
	private String GetNationalFromCode(String nationalCode)
	{

		int n = Integer.valueOf(nationalCode);
		switch (n)
		{
		case 1:
			return "汉族";
		case 2:
			return "蒙古族";
		case 3:
			return "回族";
		case 4:
			return "藏族";
		case 5:
			return "维吾尔族";
		case 6:
			return "苗族";
		case 7:
			return "彝族";
		case 8:
			return "壮族";
		case 9:
			return "布依族";
		case 10:
			return "朝鲜族";
		case 11:
			return "满族";
		case 12:
			return "侗族";
		case 13:
			return "瑶族";
		case 14:
			return "白族";
		case 15:
			return "土家族";
		case 16:
			return "哈尼族";
		case 17:
			return "哈萨克族";
		case 18:
			return "傣族";
		case 19:
			return "黎族";
		case 20:
			return "傈僳族";
		case 21:
			return "佤族";
		case 22:
			return "畲族";
		case 23:
			return "高山族";
		case 24:
			return "拉祜族";
		case 25:
			return "水族";
		case 26:
			return "东乡族";
		case 27:
			return "纳西族";
		case 28:
			return "景颇族";
		case 29:
			return "柯尔克孜族";
		case 30:
			return "土族";
		case 31:
			return "达斡尔族";
		case 32:
			return "仫佬族";
		case 33:
			return "羌族";
		case 34:
			return "布朗族";
		case 35:
			return "撒拉族";
		case 36:
			return "毛难族";
		case 37:
			return "仡佬族";
		case 38:
			return "锡伯族";
		case 39:
			return "阿昌族";
		case 40:
			return "普米族";
		case 41:
			return "塔吉克族";
		case 42:
			return "怒族";
		case 43:
			return "乌孜别克族";
		case 44:
			return "俄罗斯族";
		case 45:
			return "鄂温克族";
		case 46:
			return "崩龙族";
		case 47:
			return "保安族";
		case 48:
			return "裕固族";
		case 49:
			return "京族";
		case 50:
			return "塔塔尔族";
		case 51:
			return "独龙族";
		case 52:
			return "鄂伦春族";
		case 53:
			return "赫哲族";
		case 54:
			return "门巴族";
		case 55:
			return "珞巴族";
		case 56:
			return "基诺族";
		default:
			return "其他";
		}
	}

}
