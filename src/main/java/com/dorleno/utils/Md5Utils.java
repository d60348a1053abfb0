/*
 * Computes an MD5 digest of a string and formats it as lowercase hex.
 */
package com.dorleno.utils;

import java.security.MessageDigest;

public class Md5Utils {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String md5(String s) {
		if (s == null)
			return null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the bytes hashed for non-ASCII text
			// depend on it.
			md.update(s.getBytes());
			return new String(toHex(md.digest()));
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static char[] toHex(byte[] bytes) {
		final int len = bytes.length;
		char[] buff = new char[len << 1];
		for (int i = 0, j = 0; i < len; i++) {
			// Masking before shifting drops sign extension, so byte 0xAB becomes a then b, and 16
			// digest bytes give 32 characters.
			buff[j++] = HEX_DIGITS[(bytes[i] & 0xf0) >>> 4];
			buff[j++] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return buff;
	}
}
