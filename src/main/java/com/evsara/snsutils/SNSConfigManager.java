/*
 * A lazily created singleton that holds the app Context and the game data listener and serves
 * three stores: NS defaults in SharedPreferences, the bundled read-only systeminfo JSON, and a
 * config JSON kept as config.dat in the config folder behind a hash prefix. setContext must be
 * called before anything that touches resources, files or preferences, because those calls use
 * context directly. Config changes go through synchronized setters that write the whole file back
 * each time. Dialogs and intents are posted to the main looper, so callers on any thread can use
 * them.
 */
package com.evsara.snsutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSConfigManager {
	public static int PLATFORM_CURRENT = 0; // 0 Google, 1 Amazon
	public static boolean DEBUG_MODE = false;
	private static final String TAG = "SNSConfigManager";
	private static SNSConfigManager gManager = null;

	public boolean m_bIsGrowMobileEnabled = false;
	private Context context = null;
	private SNSGameDataListener gameDataListener = null;
	private JSONObject systemInfo = null;
	private JSONObject configInfo = null;

	public static SNSConfigManager getConfigManager() {
		if (gManager == null) {
			gManager = new SNSConfigManager();
		}
		return gManager;
	}

	public boolean isGrowMobileEnabled() {
		return m_bIsGrowMobileEnabled;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public Context getContext() {
		return context;
	}

	public void setGameDataListener(SNSGameDataListener listener) {
		gameDataListener = listener;
	}

	public SNSGameDataListener getGameDataListener() {
		return gameDataListener;
	}

	public void onDestroy() {
		saveConfigInfo();
	}

	public int getResourceID(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public String getPackageID() {
		return context.getPackageName();
	}

	public String getPackageVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void logErrorInfo(String info) {
		Log.i(TAG, info);
	}

	public void logException(Exception e) {
		Log.e(TAG, "exception", e);
	}

	// NS defaults: the app's own small values, kept in SharedPreferences
	private SharedPreferences defaults() {
		// Each accessor fetches the "NSDefaults" preferences anew, and the setters use commit,
		// which writes before it returns.
		return context.getSharedPreferences("NSDefaults", Context.MODE_PRIVATE);
	}

	/**
	 * A missing int reads as 0 and a missing string as null.
	 */
	public int getNSDefaultInt(String key) {
		return defaults().getInt(key, 0);
	}

	public void setNSDefaultInt(String key, int val) {
		defaults().edit().putInt(key, val).commit();
	}

	public String getNSDefaultValue(String key) {
		return defaults().getString(key, null);
	}

	public void setNSDefaultValue(String key, String val) {
		defaults().edit().putString(key, val).commit();
	}

	public int getSaveID() {
		return getNSDefaultInt("kSaveID");
	}

	public void setSaveID(int saveID) {
		setNSDefaultInt("kSaveID", saveID);
	}

	// system info: the bundled raw/systeminfo
	private JSONObject systemInfo() {
		// Loaded once and cached; if reading or parsing fails, an empty object is returned but not
		// cached, so the next call tries again.
		if (systemInfo == null) {
			try {
				String text = SNSFileUtil.readTextFromInputStream(context.getResources().openRawResource(getResourceID("systeminfo", "raw")));
				systemInfo = new JSONObject(text);
			} catch (Exception e) {
				logException(e);
				return new JSONObject();
			}
		}
		return systemInfo;
	}

	public String getSystemInfoValue(String key) {
		// has is checked first so that a missing key gives null rather than optString's empty
		// string.
		return systemInfo().has(key) ? systemInfo().optString(key) : null;
	}

	public JSONObject getSystemInfoDict(String key) {
		return systemInfo().optJSONObject(key);
	}

	public String getGameServerURL() {
		return getSystemInfoValue("kGameServerURL");
	}

	public String getImageServerURL() {
		return getSystemInfoValue("kImageServerURL");
	}

	public String getKTopStatAppID() {
		return getSystemInfoValue("kTopStatAppID");
	}

	public String getSubAppID() {
		return getSystemInfoValue("kSubAppID");
	}

	public JSONArray getRemoteConfigFileNames() {
		return systemInfo().optJSONArray("kRemoteConfigFiles");
	}

	// config: the server's values and the app's own, kept hashed in the config folder
	private JSONObject config() {
		if (configInfo == null) {
			try {
				String text = readHashedSaveData(getConfigPath() + "/config.dat");
				// A missing file or a hash mismatch makes readHashedSaveData return null, which
				// starts an empty config; unlike systemInfo, this empty object is cached and
				// written over the file at the next save.
				configInfo = text == null ? new JSONObject() : new JSONObject(text);
			} catch (Exception e) {
				logException(e);
				configInfo = new JSONObject();
			}
		}
		return configInfo;
	}

	public synchronized void setRemoteConfigInfo(JSONObject info) {
		try {
			Iterator<String> keys = info.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Server keys are merged over the stored ones, replacing values under the same
				// key; the config is saved even if a put fails part way.
				config().put(key, info.get(key));
			}
		} catch (Exception e) {
			logException(e);
		}
		saveConfigInfo();
	}

	public synchronized void setConfigInt(String key, int val) {
		try {
			config().put(key, val);
		} catch (Exception e) {
			logException(e);
		}
		saveConfigInfo();
	}

	public synchronized void saveConfigInfo() {
		// The whole config is rewritten each time as "<hash>|<json>".
		SNSFileUtil.writeTextToFile(getConfigPath() + "/config.dat", addHashToSaveData(config().toString()));
	}

	public String getConfigValue(String key) {
		return config().has(key) ? config().optString(key) : null;
	}

	public int getConfigInt(String key) {
		// A missing or non-numeric value reads as 0.
		return config().optInt(key, 0);
	}

	public String getCurrentUserID() {
		return getConfigValue("userID");
	}

	// files
	private String folder(String name) {
		File dir = new File(context.getFilesDir(), name);
		// mkdirs runs on every call, so the folder exists before any file under it is opened.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String getConfigPath() {
		return folder("config");
	}

	public String getItemImagePath() {
		return folder("items");
	}

	public boolean isUserFileExists(String fileName) {
		// Looks in the app's private files directory, not in the config folder.
		return context.getFileStreamPath(fileName).exists();
	}

	private String hashOf(String text) {
		// The MD5 hex of the text is passed through the native hash, so the result depends on both
		// steps.
		return SNSJNIHelper.getHelper().getHashOfString(MD5Util.getMD5String(text));
	}

	// a hashed text is "<hash>|<text>"
	public String addHashToSaveData(String text) {
		return hashOf(text) + "|" + text;
	}

	public boolean verifySaveDataWithHash(String text) {
		int sep = text == null ? -1 : text.indexOf('|');
		// Needs a '|' past index 0 and a prefix equal to the hash of everything after the first
		// '|'; the text itself may contain more '|' characters. For example, "|abc" has sep 0 and
		// fails, and null fails.
		return sep > 0 && text.substring(0, sep).equals(hashOf(text.substring(sep + 1)));
	}

	public String stripHashFromSaveData(String text) {
		// Cuts at the first '|', the same split the check uses; without any '|', indexOf gives -1
		// and the whole text comes back.
		return text.substring(text.indexOf('|') + 1);
	}

	public String readHashedSaveData(String path) {
		try {
			String text = SNSFileUtil.readTextFromInputStream(new FileInputStream(path));
			// A read error and a bad hash both yield null, so callers cannot tell a missing file
			// from a corrupt one.
			return verifySaveDataWithHash(text) ? stripHashFromSaveData(text) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean verifyAllConfigFiles() {
		// Every file in the folder, not only config.dat, must carry a valid hash; the loop stops
		// at the first failure and logs that file's name.
		for (File f : new File(getConfigPath()).listFiles()) {
			if (readHashedSaveData(f.getPath()) == null) {
				logErrorInfo(f.getName() + " is corrupt");
				return false;
			}
		}
		return true;
	}

	public void showConfigFileCorrupt() {
		showAlertDialog("Error", "The game files are corrupt. Please reinstall the game.", new String[] { "OK" }, null);
	}

	// time and device
	public long getCurrentTime() {
		// Whole seconds since the epoch.
		return System.currentTimeMillis() / 1000;
	}

	public int getTodayDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getCurrentTime() * 1000);
		// Packs the local date as yyyymmdd; Calendar.MONTH counts from 0, hence the +1, so month
		// index 2 and day 5 give year*10000 + 305.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	public String getUserCountryCode() {
		return SNSMiscUtil.getDeviceCountry();
	}

	public String getLocalMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			// An empty string is returned when the MAC is null or the lookup throws.
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public String getDeviceInfo() {
		return SNSMiscUtil.getDeviceBrand() + " " + SNSMiscUtil.getDeviceModel() + " Android " + SNSMiscUtil.getOSVersion();
	}

	// dialogs and screens, always on the main thread
	private void runOnMainThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public void showAlertDialog(final String title, final String message, final String[] buttons, final SNSDialogListener listener) {
		runOnMainThread(new Runnable() {
			public void run() {
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// Maps Android's button constants to indexes in the buttons array:
							// positive 0, negative 1, neutral 2.
							listener.onButtonClick(which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEGATIVE ? 1 : 2);
						}
					}
				};
				// Not cancelable, so the dialog closes only through one of its buttons.
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false);
				// buttons must hold at least one label; a second and a third label become the
				// negative and neutral buttons.
				builder.setPositiveButton(buttons[0], click);
				if (buttons.length > 1) {
					builder.setNegativeButton(buttons[1], click);
				}
				if (buttons.length > 2) {
					builder.setNeutralButton(buttons[2], click);
				}
				builder.show();
			}
		});
	}

	public void showInGameNotice() {
		String notice = getConfigValue("kInGameNotice");
		if (notice != null && notice.length() > 0) {
			showAlertDialog("Notice", notice, new String[] { "OK" }, null);
		}
	}

	private SNSDialogListener openMarketPage = new SNSDialogListener() {
		public void onButtonClick(int btnIdx) {
			// Only index 0 opens the store page, so "Later" in showRatingHint does nothing.
			if (btnIdx == 0) {
				openURLByBrowser("market://details?id=" + getPackageID());
			}
		}
	};

	public void showForceUpdateDialog() {
		showAlertDialog("Update Required", "A new version of the game is available. Please update to continue playing.", new String[] { "Update" }, openMarketPage);
	}

	public void showRatingHint() {
		showAlertDialog("Rate Us", "Enjoying the game? Please take a moment to rate it.", new String[] { "Rate Now", "Later" }, openMarketPage);
	}

	public void showSpecialIapOffer() {
		final String sku = getConfigValue("kSpecialIapOfferID");
		if (sku == null || sku.length() == 0) {
			return;
		}
		// %d%% prints the bonus followed by a literal percent sign, so a bonus of 20 reads "get
		// 20% bonus!".
		String message = String.format("Buy %s now and get %d%% bonus!", sku, getConfigInt("kSpecialIapOfferBonus"));
		showAlertDialog("Special Offer", message, new String[] { "Buy", "No Thanks" }, new SNSDialogListener() {
			public void onButtonClick(int btnIdx) {
				if (btnIdx == 0) {
					getGameDataListener().buyIAPItem(sku);
				}
			}
		});
	}

	public int getSpecialIapBonusAmount(String sku, int count) {
		// Integer division truncates: count 150 with bonus 20 gives 150*20/100 = 30, and count 7
		// gives 140/100 = 1; any other sku gives 0.
		return sku.equals(getConfigValue("kSpecialIapOfferID")) ? count * getConfigInt("kSpecialIapOfferBonus") / 100 : 0;
	}

	public boolean isAdVisible() {
		// Ads show unless kHideAd is exactly 1, and a missing key reads as 0.
		return getConfigInt("kHideAd") != 1;
	}

	public void openURLByBrowser(final String url) {
		runOnMainThread(new Runnable() {
			public void run() {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	public void writeEmailToSupport() {
		// The intent is built on the calling thread and only started on the main looper.
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getSystemInfoValue("kSupportEmail")));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Support: user " + getCurrentUserID() + ", version " + getPackageVersion());
		runOnMainThread(new Runnable() {
			public void run() {
				context.startActivity(intent);
			}
		});
	}
}
