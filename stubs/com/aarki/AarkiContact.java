// Stand-in for the Aarki SDK: app registration.
package com.aarki;

public class AarkiContact {
	public static void registerApp(android.app.Activity activity, String clientSecurityKey, String appId) {
	}
}
