/*
 * Creating the activity registers it with SNSGameHelper, hands the saved state to SNSServerHelper,
 * and starts the offer and contact services and the scene before the screen is used. Stopping and
 * restarting pause or resume the game around background and foreground notices. Activity results,
 * saved state and destruction are passed on to the helpers. The activity also builds the in-app
 * item prefix from the package name and records purchase request ids against their sku.
 */
package com.snsgame.slotscrush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSServerHelper;

import java.util.HashMap;
import java.util.Map;

// The game screen: the native engine draws here; it joins the helpers to the activity's life.
public class SlotsCasino extends Activity {
	/**
	 * Maps purchase request id to sku; entries are only ever added in this class.
	 */
	private final Map<String, String> requestIds = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SNSGameHelper helper = SNSGameHelper.getHelper();
		helper.setSlotsCasino(this);
		SNSServerHelper.getHelper().onGameSceneLoaded(this, savedInstanceState);
		helper.startSponsor();
		helper.registerAarkiContact();
		helper.startGetJar();
		helper.onGameSceneLoaded();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SNSGameHelper.getHelper().pauseGame(true);
		SNSGameHelper.getHelper().onGoesBackground();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SNSGameHelper.getHelper().pauseGame(false);
		SNSGameHelper.getHelper().onGoesForground();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SNSGameHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SNSServerHelper.getHelper().onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SNSGameHelper.getHelper().onDestroy();
	}

	public String getIAPPrefix() {
		// For the package com.snsgame.slotscrush this gives "com.snsgame.slotscrush.", so sku
		// coin1 is stored as com.snsgame.slotscrush.coin1.
		return getPackageName() + ".";
	}

	public void storeRequestId(String requestId, String sku) {
		requestIds.put(requestId, sku);
	}
}
