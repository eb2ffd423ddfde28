/*
 * Drives app start-up and lifecycle handling around the game server. A single shared instance runs
 * the load sequence as a state machine. startGame requests server status, and each loadFinished
 * call moves from status to save data to items, then starts the game scene once; a reload state
 * handles the app's return to the foreground. setActivity or initSession must run first, because
 * they set mgr and later methods use it directly. The remaining methods pass lifecycle events on
 * to analytics, billing, Facebook and save upload.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.growmobile.GrowMobileSDK;
import com.tapjoy.TapjoyConnect;

public class SNSServerHelper {
	public static final int STATE_NONE = 0;
	public static final int STATE_LOAD_STATUS = 1;
	public static final int STATE_LOAD_SAVE_DATA = 2;
	public static final int STATE_LOAD_ITEMS = 3;
	public static final int STATE_LOAD_LANGUAGE = 4;
	public static final int STATE_SYNC_TIME = 5;	
	public static final int STATE_RELOAD_STATUS = 6;	//load statusInfo when app goes foreground
	
	/**
	 * Cleared by onDestroy, so the next getHelper builds a fresh instance with m_bStarted false.
	 */
	static SNSServerHelper gServerHelper = null;
	
	private Activity mainActivity = null;
	private SNSConfigManager mgr = null;
	private SNSApplicationListener appDelegate = null;
	/**
	 * Set once by startGameScene, and onApplicationGoesForground does nothing until it is true.
	 */
	Boolean m_bStarted = false;
	
	private int m_iHelperState = STATE_NONE;
	/**
	 * Records when the app went to the background, so that onApplicationGoesForground can skip
	 * quick resumes.
	 */
	private long sleepTime = 0;

	public static SNSServerHelper getHelper() {
		if (gServerHelper == null) {
			gServerHelper = new SNSServerHelper();
		}
		return gServerHelper;
	}
		
	public void setAppDelegate(SNSApplicationListener app) {
		appDelegate = app;
	}
	
	public void setActivity(Activity act) {
		mainActivity = act;
		mgr = SNSConfigManager.getConfigManager();		
		mgr.setContext(act);
		
		String growMobileKey = mgr.getSystemInfoValue("kGrowMobileAppKey");
		String growMobileSecret = mgr.getSystemInfoValue("kGrowMobileAppSecret");
		
		// GrowMobile is turned on only when both key and secret are longer than 3 characters;
		// otherwise the flag is left as it was.
		if (growMobileKey!=null && growMobileKey.length()>3 && growMobileSecret!=null && growMobileSecret.length()>3){
			mgr.m_bIsGrowMobileEnabled = true;  
			GrowMobileSDK.initialize(act, growMobileKey, growMobileSecret);
		}
	}
	
	public void initSession(Activity act) {//called when app is created
		mainActivity = act;	
		mgr = SNSConfigManager.getConfigManager();
		mgr.setContext(act);
		
		// Counts launches in persistent defaults and clears any pending force-quit flag.
		int playTimes = mgr.getNSDefaultInt("playTimes");
		mgr.setNSDefaultInt("playTimes", playTimes+1);		
		if (mgr.getNSDefaultInt("kForceQuitOnBgMode")==1) {
			mgr.setNSDefaultInt("kForceQuitOnBgMode", 0);
		}
		
		// If the config check fails, the load sequence never starts.
		if (!mgr.verifyAllConfigFiles()) {
			mgr.showConfigFileCorrupt();
		} 
		else {
			startGame();
		}
	}
	
	public void startGame() {
		// The state must be set before the request starts, because loadFinished reads it to choose
		// the next step.
		m_iHelperState = STATE_LOAD_STATUS;		
		SNSServerStatusRequest loader = new SNSServerStatusRequest();
		loader.start();
	}
	
	/**
	 * Each call handles the current state and sets the next one; states with no branch here,
	 * including STATE_NONE, only log.
	 */
	public void loadFinished() {
		mgr.logErrorInfo("loadFinished:status="+m_iHelperState);
		Boolean start = false;
		if (m_iHelperState == STATE_LOAD_STATUS) {
			m_iHelperState = STATE_LOAD_SAVE_DATA;
			int loadRemote = mgr.getConfigInt("loadSave");
			int remoteSaveID = mgr.getConfigInt("saveID");
			int localSaveID = mgr.getSaveID();
			int isUsingRecover = mgr.getConfigInt("kIsRecoveredSaveFile");

			// The remote save is fetched when the server asks for it, or when it holds a newer
			// save ID and the local save is not a recovered one. For example, local 10, remote 12
			// and flag 0 loads it, while local 12 and remote 12 skip it.
			if (loadRemote>0 || (localSaveID<remoteSaveID && isUsingRecover==0)) {
				SNSLoadGameRequest loader = new SNSLoadGameRequest();
				loader.start();
			}
			else {	
				mgr.logErrorInfo("loadFinished:no need to load remote savedata");		
				// The recursive call takes the STATE_LOAD_SAVE_DATA branch right away and starts
				// the items load.
				this.loadFinished();
			}
		}
		//load newItems for IAP
		else if (m_iHelperState == STATE_LOAD_SAVE_DATA) {
			m_iHelperState = STATE_LOAD_ITEMS;
			SNSLoadItemsRequest loader = new SNSLoadItemsRequest();
			loader.start(appDelegate);
		} 
		else if (m_iHelperState == STATE_LOAD_ITEMS) {
			m_iHelperState = STATE_NONE;
			start = true;	
		} 		
		else if (m_iHelperState == STATE_RELOAD_STATUS) {//reload status when app goes foreground
			// The foreground reload ends by rechecking the force update, showing the notice and
			// querying purchases, without restarting the scene.
			m_iHelperState = STATE_NONE;
			this.checkForceUpdateOrBlock();
			
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();	
			mgr.showInGameNotice();
			SNSGoogleBillingHelper.getHelper().queryInventory();
		}
		if (start) this.startGameScene();
	}
	
	private void startGameScene() {//make sure only called once
		if (!m_bStarted) {   
			m_bStarted = true;  
			
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();	
			mgr.logErrorInfo("startGameScene");
			// If a force update is due, the delegate never loads configs or starts the scene, but
			// m_bStarted stays true.
			if (!this.checkForceUpdateOrBlock()) {
				appDelegate.loadConfigFiles();
				appDelegate.loadSaveData();
				appDelegate.startGameScene();	
			}
		}
	}
	
	/**
	 * Rebinds the activity, then starts the analytics, billing, ad, Tapjoy and Facebook sessions
	 * before the daily notice and upload checks.
	 */
	public void onGameSceneLoaded(Activity act, Bundle savedInstanceState) {
		this.setActivity(act);
		
		if (mgr.isGrowMobileEnabled()) {
			GrowMobileSDK.reportOpen();
		}
		final EasyTracker easyTracker = EasyTracker.getInstance();
	    easyTracker.activityStart(act);
	    SNSGoogleBillingHelper.getHelper().startGoogleBillingService(act);
		//flurry
		String flurryKey = mgr.getConfigValue("kFlurryAppIdKeyAndroid");
		mgr.logErrorInfo("Flurry key:"+flurryKey);
		if (flurryKey!=null && flurryKey.length()>3) {
			FlurryAgent.onStartSession(act, flurryKey);
			FlurryAgent.initializeAds(act);
		}
		//tapjoy
		String appID = mgr.getConfigValue("kTapjoyAppIDKeyAndroid");
		String appKey = mgr.getConfigValue("kTapjoyAppSecretAndroid");
		mgr.logErrorInfo("appID:"+appID);
		if (appID!=null && appID.length()>3 && appKey!=null && appKey.length()>3) {
			TapjoyConnect.requestTapjoyConnect(act, appID, appKey);
		}
		
		SNSFacebookHelper.getHelper().startSession(act, savedInstanceState);
		
		//show inGame notice once a day
		int visitDate = mgr.getNSDefaultInt("kLastVisitDate");
		int today = mgr.getTodayDate();
		if (visitDate != today) {
			mgr.setNSDefaultInt("kLastVisitDate", today);
			if (visitDate > 0) {//first visit, then there is no need to show notice
				mgr.showInGameNotice();
			}
		}
		
		//upload save at most once a day when local save is newer
		if (mgr.getConfigInt("kDisableUploadSave")==0) {
			// An upload needs a local save ID above the last uploaded one and a date later than
			// the last upload date; for example, local 45 against an uploaded 40 on a new day.
			int localSaveID = mgr.getGameDataListener().getGameResource(3);
			int uploadSaveID = mgr.getConfigInt("kLastUploadSaveID");
			int todayDate = mgr.getTodayDate();
			int lastUploadDate = mgr.getConfigInt("kLastUploadSaveDate");
			if (uploadSaveID<localSaveID && todayDate > lastUploadDate) {//upload!
				SNSSaveGameRequest loader = new SNSSaveGameRequest();
				loader.start();
			}
		}
	}	

	public void onApplicationGoesBackground() {//called when app goes background (home pressed or interrupted by calling)
		EasyTracker.getInstance().activityStop(mainActivity);
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// Stored for the quick-resume check in onApplicationGoesForground.
		sleepTime = mgr.getCurrentTime();
		uploadSaveDataToServer();
		if (mainActivity!=null) FlurryAgent.onEndSession(mainActivity);
	}
	
	/**
	 * Saves game and config locally before uploading, and uses the mgr field, so setActivity or
	 * initSession must have run first.
	 */
	public void uploadSaveDataToServer() {
		if (mgr.getGameDataListener() != null)
			mgr.getGameDataListener().saveGame();
		mgr.saveConfigInfo();
		SNSSaveGameRequest loader = new SNSSaveGameRequest();
		loader.start();
	}
	
	public void onApplicationGoesForground() {
		if (!m_bStarted)
			return;
		
		EasyTracker.getInstance().activityStart(mainActivity);
		
		// Outside debug mode, a return less than 30 getCurrentTime units after going to the
		// background skips the status reload.
		if (SNSConfigManager.DEBUG_MODE == false) {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			long now = mgr.getCurrentTime();
			if (now - sleepTime < 30) {
				return;
			}
		}
		// Reuses the status request, and loadFinished then takes the STATE_RELOAD_STATUS branch.
		m_iHelperState = STATE_RELOAD_STATUS;		
		SNSServerStatusRequest loader = new SNSServerStatusRequest();
		loader.start();	

		// This uses the mgr field, not the local declared inside the debug check.
		if (mgr.isGrowMobileEnabled()) {
			GrowMobileSDK.reportOpen();
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		SNSFacebookHelper.getHelper().onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true, after showing the dialog, when kForceUpdateVersion is newer than the installed
	 * version; a missing value never blocks.
	 */
	public boolean checkForceUpdateOrBlock() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String updateVer = mgr.getConfigValue("kForceUpdateVersion");
        String localVer = mgr.getPackageVersion();
        boolean bShouldForceUpdate = false;
        if (updateVer!=null && compareVersions(updateVer, localVer)>0) {//show forceUpdate dialog
        	SNSConfigManager.getConfigManager().logErrorInfo("showForceUpdate");        	
        	SNSConfigManager.getConfigManager().showForceUpdateDialog();        	
        	bShouldForceUpdate = true;
        } 
        return bShouldForceUpdate;
	}
	
	private static int compareVersions(String ver1, String ver2) {//compares dotted versions part by part as numbers
		String[] parts1 = ver1.split("\\."), parts2 = ver2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Non-digits are stripped and a 0 is prefixed so that an empty part reads as 0, and a
			// missing part also counts as 0. For example, 1.10 against 1.9 compares 10 with 9 and
			// returns 1, and 1.2 equals 1.2.0. A part with more digits than a long can hold makes
			// parseLong throw.
			long part1 = i < parts1.length ? Long.parseLong("0" + parts1[i].replaceAll("\\D", "")) : 0;
			long part2 = i < parts2.length ? Long.parseLong("0" + parts2[i].replaceAll("\\D", "")) : 0;
			if (part1 != part2) return part1 < part2 ? -1 : 1;
		}
		return 0;
	}
	
	public void onDestroy() {
		gServerHelper = null;
		SNSConfigManager.getConfigManager().onDestroy();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees the result first, and Facebook gets only the results that billing did not
		// handle.
		boolean handled = SNSGoogleBillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
        if (!handled) {
        	SNSFacebookHelper.getHelper().onActivityResult(requestCode, resultCode, data);
        }		
	}
}
