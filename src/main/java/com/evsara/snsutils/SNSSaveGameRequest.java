/*
 * Uploads the local save to the game server. start first checks that uploads are enabled, that a
 * session key exists and that a recovered save is not too old. It then packs user info and game
 * data into one length-prefixed string, signs it and posts it with this object as the handler. On
 * an accepted reply, onSuccess records the server's save ID and today's date and clears the
 * recovered-save flag. Every other outcome only logs through loadFailed.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSSaveGameRequest extends AsyncHttpResponseHandler{	
	String respHash = null;
	
	public void start() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();	
	
		int disableUploadSave = mgr.getConfigInt("kDisableUploadSave");
		if (disableUploadSave == 1) {//disable upload saveData by kDisableUploadSave
			loadFailed();
			return;
		}	
		
		String sessionKey = mgr.getConfigValue("sessionKey");
		if (sessionKey==null || sessionKey.length()==0) {//no sessionKey
			loadFailed();
			return;
		}
		
		// Resource slots map as 3 to Exp, 4 to Level, 2 to Leaf and 1 to Gold, and the Exp value
		// also serves as the save ID below.
		SNSGameDataListener data = mgr.getGameDataListener();
		int exp = data.getGameResource(3);
		int level = data.getGameResource(4);
		int leaf = data.getGameResource(2);
		int gold = data.getGameResource(1);
		
		final String gameData = data.exportToString();
		final int saveTime = (int)mgr.getCurrentTime();	
		final String uid = mgr.getCurrentUserID();
		String sVer = "3";
		
		JSONObject userInfo = new JSONObject();
		// If a put throws, the remaining keys are skipped and the upload goes on with a partial
		// user object.
		try {
			userInfo.put("UID", uid);
			userInfo.put("Exp", exp);
			userInfo.put("Level", level);
			userInfo.put("Leaf", leaf);
			userInfo.put("Gold", gold);
			userInfo.put("SaveTime", saveTime);
			userInfo.put("deviceInfo", mgr.getDeviceInfo());
		} catch (Exception ex) {}
		String userStr = userInfo.toString();
		
		// Each part is prefixed with its length so the two can be split apart: a 40-character user
		// string and 100 characters of game data give |SNSUserInfo|40|…|SAVEDATA|100|….
		final String saveStr = "|SNSUserInfo|"+userStr.length()+"|"+userStr+"|SAVEDATA|"+gameData.length()+"|"+gameData;
		int isUsingRecover = mgr.getConfigInt("kIsRecoveredSaveFile");
		int minSaveID = mgr.getConfigInt("kMinUploadSaveID");
		
		// For example, a recovered save with Exp 120 and a kMinUploadSaveID of 150 is not
		// uploaded.
		if (isUsingRecover==1 && exp<minSaveID) {	//is using recovered savefile older than the minimum upload saveID
			loadFailed();
			return;	
		} 		
		
		// These are written before the post, so they stay set even if the upload later fails.
		mgr.setSaveID(exp);	
		mgr.setNSDefaultInt("kLastUploadTimeKey", saveTime);
		
		String action = "save";
		// The signed text joins action, time, session key and save string in that order, and its
		// MD5 goes to the native helper; the time and saveInfo parameters below carry the same
		// values that went into it.
		String text = String.format("%s-%d-%s-%s", action, saveTime, sessionKey, saveStr);
		String textMD5 = MD5Util.getMD5String(text);
		String sig = SNSJNIHelper.getHelper().getHashOfString(textMD5);
		
		String server = mgr.getGameServerURL();
		String urlpath = server+"syncSave2.php";
		mgr.logErrorInfo("request url:"+urlpath);

		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("time", String.valueOf(saveTime));
		params.put("saveID", String.valueOf(exp));
		params.put("loadOldSave", "0");
		params.put("sVer", sVer);
		params.put("sessionKey", sessionKey);
		params.put("saveInfo", saveStr);
		params.put("userZip", "0");
		params.put("osType", "1");
		params.put("sig", sig);
		mgr.logErrorInfo(params.toString());
		
		SNSHttpHelper.post(urlpath, params, this, 30);	
	}

	private void loadFailed() {//an upload is no stage of the loader, so it advances none
		SNSConfigManager.getConfigManager().logErrorInfo("save not uploaded");
	}	
	
	@Override
    public void onSuccess(String content) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();			
		try {
			JSONObject resp = new JSONObject(content);		
			// A missing or non-numeric success field reads as 0 and is treated as a rejected
			// upload.
			int srsSuccess = resp.optInt("success");
			if (srsSuccess == 0) {
				mgr.logErrorInfo("invalid response of syncSave2: \n"+content);
				this.loadFailed();
			} 
			else {
				mgr.logErrorInfo("request syncSave2 ok: \n"+content);
				// SNSServerHelper's daily upload check compares these two stored values against
				// the local save ID and today's date.
				int saveID = resp.optInt("saveID");
				mgr.setConfigInt("kLastUploadSaveID", saveID);
				
				int today = mgr.getTodayDate();
				mgr.setConfigInt("kLastUploadSaveDate", today);	
				// Once a recovered save has been accepted, the minimum-save-ID check in start no
				// longer applies.
				if (mgr.getConfigInt("kIsRecoveredSaveFile")==1) {
					mgr.setConfigInt("kIsRecoveredSaveFile", 0);
				}
			}
		} catch (Exception e) {
			mgr.logErrorInfo("failed to parse response of getStatus3: \n"+content);
			mgr.logException(e);	
			this.loadFailed();
		}		
    }
    
	@Override
    public void onFailure(Throwable e, String errorResponse) {
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:"+errorResponse);
    	this.loadFailed();
	}
	
	@Override
	public void onReceiveHeaders(Header headers[]) {
        // Same exact-name match as in the payment request, so the last Sg-Hash-Info header wins.
        for(int i=0; i<headers.length; i++){
            Header h = headers[i];
            if (h.getName().compareTo("Sg-Hash-Info") == 0) {
            	respHash = h.getValue();
            }
        }
	}
}
