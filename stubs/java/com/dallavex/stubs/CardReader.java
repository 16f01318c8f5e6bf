/*
 * Stand-in for the Bluetooth ID-card reader, a device that can't be had here. It plays the
 * reader on the Robolectric socket that Communication opens: it reads each command frame that
 * Shell or Command sends and answers from what the caller gave it (module number, card text,
 * photo, fingerprint, new address, or no card), with the header, length and XOR check byte that
 * Communication.ReceiveMessage parses. It does nothing beyond what the library asks for.
 */
package com.dallavex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CardReader {
	private static final int PIPE_SIZE = 1024; // what Robolectric's socket pipes hold
	private static final int FAIL = 0x80;      // status for a command that finds no card

	private final byte[] moduleNumber;
	private byte[] text, photo, finger, newAddr;
	private boolean card;

	/** moduleNumber: the 16 bytes that the module-number command gives. */
	public CardReader(byte[] moduleNumber)
	{
		this.moduleNumber = moduleNumber;
	}

	/** text 256 bytes, photo 1024, finger 1024 or null for a card without one, newAddr 70. */
	public synchronized void insertCard(byte[] text, byte[] photo, byte[] finger, byte[] newAddr)
	{
		this.text = text;
		this.photo = photo;
		this.finger = finger;
		this.newAddr = newAddr;
		card = true;
	}

	public synchronized void removeCard()
	{
		card = false;
	}

	/** Answers on the socket until the library closes it. */
	public void serve(BluetoothSocket socket)
	{
		InputStream commands = shadowOf(socket).getOutputStreamSink();
		OutputStream replies = shadowOf(socket).getInputStreamFeeder();
		Thread t = new Thread(() -> {
			try
			{
				for (byte[] frame; (frame = readFrame(commands)) != null;)
				{
					byte[] reply = answer(frame);
					if (reply != null)
						send(reply, replies, socket.getInputStream());
				}
			} catch (IOException | InterruptedException e)
			{
				// the link was closed
			}
		}, "CardReader");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Reads one frame: AA AA AA 96 69 (reader commands) or AA AA AA AA 9A A9 (link commands),
	 * a big-endian length, then that many bytes. Returns header byte 3 or 4 (0x96 or 0x9A)
	 * followed by the length bytes and body, or null when the link is closed.
	 */
	private static byte[] readFrame(InputStream in) throws IOException
	{
		int run = 0, b;
		while ((b = in.read()) >= 0)
		{
			if (b == 0xAA)
			{
				run++;
				continue;
			}
			boolean header = run >= 3 && (b == 0x96 || b == 0x9A);
			run = 0;
			if (!header || in.read() != (b == 0x96 ? 0x69 : 0xA9))
				continue;
			int hi = in.read(), lo = in.read();
			if (lo < 0)
				return null;
			byte[] frame = new byte[3 + hi * 256 + lo];
			frame[0] = (byte) b;
			frame[1] = (byte) hi;
			frame[2] = (byte) lo;
			for (int i = 3; i < frame.length; i++)
			{
				if ((b = in.read()) < 0)
					return null;
				frame[i] = (byte) b;
			}
			return frame;
		}
		return null;
	}

	/** The reply to a frame, or null when the frame is malformed or asks for nothing known. */
	private synchronized byte[] answer(byte[] frame)
	{
		int check = 0;
		for (int i = 1; i < frame.length; i++)
			check ^= frame[i];
		if (check != 0 || frame.length < 6)
			return null;
		int cmd = (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF);
		if (frame[0] == (byte) 0x9A)
			return cmd == 0x0131 ? linkAck() : null;
		int status = card ? 0x90 : FAIL;
		byte[] t = card ? text : new byte[256], p = card ? photo : new byte[1024];
		switch (cmd)
		{
		case 0x12FF:
			return reply(0x90, moduleNumber);
		case 0x2001:
			return reply(card ? 0x9F : FAIL, new byte[4]);
		case 0x2002:
			return reply(status, new byte[8]);
		case 0x3001:
			return reply(status, lengths(256, 1024), t, p);
		case 0x3010:
			if (card && finger != null)
				return reply(status, lengths(256, 1024, 1024), t, p, finger);
			return reply(status, lengths(256, 1024, 0), t, p);
		case 0x3003:
			return reply(status, card ? newAddr : new byte[70]);
		default:
			return null;
		}
	}

	private static byte[] lengths(int... lens)
	{
		byte[] b = new byte[lens.length * 2];
		for (int i = 0; i < lens.length; i++)
		{
			b[2 * i] = (byte) (lens[i] >> 8);
			b[2 * i + 1] = (byte) lens[i];
		}
		return b;
	}

	/** AA AA AA 96 69, length, 00 00 status, the parts, XOR check of length and body. */
	private static byte[] reply(int status, byte[]... parts)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0);
		body.write(0);
		body.write(status);
		for (byte[] p : parts)
			body.write(p, 0, p.length);
		int len = body.size() + 1;
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 }, 0, 5);
		f.write(len >> 8);
		f.write(len);
		f.write(body.toByteArray(), 0, body.size());
		return withCheck(f, 5);
	}

	/** AA AA AA AA 9A A9 00 02 00 and the check byte, by Command's rule. */
	private static byte[] linkAck()
	{
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x9A, (byte) 0xA9, 0x00, 0x02, 0x00 }, 0, 9);
		return withCheck(f, 6);
	}

	/** Appends the XOR of the bytes from index from on. */
	private static byte[] withCheck(ByteArrayOutputStream f, int from)
	{
		byte[] b = f.toByteArray();
		int check = 0;
		for (int i = from; i < b.length; i++)
			check ^= b[i];
		f.write(check);
		return f.toByteArray();
	}

	/** Writes no more than the pipe has room for, so the writer never sleeps on a full pipe. */
	private static void send(byte[] reply, OutputStream out, InputStream peer)
			throws IOException, InterruptedException
	{
		for (int off = 0; off < reply.length;)
		{
			int n = Math.min(PIPE_SIZE - peer.available(), reply.length - off);
			if (n <= 0)
			{
				Thread.sleep(1);
				continue;
			}
			out.write(reply, off, n);
			out.flush();
			off += n;
		}
	}
}
