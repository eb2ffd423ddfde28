/*
 * Fetches the player's save from the server and imports it, then reports to SNSServerHelper's
 * loadFinished whether the request was skipped, failed or succeeded. start signs the action, time
 * and sessionKey and posts them to syncSave2.php with a 30 second timeout. The response handler
 * extracts the game data from saveInfo and, if the import succeeds, records the save id.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SNSLoadGameRequest extends AsyncHttpResponseHandler {
	public void start() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String sessionKey = mgr.getConfigValue("sessionKey");
		// With no session key, nothing is requested and loading finishes at once.
		if (sessionKey == null || sessionKey.length() == 0) {
			loadFinished();
			return;
		}
		String action = "load";
		int time = (int) mgr.getCurrentTime();
		String text = String.format("%s-%d-%s", action, time, sessionKey);
		// The signed text is "load-<time>-<sessionKey>", and its MD5 hex goes through the same
		// native hash used for config files.
		String sig = SNSJNIHelper.getHelper().getHashOfString(MD5Util.getMD5String(text));

		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("time", String.valueOf(time));
		params.put("sessionKey", sessionKey);
		params.put("osType", "1");
		params.put("sig", sig);
		String urlpath = mgr.getGameServerURL() + "syncSave2.php";
		mgr.logErrorInfo("request url:" + urlpath);
		SNSHttpHelper.post(urlpath, params, this, 30);
	}

	private void loadFinished() {
		SNSServerHelper.getHelper().loadFinished();
	}

	@Override
	public void onSuccess(String content) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		try {
			JSONObject resp = new JSONObject(content);
			String saveInfo = resp.optString("saveInfo");
			int start = saveInfo.indexOf("|SAVEDATA|");
			if (resp.optInt("success") == 0 || start < 0) {
				mgr.logErrorInfo("invalid response of syncSave2 load: \n" + content);
			} else {
				start += "|SAVEDATA|".length();
				// After |SAVEDATA| come a length, a '|' and the data; for example
				// "..|SAVEDATA|5|abcde.." gives length 5 and data "abcde".
				int sep = saveInfo.indexOf('|', start);
				int length = Integer.parseInt(saveInfo.substring(start, sep));
				String gameData = saveInfo.substring(sep + 1, sep + 1 + length);
				if (mgr.getGameDataListener().importFromString(gameData)) {
					int saveID = resp.optInt("saveID");
					mgr.setConfigInt("kIsRecoveredSaveFile", 1);
					mgr.setConfigInt("kMinUploadSaveID", saveID);
					mgr.setSaveID(saveID);
				}
			}
		} catch (Exception e) {
			// A malformed length or data that is too short throws here and is only logged;
			// loadFinished still follows.
			mgr.logException(e);
		}
		loadFinished();
	}

	@Override
	public void onFailure(Throwable e, String errorResponse) {
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to load save from syncSave2.php:" + errorResponse);
		loadFinished();
	}
}
