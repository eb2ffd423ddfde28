/*
 * Reads a stream fully as UTF-8 text and writes text as UTF-8 to a stream or a file.
 * readTextFromInputStream closes the stream it is given, and writeTextToFile replaces any existing
 * file and returns false instead of throwing.
 */
package com.evsara.snsutils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SNSFileUtil {
	public static String readTextFromInputStream(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	public static void writeTextToOutputStream(OutputStream out, String text) throws Exception {
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	public static boolean writeTextToFile(String path, String text) {
		try (OutputStream out = new FileOutputStream(path)) {
			writeTextToOutputStream(out, text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
