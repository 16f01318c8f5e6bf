/*
 * Builds Shell test input: fixed-slot card text and seeded byte patterns.
 */
package com.dallavex;

import java.nio.charset.StandardCharsets;

/** Composes a card's 256-byte text block, in the UTF-16LE slots that Shell's Get* read. */
class Cards {
	/**
	 * The widths sum to 110 characters, which is 220 bytes in UTF-16LE, so bytes 220 to 255 stay
	 * zero.
	 */
	private static final int[] SLOT_CHARS = { 15, 1, 2, 8, 35, 18, 15, 8, 8 };

	/** name, gender, nation, birthday, address, ID number, issuer, start date, end date */
	static byte[] text(String... fields)
	{
		byte[] text = new byte[256];
		int off = 0;
		for (int i = 0; i < SLOT_CHARS.length; i++)
		{
			// Left-justified and space-padded; a longer field is not cut and shifts every later
			// slot.
			String field = String.format("%-" + SLOT_CHARS[i] + "s", fields[i]);
			byte[] b = field.getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(b, 0, text, off, b.length);
			off += b.length;
		}
		return text;
	}

	/** n bytes of a pattern that differs with seed */
	static byte[] data(int n, int seed)
	{
		byte[] b = new byte[n];
		// Values wrap mod 256: seed 3 at i = 100 gives 303 & 0xFF = 0x2F.
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * seed + seed);
		return b;
	}
}
