// Stand-in for the GetJar SDK: creates the context.
package com.getjar.sdk;

public class GetJarManager {
	public static GetJarContext createContext(String appToken, String encryptionKey, android.app.Activity activity, android.os.ResultReceiver rewardsReceiver) {
		return new GetJarContext(activity, rewardsReceiver);
	}
}
