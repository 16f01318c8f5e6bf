/*
 * Drives Shell end to end over a Robolectric RFCOMM socket that CardReader answers. Each test
 * starts connected and initialised with TEXT_A inserted. It then checks the files written, the
 * decoded text, the module number, card search, the fingerprint and address replies, photo
 * results, and the errors once the card or link is gone.
 */
package com.dallavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;

import com.dallavex.stubs.CardReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	// heads 0x0102 and 0x0304, words 87654321 and 4000000000, then a word that is not used
	private static final byte[] MODULE = { 2, 1, 4, 3, (byte) 0xB1, 0x7F, 0x39, 0x05, 0x00, 0x28, 0x6B, (byte) 0xEE, 9, 9, 9, 9 };
	/**
	 * TEXT_A has gender 2 and nation 03; TEXT_B has a 29 February birthday and 长期 in place of an
	 * end date.
	 */
	private static final byte[] TEXT_A = Cards.text("李四", "2", "03", "19851231", "上海市黄浦区人民大道200号",
			"31010119851231002X", "上海市公安局黄浦分局", "20150601", "20350601");
	private static final byte[] TEXT_B = Cards.text("王五", "1", "05", "20000229", "新疆乌鲁木齐市天山区",
			"650102200002290017", "乌鲁木齐市公安局", "20100101", "长期");

	private Context context;
	private BluetoothDevice device;
	private CardReader reader;
	private Shell shell;

	@Before
	public void connect() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		// CardReader is made before Shell, and serve then attaches to Communication.mSocket, which
		// new Shell has set; Init runs last so that every test starts initialised.
		reader = new CardReader(MODULE);
		reader.insertCard(TEXT_A, Cards.data(1024, 3), null, Cards.data(70, 5));
		shell = new Shell(context, device);
		reader.serve(Communication.mSocket);
		shell.Init();
	}

	private byte[] file(String name) throws Exception
	{
		// Shell writes its output files into the app's files directory, and this helper reads them
		// back from there.
		return Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
	}

	@Test
	public void registerOpensRfcommLinkToTheDevice() throws Exception
	{
		assertTrue(shell.Register());
		BluetoothSocket socket = Communication.mSocket;
		assertTrue(socket.isConnected());
		assertEquals(device, socket.getRemoteDevice());
		assertEquals(BluetoothSocket.TYPE_RFCOMM, socket.getConnectionType());
	}

	@Test
	public void initAndReadCardStoreTextPhotoAndReply() throws Exception
	{
		assertEquals(globalEnum.INITIAL_SUCCESS, shell.Init());
		assertEquals(globalEnum.GetDataSuccess, shell.ReadCard());
		assertArrayEquals(TEXT_A, file("wz.txt"));
		assertArrayEquals(Cards.data(1024, 3), file("zp.wlt"));
		// 1295 is the length of CardReader's whole reply: 5 header, 2 length, 3 status, 4
		// length-field, 256 text, 1024 photo and 1 check byte.
		assertEquals(1295, file("zp2.wlt").length);
	}

	@Test
	public void readCardFailsWithoutCardOrLink() throws Exception
	{
		reader.removeCard();
		// With no card the result is D_ERROR; after Destroy the link is gone and the result
		// becomes CONNECT_ERROR.
		assertEquals(globalEnum.D_ERROR, shell.ReadCard());
		shell.Destroy();
		assertEquals(globalEnum.CONNECT_ERROR, shell.ReadCard());
	}

	@Test
	public void moduleNumberIsFormattedAndKept()
	{
		// The heads print in decimal, 0x0102 as 258 and 0x0304 as 772, joined by '.', and the two
		// words follow after '-'; 4000000000 is past int range, so gBh has to hold a long.
		assertEquals("258.772-87654321-4000000000", shell.GetPNOStr());
		assertEquals(87654321L, shell.gRq);
		assertEquals(4000000000L, shell.gBh);
	}

	@Test
	public void moduleNumberIsEmptyWhenNothingComesBack() throws Exception
	{
		shell.Destroy();
		// With the link closed no reply comes, and GetPNOStr gives an empty string without
		// throwing.
		assertEquals("", shell.GetPNOStr());
	}

	@Test
	public void searchAndSelectFindTheCard()
	{
		assertTrue(shell.SearchCard());
		assertTrue(shell.SelectCard());
	}

	@Test
	public void searchWithoutCardFailsAndLogs() throws Exception
	{
		reader.removeCard();
		assertFalse(shell.SearchCard());
		assertFalse(shell.SelectCard());
		// The failure is logged to log.txt in the external files directory, so Shell has set
		// Common.logDir.
		String log = new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "log.txt").toPath()));
		assertTrue(log.contains("SearchCard"));
	}

	@Test
	public void fingerprintIsHandedOnOnce() throws Exception
	{
		reader.insertCard(TEXT_B, Cards.data(1024, 7), Cards.data(1024, 11), Cards.data(70, 5));
		assertTrue(shell.ReadCardWithFinger());
		assertArrayEquals(TEXT_B, shell.wzTxt);
		assertArrayEquals(Cards.data(1024, 7), file("zp.wlt"));
		byte[] finger = new byte[1024];
		// GetFingerData gives the fingerprint once; a second call, or a read of a card without
		// one, gives false.
		assertTrue(shell.GetFingerData(finger));
		assertArrayEquals(Cards.data(1024, 11), finger);
		assertFalse(shell.GetFingerData(finger));

		reader.insertCard(TEXT_A, Cards.data(1024, 3), null, Cards.data(70, 5));
		assertTrue(shell.ReadCardWithFinger());
		assertArrayEquals(TEXT_A, shell.wzTxt);
		assertFalse(shell.GetFingerData(finger));
	}

	@Test
	public void cardTextIsDecodedOnce() throws Exception
	{
		// Before any ReadCard there is no text to decode, so the failure message comes back.
		assertEquals("读取身份证信息文件失败！", shell.ReadCardInfo());
		shell.GetPNOStr();
		shell.ReadCard();
		String info = shell.ReadCardInfo();
		// Gender 2 shows as 女 and nation 03 as 回族; the start date is written with 年月日, but the end
		// date keeps dots.
		assertTrue(info, info.matches("姓名：李四 +性别：女 民族：回族 出生日期：1985年12月31日 住址：上海市黄浦区人民大道200号 +"
				+ "身份证号：31010119851231002X 签发机关：上海市公安局黄浦分局 +有效期：2015年06月01日-2035.06.01"));
		assertTrue(Shell.tmpStr.matches("[0-9A-F]{16}"));
		// Decoding consumes the text, so a second ReadCardInfo fails like the first.
		assertEquals("读取身份证信息文件失败！", shell.ReadCardInfo());

		reader.insertCard(TEXT_B, Cards.data(1024, 7), null, Cards.data(70, 5));
		shell.ReadCard();
		byte[] raw = shell.GetCardInfoBytes();
		assertArrayEquals(TEXT_B, raw);
		assertEquals("王五", shell.GetName(raw).trim());
		assertEquals("长期", shell.GetEndDate(raw));
		// GetCardInfoBytes works only once as well: the second call gives an empty array.
		assertEquals(0, shell.GetCardInfoBytes().length);
	}

	@Test
	public void genderNationAndDateRules() throws Exception
	{
		// Gender 1 gives 男, and 2 and 9 give 女; nation 01 is 汉族, 56 is 基诺族, and 57 falls to 其他.
		assertEquals("男", shell.GetGender(Cards.text("", "1", "01", "", "", "", "", "", "")));
		assertEquals("女", shell.GetGender(Cards.text("", "9", "01", "", "", "", "", "", "")));
		assertEquals("汉族", shell.GetNational(Cards.text("", "1", "01", "", "", "", "", "", "")));
		assertEquals("基诺族", shell.GetNational(Cards.text("", "1", "56", "", "", "", "", "", "")));
		assertEquals("其他", shell.GetNational(Cards.text("", "1", "57", "", "", "", "", "", "")));
		assertEquals("2035.06.01", shell.GetEndDate(TEXT_A));
	}

	@Test
	public void newAddressIsTakenFromTheReply()
	{
		byte[] addr = new byte[70];
		// ReadNewAddr copies the 70-byte address reply into the caller's array.
		assertTrue(shell.ReadNewAddr(addr));
		assertArrayEquals(Cards.data(70, 5), addr);
	}

	@Test
	public void photoWithLicenceFileEndsInTheDecoderRefusal() throws Exception
	{
		String files = context.getFilesDir() + "/";
		// The result is -2 while zp.wlt does not exist; after a read it is -3, the decoder's
		// refusal.
		assertEquals(-2, shell.GetPic(files, files)); // no zp.wlt yet
		shell.ReadCard();
		assertEquals(-3, shell.GetPic(files, files));
	}

	@Test
	public void photoThroughSdkChecksReadAndFolderBeforeTheDecoderRefusal() throws Exception
	{
		String files = context.getFilesDir() + "/";
		// The result is -6 before any read, -1 after a read while the sdseslib folder is missing,
		// and -3 once the folder exists.
		assertEquals(-6, shell.GetPic(files));
		shell.ReadCard();
		assertEquals(-1, shell.GetPic(files));
		shell.ReadCard();
		new File(Environment.getExternalStorageDirectory(), "sdseslib").mkdirs();
		assertEquals(-3, shell.GetPic(files));
	}

	@Test
	public void endCommunicationNeedsTheReadersAcknowledgement() throws Exception
	{
		// EndCommunication gives true only when the reader acknowledges the link command; after
		// Destroy no acknowledgement comes, so it gives false.
		assertTrue(shell.EndCommunication());
		shell.Destroy();
		assertFalse(shell.EndCommunication());
	}

	@Test
	public void keyCodes() throws Exception
	{
		byte[] sid = { (byte) 0xB1, 0x7F, 0x39, 0x05, 0x7B, 0, 0, 0 };
		// Both numbers pack little-endian, four bytes each: 87654321 as B1 7F 39 05 and 123 as 7B
		// 00 00 00. The string form gives the same bytes, and its last 18 digits are the two
		// numbers, 8 and 10 digits wide.
		assertArrayEquals(sid, Shell.GetSID(87654321L, 123L));
		assertArrayEquals(sid, Shell.GetSID("0501876543210000000123"));
		assertEquals("0AFF", Shell.HexToString(new byte[] { 0x0A, (byte) 0xFF }, 2));
		assertTrue(Shell.MakeCode(sid).matches("[0-9A-F]{16}"));
	}
}
