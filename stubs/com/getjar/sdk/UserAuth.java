// Stand-in for the GetJar SDK: the device account is picked.
package com.getjar.sdk;

import com.getjar.sdk.listener.EnsureUserAuthListener;

public class UserAuth {
	public UserAuth(GetJarContext context) {
	}

	public void ensureUserAsync(String title, EnsureUserAuthListener l) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> l.userAuthCompleted(new User()));
	}
}
