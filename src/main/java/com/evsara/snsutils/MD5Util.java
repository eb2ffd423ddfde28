/*
 * Returns the lowercase hex MD5 of a string's UTF-8 bytes, always 32 characters, and rethrows
 * checked exceptions as RuntimeException.
 */
package com.evsara.snsutils;

import java.security.MessageDigest;

public class MD5Util {
	public static String getMD5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
