/*
 * Bridges the native game engine and the Android services it uses: it loads the purchasable-item
 * CSV, the task list and the remote-machine list, keeps the hashed save file, credits purchases,
 * and starts offer walls, Facebook actions and background work. Native methods read and change the
 * game state, while the Java side keeps the extraInfo JSON (purchase history, total paid,
 * daily-bonus date), which is saved beside the native data string. initSession must run before any
 * method that uses the mgr field. loadSaveData holds the native data string until
 * onGameSceneLoaded hands it to the engine.
 */
package com.evsara.apphelper;

import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.snsgame.slotscrush.SlotsCasino;
import com.tapjoy.TapjoyConnect;
import com.evsara.snsutils.AarkiObserver;
import com.evsara.snsutils.AdHelperGetJar;
import com.evsara.snsutils.CSVReader;
import com.evsara.snsutils.SNSApplicationListener;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSDialogListener;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSFileUtil;
import com.evsara.snsutils.SNSFlurryHelper;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.evsara.snsutils.SNSServerHelper;
import com.evsara.snsutils.SNSSponsorpayObserver;
import com.evsara.snsutils.SNSStringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSGameHelper implements SNSGameDataListener, SNSApplicationListener {
	/**
	 * Lazily created shared instance returned by getHelper.
	 */
	private static SNSGameHelper gHelper = null;
	private SnsLoadingActivity loadingActivity = null;
	private SlotsCasino slotsCasino = null;
	private JSONObject extraInfo = null;
	private JSONObject iapItemList = null;
	/**
	 * Remote machine records keyed by their ID, filled by loadRemoteFiles and checked by
	 * isRemoteMachineFileLoaded.
	 */
	private JSONObject m_remoteMachines = null;
	public String curItemID = null;
	/**
	 * Set only by initSession; methods that use this field rather than calling getConfigManager()
	 * need that call first.
	 */
	private SNSConfigManager mgr = null;
	/**
	 * Native data string read from save.dat, held until onGameSceneLoaded applies it.
	 */
	private String loadedGameData = null;
	/**
	 * Rotating index into the offer list for showPopupOffer; in mode 1 any nonzero value blocks
	 * further popups.
	 */
	int m_popupShown = 0;
	/**
	 * Shared hand-off value for background threads, written by buyIAPItem and openURL and read
	 * when each thread runs.
	 */
	private String pendingParam = null;
	private HandlerThread pendingThread = null;

	/**
	 * Resource type codes passed to the native resource methods; coin and gem use the plain codes
	 * 1 and 2 in getIAPItemType.
	 */
	public static final int RESOURCE_TYPE_BOOSTER_X3 = 101;
	public static final int RESOURCE_TYPE_BOOSTER_X5 = 102;
	public static final int RESOURCE_TYPE_BOOSTER_X10 = 103;
	public static final int RESOURCE_TYPE_COLLECTION_ITEM = 104;
	public static final int RESOURCE_TYPE_MACHINE_KEY = 105;

	/**
	 * Builds the instance on first call; the constructor resets PLATFORM_CURRENT to 0, so creating
	 * an instance selects the Google billing path.
	 */
	public static SNSGameHelper getHelper() {
		if (gHelper == null) {
			gHelper = new SNSGameHelper();
		}
		return gHelper;
	}

	public SNSGameHelper() {
		extraInfo = new JSONObject();
		m_remoteMachines = new JSONObject();
		SNSConfigManager.PLATFORM_CURRENT = 0;
	}

	public void setSlotsCasino(SlotsCasino casino) {
		this.slotsCasino = casino;
	}

	/**
	 * Registers this object as the server helper's app delegate and the config manager's game data
	 * listener, and caches the config manager in mgr.
	 */
	public void initSession(SnsLoadingActivity act) {
		this.loadingActivity = act;
		SNSServerHelper.getHelper().setAppDelegate(this);
		this.mgr = SNSConfigManager.getConfigManager();
		SNSConfigManager.getConfigManager().setGameDataListener(this);
	}

	/**
	 * Parses the raw resource CSV into a JSON dictionary whose keys are the SKUs that the purchase
	 * and price lookups use. Any read or parse error is swallowed, so a failed first load leaves
	 * iapItemList null; setGoldsAmount is only called once a list is present.
	 */
	private void loadIapItemList() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int resID = mgr.getResourceID("iapitemlist", "raw");
		InputStream in = mgr.getContext().getResources().openRawResource(resID);
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			this.iapItemList = CSVReader.readCSVFileIntoDictionary(reader, ',');
			mgr.logErrorInfo("fileHash:" + iapItemList.toString());
			reader.close();
			in.close();
		} catch (Exception e) {
		}
		if (this.iapItemList != null) {
			setGoldsAmount();
		}

	}

	/**
	 * Reads the hashed task list and, for each task that targets this sub-app and is active now,
	 * passes its ID and an end time in seconds to the native severToSetMissionByTag. A "week" or
	 * "month" task repeats from startTime in 7- or 30-day cycles. Example: now is 10 days after
	 * start with a weekly period, so gap is 1 and the cycle starts at day 7. It ends at day 14
	 * when durationHour is 0, or at day 8 when durationHour is 24, and then the task is skipped.
	 */
	private void loadTaskList() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath() + "/item_tasklist_new";
		String text = mgr.readHashedSaveData(remoteFilePath);
		if (text != null) {
			try {
				InputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
				if (in != null) {
					// A non-numeric sub-app ID or durationHour throws here, and the outer catch
					// then stops processing the rest of the tasks.
					int subAppID = Integer.parseInt(mgr.getSubAppID());

					JSONArray taskArray = new JSONArray(text);
					for (int i = 0; i < taskArray.length(); i++) {
						JSONObject taskobj = taskArray.optJSONObject(i);

						String taskID = taskobj.optString("ID");
						String endTime = taskobj.optString("endTime");
						String startTime = taskobj.optString("startTime");
						String subID = taskobj.optString("subID");
						String periodType = taskobj.optString("periodType");
						int durationHour = Integer.parseInt(taskobj.optString("durationHour"));

						if (isSubApp(subAppID, subID)) {

							// Dates are parsed in the device's default time zone and converted to
							// epoch seconds to compare with getCurrentTime.
							SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
							Date dt = fmt.parse(endTime);
							long etime = 0;
							if (dt != null) {
								etime = dt.getTime() / 1000;
							}
							long stime = 0;
							dt = fmt.parse(startTime);
							if (dt != null) {
								stime = dt.getTime() / 1000;
							}

							long now = mgr.getCurrentTime();
							if (now > stime && now < etime) {
								if (periodType != null && periodType.equals("week")) {
									// Integer division gives the number of whole periods already
									// elapsed since the start date.
									long gap = (now - stime) / (86400 * 7);
									etime = stime + gap * 86400 * 7;
									if (durationHour > 0) {
										// durationHour * 3600 is computed in int before widening
										// to long.
										etime += durationHour * 3600;
									} else {
										etime += 86400 * 7;
									}

									if (now > etime) {
										continue;
									}
								}

								if (periodType != null && periodType.equals("month")) {
									long gap = (now - stime) / (86400 * 30);
									etime = stime + gap * 86400 * 30;
									if (durationHour > 0) {
										etime += durationHour * 3600;
									} else {
										etime += 86400 * 30;
									}

									if (now > etime) {
										continue;
									}
								}

								severToSetMissionByTag(Integer.parseInt(taskID), (int) etime);
							}

						}
					}

					mgr.logErrorInfo("loadTaskList run");
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns true for a null, empty or "all" list; otherwise the list must be plain
	 * comma-separated integers. For example, "3,7" matches sub-app 7, while "3, 7" throws on " 7".
	 */
	private boolean isSubApp(int subID, String idList) {
		if (idList == null || idList.length() == 0 || idList.equals("all")) {
			return true;
		}
		String[] ob = idList.split(",");
		for (String sid : ob) {
			if (Integer.parseInt(sid) == subID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects a JSON object whose "item_remotefiles" array holds machine records, and stores each
	 * one under its "ID". A later record with the same ID replaces an earlier one. Reloading adds
	 * and overwrites records but never removes any. A missing array causes an exception, which is
	 * printed.
	 */
	private void loadRemoteFiles() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath() + "/item_remotefiles";
		String text = mgr.readHashedSaveData(remoteFilePath);
		if (text != null) {
			try {
				InputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
				if (in != null) {
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					JSONArray machinesArray = new JSONObject(text).optJSONArray("item_remotefiles");
					for (int i = 0; i < machinesArray.length(); i++) {
						JSONObject obj = machinesArray.optJSONObject(i);
						this.m_remoteMachines.putOpt(obj.optString("ID"), obj);
					}

					mgr.logErrorInfo("loadRemoteFiles run");
					reader.close();
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public ArrayList<String> getIAPItemIDList() {
		ArrayList<String> list = null;
		if (this.iapItemList != null) {
			list = new ArrayList<String>();
			Iterator<String> it = this.iapItemList.keys();
			while (it.hasNext()) {
				list.add(it.next());
			}
		}
		return list;
	}

	/**
	 * Maps the CSV ItemName column to a resource type code; unknown names give 0.
	 */
	public int getIAPItemType(String itemName) {
		int type = 0;

		if (itemName.equals("coin")) {
			type = 1;
		} else if (itemName.equals("gem")) {
			type = 2;
		} else if (itemName.equals("booster")) {
			type = RESOURCE_TYPE_BOOSTER_X3;
		} else if (itemName.equals("super booster")) {
			type = RESOURCE_TYPE_BOOSTER_X5;
		} else if (itemName.equals("ultimate booster")) {
			type = RESOURCE_TYPE_BOOSTER_X10;
		} else if (itemName.equals("collection item")) {
			type = RESOURCE_TYPE_COLLECTION_ITEM;
		} else if (itemName.equals("slot machine key")) {
			type = RESOURCE_TYPE_MACHINE_KEY;
		}

		return type;
	}

	@Override
	public boolean verifySaveData(String data) {
		return true;
	}

	@Override
	public void loadConfigFiles() {
		loadIapItemList();
		loadTaskList();
		loadRemoteFiles();
	}

	@Override
	public void loadSaveData() {
		this.loadedGameData = null;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String fileName = "save.dat";
		if (!mgr.isUserFileExists(fileName)) {
			this.setGameData(null);
		} else {
			try {
				InputStream in = mgr.getContext().openFileInput(fileName);
				String text = SNSFileUtil.readTextFromInputStream(in);
				// The file holds the hashed form produced by exportToString; a mismatch discards
				// the whole file rather than loading part of it.
				if (!mgr.verifySaveDataWithHash(text)) {
					mgr.logErrorInfo(fileName + " is corrupt, refuse to read it.");
					this.setGameData(null);
				} else {
					text = mgr.stripHashFromSaveData(text);
					JSONObject data = new JSONObject(text);

					this.extraInfo = data.optJSONObject("extInfo");
					if (this.extraInfo == null) {
						this.extraInfo = new JSONObject();
					}
					String gameStr = data.optString("data");

					// the game data is applied later in onGameSceneLoaded()
					this.loadedGameData = gameStr;
					this.setGameData(null);
					mgr.logErrorInfo("load game data ok:" + text);
				}
			} catch (Exception e) {
				this.setGameData(null);
				mgr.logException(e);
			}
		}
	}

	/**
	 * Applies the deferred native data once and clears it, so a second call does nothing.
	 */
	public void onGameSceneLoaded() {
		if (this.loadedGameData != null) {
			this.setGameData(this.loadedGameData);
			this.loadedGameData = null;
		}
	}

	@Override
	public void startGameScene() {
		loadingActivity.startGameScene();
	}

	public void onGoesBackground() {
		SNSServerHelper.getHelper().onApplicationGoesBackground();
	}

	/**
	 * Reloads all config files after notifying the server helper, so item, task and machine data
	 * can change between sessions.
	 */
	public void onGoesForground() {
		SNSServerHelper.getHelper().onApplicationGoesForground();
		loadConfigFiles();
	}

	@Override
	public Object getExtraInfo(String key) {
		if (this.extraInfo == null || key == null) {
			return null;
		}
		return this.extraInfo.opt(key);
	}

	/**
	 * optInt yields 0 for a missing or non-numeric value, which is why getTotalPayment and
	 * checkDailyBonus start from 0 for a new player.
	 */
	public int getExtraInfoInt(String key) {
		if (this.extraInfo == null || key == null) {
			return 0;
		} else {
			return this.extraInfo.optInt(key);
		}
	}

	@Override
	public void setExtraInfo(String key, Object val) {
		if (key != null) {
			if (this.extraInfo == null) {
				this.extraInfo = new JSONObject();
			}

			try {
				this.extraInfo.put(key, val);
			} catch (Exception ex) {
				;
			}
		}
	}

	public void setExtraInfoInt(String key, int val) {
		if (key != null) {
			if (this.extraInfo == null) {
				this.extraInfo = new JSONObject();
			}

			try {
				this.extraInfo.put(key, val);
			} catch (Exception ex) {
				;
			}
		}
	}

	private native void setGoldsAmount();

	private native int addGameResourceNative(int type, int addUp);

	private native int getGameResourceNative(int type);

	@Override
	public void addGameResource(int type, int addUp) {
		this.addGameResourceNative(type, addUp);
	}

	@Override
	public int getGameResource(int type) {

		return this.getGameResourceNative(type);
	}

	@Override
	public int getIAPCoinCount(int money) {
		return 0;
	}

	@Override
	public int getIAPLeafCount(int money) {
		return 0;
	}

	@Override
	public void onAddFreeCoins(int count) {
		addGameResource(1, count);
	}

	@Override
	public void onBuyIAPItem(String sku, String transactionID) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if (this.iapItemList == null) {
			this.loadIapItemList();
		}
		if (sku.equals("android.test.purchased")) {
			sku = curItemID;
		}

		JSONObject record = this.iapItemList.optJSONObject(sku);
		JSONObject rec = new JSONObject();
		try {
			rec.put("itemID", sku);
			rec.put("tid", transactionID);
		} catch (Exception ext) {

		}
		String[] btns = { "OK" };

		if (record == null) {
			JSONArray arr = null;
			if (this.extraInfo != null) {
				arr = this.extraInfo.optJSONArray("pendingIAP");
			}
			if (arr == null) {
				arr = new JSONArray();
			}
			try {
				arr.put(rec);
				this.extraInfo.put("pendingIAP", arr);
			} catch (Exception ext) {

			}

			mgr.showAlertDialog("Invalid SKU" + sku, "No item found:" + sku, btns, null);
		} else {
			int price = record.optInt("Price");

			JSONArray tids = extraInfo.optJSONArray("iapList");
			if (tids == null) {
				tids = new JSONArray();
			}
			mgr.logErrorInfo("transactionList:" + tids.toString());
			try {
				boolean isDuplicate = false;
				int count = tids.length();
				if (count > 0) {
					// Scans from the newest recorded transaction backwards and stops at the first
					// matching tid.
					for (int i = count - 1; i >= 0; i--) {
						String lastTid = tids.optJSONObject(i).optString("tid");
						if (lastTid.equals(transactionID)) {
							mgr.logErrorInfo("duplicate tid:" + transactionID);
							isDuplicate = true;
							break;
						}
					}
				}
				if (isDuplicate) {
					return;
				}

				tids.put(rec);
				extraInfo.put("iapList", tids);
				int totalPayment = this.getExtraInfoInt("totalPay");
				// Adds Price * 100 - 1 to the running total; a Price of 10 adds 999, which already
				// reaches the 900 tier in checkDailyBonus.
				this.setExtraInfoInt("totalPay", totalPayment + price * 100 - 1);
			} catch (Exception e) {

			}
			int itemCount = record.optInt("Quantity");
			// The config manager may grant extra units for this SKU; they are added to the CSV
			// quantity before crediting.
			int addup = mgr.getSpecialIapBonusAmount(sku, itemCount);
			itemCount += addup;

			String itemName = record.optString("ItemName");
			int itemType = getIAPItemType(itemName);
			this.addGameResource(itemType, itemCount);
			itemName = SNSStringUtil.getPluralWord(itemName, itemCount);
			mgr.showAlertDialog("Thank You", "You just bought " + itemCount + " " + itemName + " successfully!", btns, null);

			this.saveGame();
		}
	}

	/**
	 * Normalizes the ID before lookup, so "Special_Gems_100" is looked up as "gem_100"; an unknown
	 * SKU gives 0.
	 */
	public int getIAPItemCount(String skuid) {
		if (this.iapItemList == null) {
			this.loadIapItemList();
		}

		skuid = convertAndroidItemID(skuid);
		JSONObject record = this.iapItemList.optJSONObject(skuid);
		if (record == null) {
			return 0;
		} else {
			return record.optInt("Quantity");
		}
	}

	/**
	 * Lowercases with Locale.US so the result does not depend on the device language, then
	 * rewrites every "special_gems" into "gem" when the ID starts with it.
	 */
	public String convertAndroidItemID(String sku) {
		String id = sku.toLowerCase(Locale.US);
		if (id.startsWith("special_gems")) {
			id = id.replace("special_gems", "gem");
		}
		return id;
	}

	@Override
	public void buyIAPItem(String itemID) {
		onBuyIAPItemFinished();
		String sku = convertAndroidItemID(itemID);
		pendingParam = sku;

		if (SNSConfigManager.PLATFORM_CURRENT == 0) {
			Thread thread = new Thread("buyIAPItemThread") {
				public void run() {
					SNSGoogleBillingHelper.getHelper().buyItem(pendingParam);
				}
			};
			thread.start();

		} else if (SNSConfigManager.PLATFORM_CURRENT == 1) {
			// Add prefix to sku type
			String itemName = slotsCasino.getIAPPrefix() + sku;

			// Initiate the purchase request from the SDK.
			String requestId = PurchasingManager.initiatePurchaseRequest(itemName);

			// Store the request id.
			slotsCasino.storeRequestId(requestId, itemName);

			Log.v("Amazon-IAP", String.format("Sending Request for Sku: %s Request ID: %s", itemName, requestId));
		}

	}

	/**
	 * Stops and forgets the pending handler thread if one exists; buyIAPItem and onDestroy both
	 * call it.
	 */
	public void onBuyIAPItemFinished() {
		if (pendingThread != null) {
			pendingThread.quit();
			pendingThread = null;
		}
	}

	@Override
	public int getIAPItemPriceInt(String sku) {
		if (this.iapItemList == null) {
			this.loadIapItemList();
		}
		JSONObject rec = this.iapItemList.optJSONObject(sku);
		if (rec == null) {
			return 0;
		} else {
			return rec.optInt("Price");
		}
	}

	/**
	 * Prefers the store price string; when none is available it builds one from the CSV Price, so
	 * Price 5 becomes "$4.99". It returns null when the SKU is unknown to both.
	 */
	public String getIAPItemPrice(String sku) {
		if (this.iapItemList == null) {
			this.loadIapItemList();
		}

		String price = SNSGoogleBillingHelper.getHelper().getItemPrice(sku);
		mgr.logErrorInfo("getIAPItemPrice(" + sku + "):" + price);

		if (price == null) { // google price not available
			JSONObject rec = iapItemList.optJSONObject(sku);
			if (rec == null) {
				price = null;
			} else {
				int p = rec.optInt("Price");
				price = "$" + String.valueOf(p - 1) + ".99";
			}
		}

		return price;

	}

	@Override
	public ArrayList<String> getStoredTransactionIDList() {
		ArrayList<String> list;
		JSONArray arr;
		arr = extraInfo.optJSONArray("iapList");
		if (arr == null) {
			list = null;
		} else {
			list = new ArrayList<String>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject rec = arr.optJSONObject(i);
				if (rec != null) {
					list.add(rec.optString("tid"));
				}
			}
		}
		return list;

	}

	@Override
	public void onAddItem(String itemID, int count) {
	}

	@Override
	public void saveGame() {
		mgr.logErrorInfo("save game now");
		String saveStr = this.exportToString();
		this.saveToLocalFile(saveStr);
	}

	public void facebookLogin() {
		SNSFacebookHelper.getHelper().login();
	}

	public void facebookPublishFeed() {
		SNSFacebookHelper.getHelper().startAction(1);
	}

	public void facebookLogout() {
		SNSFacebookHelper.getHelper().logout();
	}

	public void facebookInviteFriend() {
		SNSFacebookHelper.getHelper().startAction(2);
	}

	public void facebookInviteOrFeed() {
		SNSFacebookHelper.getHelper().startAction(3);
	}

	public native String getGameData();

	public native boolean setGameData(String data);

	public native void pauseGame(boolean back);

	public native void severToSetMissionByTag(int missionTag, int timeOut);

	@Override
	public String exportToString() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String gameStr = this.getGameData();
		JSONObject data = new JSONObject();
		try {
			data.put("data", gameStr);
			data.put("extInfo", this.extraInfo);
		} catch (Exception e) {
			mgr.logException(e);
		}
		return mgr.addHashToSaveData(data.toString());
	}

	@Override
	public boolean importFromString(String data) {
		return this.saveToLocalFile(data);
	}

	/**
	 * Overwrites save.dat in the app's private storage; returns false and logs when opening or
	 * writing fails.
	 */
	public boolean saveToLocalFile(String saveStr) {
		boolean success = false;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String fileName = "save.dat";
		try {
			OutputStream out = mgr.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			SNSFileUtil.writeTextToOutputStream(out, saveStr);
			out.close();
			success = true;
		} catch (Exception e) {
			mgr.logException(e);
		}
		return success;
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		SNSServerHelper.getHelper().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the pending purchase thread, then lets the server helper shut down before the native
	 * side is torn down.
	 */
	public void onDestroy() {
		this.onBuyIAPItemFinished();
		SNSServerHelper.getHelper().onDestroy();
		this.onDestroyNative();
	}

	public void buyGooglePlayItem(String sku) {
		SNSGoogleBillingHelper.getHelper().buyItem(sku);
	}

	public int getConfigInt(String key) {
		return SNSConfigManager.getConfigManager().getConfigInt(key);
	}

	public String getConfigString(String key) {
		return mgr.getConfigValue(key);
	}

	public void setConfigInt(String key, int val) {
		SNSConfigManager.getConfigManager().setConfigInt(key, val);
	}

	public String getCurrentUserID() {
		return SNSConfigManager.getConfigManager().getCurrentUserID();
	}

	private native void onDestroyNative();

	public boolean isAdVisible() {
		return SNSConfigManager.getConfigManager().isAdVisible();
	}

	public void showRatingHint() {
		SNSConfigManager.getConfigManager().showRatingHint();
	}

	public void writeEmailToSupport() {
		(new Thread() {
			public void run() {
				SNSConfigManager.getConfigManager().writeEmailToSupport();
			}
		}).start();

	}

	public String getClientVersion() {
		return mgr.getPackageVersion();
	}

	public int getCurrentTime() {
		// Narrows the config manager's long time to int.
		return (int) mgr.getCurrentTime();
	}

	public int getTodayDate() {
		return mgr.getTodayDate();
	}

	public int getTotalPayment() {
		return getExtraInfoInt("totalPay");
	}

	public void startSponsor() {
		String sponsor_pay_appid = mgr.getSystemInfoValue("kSponsorAppID");
		String security_token = mgr.getSystemInfoValue("kSponsorSecretToken");
		String userId = mgr.getCurrentUserID();
		SNSSponsorpayObserver.getSNSSponsorpayObserver().startSponsorPay(slotsCasino, sponsor_pay_appid, userId, security_token);

	}

	public void startGetJar() {
		String appToken = mgr.getConfigValue("kGetJarAppToken");
		String encryptionKey = mgr.getConfigValue("kGetJarEncryptionKey");
		AdHelperGetJar.getAdHelperGetJar().init(appToken, encryptionKey, slotsCasino);
	}

	/**
	 * Starts the named offer wall on its own thread and returns true for the three known names;
	 * any other name returns false so callers can try the next one.
	 */
	public boolean showPopupOfferOfType(String type) {
		boolean res = true;
		if (type.equals("sponsorpayWall")) {
			new Thread("sponsorpayThread") {
				public void run() {
					SNSSponsorpayObserver.getSNSSponsorpayObserver().onRequestFreeCoins(true);
				}
			}.start();
		} else if (type.equals("aarkiWall")) {
			new Thread("aarkiThread") {
				public void run() {
					AarkiObserver.getAarkiObserver().aarkiCheck(true);
				}
			}.start();
		} else if (type.equals("getjarWall")) {
			new Thread("getjarThread") {
				public void run() {
					AdHelperGetJar.getAdHelperGetJar().buy();

				}
			}.start();
		} else {
			res = false;
		}
		return res;
	}

	public void requestFreeCoins() {
		(new Thread() {
			public void run() {
				SNSSponsorpayObserver.getSNSSponsorpayObserver().onRequestFreeCoins(false);
			}
		}).start();
		(new Thread() {
			public void run() {
				AarkiObserver.getAarkiObserver().aarkiCheck(false);
			}
		}).start();
	}

	public boolean showFlurryOffer() {
		(new Thread() {
			public void run() {
				if (mgr.getPackageID().indexOf("slotcasinotm") >= 0) {
					AdHelperGetJar.getAdHelperGetJar().buy();
				} else {
					SNSFlurryHelper.showPopupOffer(mgr.getContext());
				}
			}
		}).start();

		return true;
	}

	public boolean showTapjoyOffer() {
		(new Thread() {
			public void run() {
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		}).start();

		return true;

	}

	public void showRandomPopupOffer() {
		(new Thread() {
			public void run() {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mgr.showSpecialIapOffer();
			}
		}).start();
	}

	/**
	 * Picks a random provider from the spin-5 list, or from the general list when that is empty;
	 * Math.random() is below 1, so idx stays within the array. One of the two config values must
	 * be non-null.
	 */
	public void showSpin5PopupOffer() {
		String venderStr = mgr.getConfigValue("kPopupOfferSpin5List");
		if (venderStr == null || venderStr.length() == 0) {
			venderStr = mgr.getConfigValue("kPopupOfferList");
		}
		String[] venderArr = venderStr.split(",");
		int count = venderArr.length;
		int idx = (int) (count * Math.random());
		String vender = venderArr[idx];
		this.showPopupOfferOfType(vender);
	}

	/**
	 * Mode 1 shows at most one offer per run and mode 2 rotates on every call; other modes do
	 * nothing. The configured list only has to be non-empty. With index 0, the first call shows
	 * sponsorpayWall and moves the index to 1; the next call in mode 2 shows aarkiWall and wraps
	 * the index to 0.
	 */
	public void showPopupOffer() {
		int mode = mgr.getConfigInt("kPopupOfferMode");
		if (mode != 1 && mode != 2) {
			return;
		} else if (mode == 1 && m_popupShown > 0) { // One shot per run
			return;
		}

		String venderStr = mgr.getConfigValue("kPopupOfferList");
		if (venderStr == null || venderStr.length() == 0) {
			return;
		}
		// the configured list only enables the offers; the walls used are fixed
		venderStr = "sponsorpayWall,aarkiWall";

		String[] venderArr = venderStr.split(",");
		// skipCount limits the loop to one pass over the list when showPopupOfferOfType keeps
		// returning false.
		int skipCount = 0;
		while (true) {
			if (this.m_popupShown >= venderArr.length) {
				break;
			}
			String vender = venderArr[this.m_popupShown];
			m_popupShown++;
			if (m_popupShown >= venderArr.length) {
				m_popupShown = 0;
			}
			if (this.showPopupOfferOfType(vender)) {
				break;
			}
			skipCount++;
			if (skipCount >= venderArr.length) {
				break;
			}
		}

	}

	public String getRemoteFolderPath() {
		return mgr.getItemImagePath();
	}

	public String getRemoteFilePath(String file) {
		return getRemoteFolderPath() + "/" + file;
	}

	public String getRemoteSubFolderFilePath(String subFolder, String file) {
		return getRemoteFolderPath() + "/" + subFolder + "/" + file;
	}

	/**
	 * A relative name is resolved inside the remote folder, and an absolute path is used directly.
	 * In both cases only the last path segment, e.g. "m1.png" from "/a/b/m1.png", is looked up in
	 * the bundled file table. The file must be non-empty, because its first character is read.
	 */
	public boolean isRemoteFileExists(String file) {
		File f = null;
		if (file.charAt(0) != '/') {
			f = new File(getRemoteFilePath(file));
		} else {
			f = new File(file);
		}

		mgr.logErrorInfo(file + ":" + (f.exists() ? "exist!" : "no exist!"));

		boolean ret = false;
		if (!f.exists()) {
			ret = false;
		} else {
			String fileName;
			if (file.charAt(0) == '/') {
				fileName = file.substring(file.lastIndexOf('/') + 1);
			} else {
				fileName = file;
			}
			ret = isRemoteFileLoaded(fileName);
		}
		return ret;
	}

	/**
	 * True only when the machine ID has a record, the record names a RemoteFile of at least three
	 * characters, that file exists in the remote folder, and either minFormatVer is at most 0 or
	 * the record's FormatVer is at least minFormatVer. For example, FormatVer "3" with a minimum
	 * of 2 passes. A non-numeric FormatVer throws to the caller.
	 */
	boolean isRemoteMachineFileLoaded(String machineID, int minFormatVer) {
		if (this.m_remoteMachines == null) {
			return false;
		} else if (machineID == null || !this.m_remoteMachines.has(machineID)) {
			return false;
		} else {
			JSONObject info = this.m_remoteMachines.optJSONObject(machineID);
			if (info == null) {
				return false;
			} else {
				String fileName = info.optString("RemoteFile");
				if (fileName == null || fileName.length() < 3) {
					return false;
				}
				String remoteFile = this.getRemoteFilePath(fileName);
				File f = new File(remoteFile);
				if (!f.exists()) {
					return false;
				} else {
					if (minFormatVer <= 0) {
						return true;
					}
					int fmtVer = Integer.parseInt(info.optString("FormatVer"));
					if (fmtVer >= minFormatVer) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Re-reads the bundled remotefilenames CSV on every call, maps the file name to its MachineID
	 * and minFormatVer, and delegates to isRemoteMachineFileLoaded. Any exception, including a bad
	 * number, gives false.
	 */
	boolean isRemoteFileLoaded(String fileName) {
		boolean ret = false;
		try {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			int resID = mgr.getResourceID("remotefilenames", "raw");
			InputStream in = mgr.getContext().getResources().openRawResource(resID);
			if (in != null) {
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");

				JSONObject m_remoteFileDict = CSVReader.readCSVFileIntoDictionary(reader, ',');
				in.close();
				reader.close();
				JSONObject info = m_remoteFileDict.optJSONObject(fileName);
				if (info != null) {
					String machineID = info.optString("MachineID");
					int minFormatVer = Integer.parseInt(info.optString("minFormatVer"));

					ret = isRemoteMachineFileLoaded(machineID, minFormatVer);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Grants at most one bonus per calendar day. The date is stored before the dialog, so closing
	 * it without pressing the first button still uses up the day. Later tiers override earlier
	 * ones: a total of 4995 passes 900 and 4900, so the bonus is 3000. For a package ID containing
	 * "slotsvegas" it is multiplied by resource 4 / 5 + 1, so a value of 12 gives 3 × 3000 = 9000.
	 */
	public boolean checkDailyBonus() {
		boolean ret = false;
		int date = getExtraInfoInt("kSlotDailyBonusDate");
		int today = mgr.getTodayDate();

		if (date != today) {
			this.setExtraInfoInt("kSlotDailyBonusDate", today);
			int payment = getTotalPayment();

			int bonus = 500;

			if (payment >= 900) {
				bonus = 1000;
			}
			if (payment >= 4900) {
				bonus = 3000;
			}
			if (payment >= 9900) {
				bonus = 5000;
			}
			if (payment >= 29000) {
				bonus = 10000;
			}
			if (payment >= 49000) {
				bonus = 15000;
			}
			if (payment >= 99000) {
				bonus = 20000;
			}
			if (payment >= 149000) {
				bonus = 25000;
			}
			if (payment >= 199000) {
				bonus = 30000;
			}
			if (payment >= 249000) {
				bonus = 35000;
			}
			if (payment >= 299000) {
				bonus = 40000;
			}
			if (mgr.getPackageID().indexOf("slotsvegas") >= 0) {
				int level = this.getGameResource(4) / 5 + 1;
				bonus *= level;
			}
			// Copied into a variable that is never reassigned so the anonymous listener can
			// capture it, since bonus is reassigned above.
			int coins = bonus;
			SNSDialogListener handle = new SNSDialogListener() {
				@Override
				public void onButtonClick(int btnIdx) {
					if (btnIdx == 0) {
						onAddFreeCoins(coins);
					}
				}
			};
			String message = "To thank you for having made purchases from the in-game store, we are giving you %s bonus coins. Come back tomorrow to collect this bonus again. The more purchases you make, the higher your daily bonus will be.";
			message = String.format(message, bonus);
			SNSConfigManager.getConfigManager().showAlertDialog("System Message", message, new String[] { "ok" }, handle);
			ret = true;
		}
		return ret;
	}

	public void openURL(String url) {
		// Passes the URL to the thread through the shared pendingParam, which buyIAPItem also
		// writes.
		pendingParam = url;
		(new Thread() {
			public void run() {
				mgr.openURLByBrowser(pendingParam);
			}
		}).start();
	}

	public void registerAarkiContact() {
		String appid = mgr.getSystemInfoValue("kAarkiAppID");
		String securityKey = mgr.getSystemInfoValue("kAarkiClientSecurityKey");
		String placementId = mgr.getSystemInfoValue("kAarkiPlacementID");
		AarkiObserver.getAarkiObserver().initAarkiObserver(slotsCasino, placementId, securityKey, appid);
	}

	public void showTinyMobi() {
		(new Thread() {
			public void run() {
				SNSFlurryHelper.showPopupOffer(mgr.getContext());
			}
		}).start();
	}

	public void onBackPressed() {
		if (this.slotsCasino != null) {
			this.slotsCasino.onBackPressed();
		}
	}

	@Override
	public String getGameConfigParam(int type) {
		if (type == 1) {
			return "YOUR_APP_ID";
		} else if (type == 2) {
			if (SNSConfigManager.PLATFORM_CURRENT == 1) {
				return "30";
			} else {
				return "0";
			}
		} else {
			return null;
		}
	}

	@Override
	public String getGoogleLicenseKey() {
		// license key, each char XOR-encoded
		int part[] = { 67, 85, 79, 72, 69, 86, 83, 89, 95, 84, 73, 95, 69, 81, 95, 67 };

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < part.length; i++) {
			// Each entry is XORed with both constants in turn and appended as one character, so
			// the result has one character per array element.
			int dir_c = part[i] ^ 100 ^ 126;

			sb.append((char) dir_c);
		}
		return sb.toString();
	}
}
