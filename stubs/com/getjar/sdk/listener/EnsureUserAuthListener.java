// Stand-in for the GetJar SDK: user auth listener.
package com.getjar.sdk.listener;

public interface EnsureUserAuthListener {
	void userAuthCompleted(com.getjar.sdk.User user);
}
