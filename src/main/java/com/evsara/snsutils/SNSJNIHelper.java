package com.evsara.snsutils;

public class SNSJNIHelper {
	private static SNSJNIHelper gHelper = null;

	public static SNSJNIHelper getHelper() {
		if (gHelper == null) {
			gHelper = new SNSJNIHelper();
		}
		return gHelper;
	}

	// the engine signs with its own key
	public native String getHashOfString(String text);
}
