/*
 * A singleton that keeps the current Activity and one pending share action; startSession must run
 * first, because login uses that activity. When no Facebook user id is stored, startAction keeps
 * the action and launches login. onActivityResult, which the activity must call, stores the
 * returned id and token and replays the action. The pending action survives activity recreation
 * through onSaveInstanceState and the saved Bundle passed to startSession.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// Facebook is reached by Intents: its login screen answers with the user id and token; feed and invite are its web dialogs.
public class SNSFacebookHelper {
	public static final int LOGIN_REQUEST = 64206;
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	private static SNSFacebookHelper gHelper = null;
	private Activity activity = null;
	private int pendingAction = 0;

	public static SNSFacebookHelper getHelper() {
		if (gHelper == null) {
			gHelper = new SNSFacebookHelper();
		}
		return gHelper;
	}

	public void startSession(Activity act, Bundle savedInstanceState) {
		activity = act;
		if (savedInstanceState != null) {
			pendingAction = savedInstanceState.getInt("kFacebookPendingAction");
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("kFacebookPendingAction", pendingAction);
	}

	private String appID() {
		return SNSConfigManager.getConfigManager().getSystemInfoValue("kFacebookAppID");
	}

	public void login() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Started on the UI thread; the answer returns to onActivityResult under
				// LOGIN_REQUEST.
				activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("client_id", appID()), LOGIN_REQUEST);
			}
		});
	}

	public void logout() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// Clearing the stored id makes the next startAction go through login again.
		mgr.setNSDefaultValue("kFacebookUserID", null);
		mgr.setNSDefaultValue("kFacebookToken", null);
	}

	// 1 publish a feed story, 2 invite friends, 3 ask the player which of the two
	public void startAction(int action) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String link = Uri.encode("https://play.google.com/store/apps/details?id=" + mgr.getPackageID());
		// Login is checked before the action number, so any action is kept and replayed after
		// login; action 0 is not replayed.
		if (mgr.getNSDefaultValue("kFacebookUserID") == null) {
			pendingAction = action;
			login();
		} else if (action == 1) {
			mgr.openURLByBrowser("https://www.facebook.com/dialog/feed?app_id=" + appID() + "&link=" + link);
		} else if (action == 2) {
			mgr.openURLByBrowser("https://www.facebook.com/dialog/apprequests?app_id=" + appID() + "&message=" + Uri.encode("Come and play slots with me!"));
		} else if (action == 3) {
			mgr.showAlertDialog("Facebook", "Share the game on your wall or invite your friends?", new String[] { "Share", "Invite" }, new SNSDialogListener() {
				public void onButtonClick(int btnIdx) {
					// Share is button 0 and Invite is button 1, so btnIdx + 1 gives action 1 or 2.
					startAction(btnIdx + 1);
				}
			});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST) {
			return;
		}
		int action = pendingAction;
		// Cleared before the result is checked, so a canceled or failed login drops the pending
		// action.
		pendingAction = 0;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("user_id") != null) {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			mgr.setNSDefaultValue("kFacebookUserID", data.getStringExtra("user_id"));
			mgr.setNSDefaultValue("kFacebookToken", data.getStringExtra("access_token"));
			if (action > 0) {
				startAction(action);
			}
		}
	}
}
