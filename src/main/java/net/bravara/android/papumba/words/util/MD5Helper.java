package net.bravara.android.papumba.words.util;

import java.security.MessageDigest;

public class MD5Helper {
	/** The MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits. */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives 0 to 255, so each byte is exactly two digits; %02x pads, so 10
				// becomes "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always present.
			throw new IllegalStateException(e);
		}
	}
}
