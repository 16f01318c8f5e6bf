/*
 * Checks Command's frame builders and reply parsers against frames built here by the same rule,
 * then changes one byte or drops the last one to show that each parser gives an empty array or
 * false.
 */
package com.dallavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, so that GetDValue loads Shell in the same sandbox as the other tests
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	private static final int[] HEADER = { 0xAA, 0xAA, 0xAA, 0xAA, 0x9A, 0xA9 };

	/** header, big-endian length of body + 1, body, XOR check of bytes 6 to the end */
	private static byte[] frame(byte... body)
	{
		// The frame is the header, two length bytes, the body and one check byte; body 00 15, for
		// example, gives length 00 03 and check 00^03^00^15 = 16.
		byte[] f = new byte[HEADER.length + 3 + body.length];
		for (int i = 0; i < HEADER.length; i++)
			f[i] = (byte) HEADER[i];
		f[6] = (byte) ((body.length + 1) >> 8);
		f[7] = (byte) (body.length + 1);
		System.arraycopy(body, 0, f, 8, body.length);
		// The last byte starts at zero from allocation, so XOR-ing into it in place leaves it
		// holding the check of bytes 6 to the second-last.
		for (int i = 6; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		return f;
	}

	private static byte[] with(byte[] b, int index, int value)
	{
		byte[] c = b.clone();
		c[index] = (byte) value;
		return c;
	}

	@Test
	public void buildsFramesWithLengthAndCheckByte()
	{
		assertArrayEquals(frame((byte) 0x00, (byte) 0x15), Command.GetPNoCommand());
		assertArrayEquals(frame((byte) 0x01, (byte) 0x30), Command.GetStartSynchronizedCommand());
		assertArrayEquals(frame((byte) 0x01, (byte) 0x31), Command.GetEndSynchronizedCommand());
		byte[] data = Cards.data(36, 9);
		byte[] m = new byte[38], h = new byte[38];
		m[0] = h[0] = 0x01;
		m[1] = 0x06;
		h[1] = 0x08;
		System.arraycopy(data, 0, m, 2, 36);
		System.arraycopy(data, 0, h, 2, 36);
		assertArrayEquals(frame(m), Command.GetMCommand(data));
		assertArrayEquals(frame(h), Command.GetHCommand(data));
		// 36 bytes build a frame; 35 or 37 give an empty array instead of a shorter or longer
		// frame.
		assertEquals(0, Command.GetMCommand(new byte[35]).length);
		assertEquals(0, Command.GetHCommand(new byte[37]).length);
		assertArrayEquals(frame((byte) 0x00), Command.GetResponseCommand(true));
		assertArrayEquals(frame((byte) 0x01), Command.GetResponseCommand(false));
	}

	@Test
	public void repliesGiveTheirPayloadOnlyWithGoodHeaderLengthAndCheck()
	{
		byte[] pno = new byte[33];
		System.arraycopy(Cards.data(32, 5), 0, pno, 1, 32);
		byte[] pnoReply = frame(pno);
		// The payload is the 32 bytes after the body's first byte; byte 4 breaks the header, and
		// byte 20 is payload (60 for seed 5), so zeroing it breaks only the check.
		assertArrayEquals(Cards.data(32, 5), Command.ReturnPNOValue(pnoReply));
		assertEquals(0, Command.ReturnPNOValue(with(pnoReply, 4, 0x9B)).length);
		assertEquals(0, Command.ReturnPNOValue(with(pnoReply, 20, 0)).length);

		byte[] i = new byte[38];
		i[0] = 0x01;
		i[1] = 0x07;
		System.arraycopy(Cards.data(36, 3), 0, i, 2, 36);
		byte[] iReply = frame(i);
		assertArrayEquals(Cards.data(36, 3), Command.GetIValue(iReply));
		assertEquals(0, Command.GetIValue(with(iReply, 0, 0xAB)).length);
		assertEquals(0, Command.GetIValue(with(iReply, 20, 0)).length);
		// Cutting 47 bytes to 46 loses the check byte, and the parser rejects the frame.
		assertEquals(0, Command.GetIValue(java.util.Arrays.copyOf(iReply, 46)).length);

		byte[] ack = Command.GetResponseCommand(true);
		assertTrue(Command.ValidateSendResult(ack));
		assertFalse(Command.ValidateSendResult(Command.GetResponseCommand(false)));
		// Byte 5 is the header's last byte, A9.
		assertFalse(Command.ValidateSendResult(with(ack, 5, 0xA8)));

		byte[] found = frame((byte) 0x01, (byte) 0x0C);
		assertTrue(Command.ValidFindCardCommand(found));
		assertFalse(Command.ValidFindCardCommand(with(found, 2, 0)));
		// Byte 10 is the check, 00^03^01^0C = 0E, so zeroing it makes the frame fail.
		assertFalse(Command.ValidFindCardCommand(with(found, 10, 0)));
	}

	@Test
	public void dValueTakesThe1280BytesOfA1291ByteFrame()
	{
		byte[] d = new byte[1282];
		d[0] = 0x01;
		System.arraycopy(Cards.data(1280, 13), 0, d, 2, 1280);
		byte[] reply = frame(d);
		// 1291 = 6 header + 2 length + 1282 body + 1 check; the length field holds 1283.
		assertEquals(1291, reply.length);
		assertArrayEquals(Cards.data(1280, 13), Command.GetDValue(reply));
		// XOR with 0x55 always changes the byte, whatever its value was.
		assertEquals(0, Command.GetDValue(with(reply, 600, 0x55 ^ reply[600])).length);
		assertEquals(0, Command.GetDValue(java.util.Arrays.copyOf(reply, 1290)).length);
	}
}
