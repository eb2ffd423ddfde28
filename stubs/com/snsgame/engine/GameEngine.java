// Stand-in for the native game engine: a Robolectric shadow of the native methods of SNSGameHelper
// (resources, game data as text, missions, pause state) and of SNSJNIHelper (the hash, signed with a key of its own).
package com.snsgame.engine;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.MD5Util;
import com.evsara.snsutils.SNSJNIHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(SNSGameHelper.class)
public class GameEngine {
	private static final String KEY = "engine-signing-key";
	public static final Map<Integer, Integer> resources = new TreeMap<Integer, Integer>();
	public static final Map<Integer, Integer> missions = new LinkedHashMap<Integer, Integer>();
	public static boolean paused = false;

	public static String sign(String text) {
		return MD5Util.getMD5String(text + KEY);
	}

	@Resetter
	public static void reset() {
		resources.clear();
		missions.clear();
		paused = false;
	}

	@Implementation
	protected int addGameResourceNative(int type, int addUp) {
		resources.put(type, getGameResourceNative(type) + addUp);
		return resources.get(type);
	}

	@Implementation
	protected int getGameResourceNative(int type) {
		Integer count = resources.get(type);
		return count == null ? 0 : count;
	}

	@Implementation
	public String getGameData() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<Integer, Integer> e : resources.entrySet()) {
				json.put(String.valueOf(e.getKey()), e.getValue());
			}
		} catch (Exception e) {
		}
		return json.toString();
	}

	// null starts a new game
	@Implementation
	public boolean setGameData(String data) {
		resources.clear();
		if (data == null) {
			resources.put(1, 1000);
			resources.put(4, 1);
			return true;
		}
		try {
			JSONObject json = new JSONObject(data);
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String type = it.next();
				resources.put(Integer.valueOf(type), json.getInt(type));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	public void pauseGame(boolean back) {
		paused = back;
	}

	@Implementation
	public void severToSetMissionByTag(int missionTag, int timeOut) {
		missions.put(missionTag, timeOut);
	}

	@Implements(SNSJNIHelper.class)
	public static class Hash {
		@Implementation
		public String getHashOfString(String text) {
			return sign(text);
		}
	}
}
