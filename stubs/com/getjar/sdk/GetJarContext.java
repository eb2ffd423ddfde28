// Stand-in for the GetJar SDK: holds the Activity and the rewards receiver.
package com.getjar.sdk;

public class GetJarContext {
	final android.app.Activity activity;
	final android.os.ResultReceiver receiver;

	GetJarContext(android.app.Activity activity, android.os.ResultReceiver receiver) {
		this.activity = activity;
		this.receiver = receiver;
	}
}
