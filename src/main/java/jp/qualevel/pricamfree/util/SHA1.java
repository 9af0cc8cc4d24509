/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and returns lowercase hex, two digits per byte, 40
 * characters in all.
 */
package jp.qualevel.pricamfree.util;

import java.security.MessageDigest;

/**
 * SHA-1ハッシュ
 */
public class SHA1 {
	/**
	 * @return UTF-8のバイト列のSHA-1を16進40桁で
	 */
	public static String hexdigest(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
