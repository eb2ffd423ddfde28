/*
 * Each static getter reads, on every call, the current default locale's language or country, or
 * the Android build's release, model or brand.
 */
package com.evsara.snsutils;

import android.os.Build;

import java.util.Locale;

public class SNSMiscUtil {
	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}
}
