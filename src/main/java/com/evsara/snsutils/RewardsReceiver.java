package com.evsara.snsutils;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

// GetJar calls this receiver when a purchase of the consumable product is paid.
public class RewardsReceiver extends ResultReceiver {
	public RewardsReceiver(Activity activity) {
		super(null);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// the product id starts with its coin count, e.g. "50_COINS"
		int coins = Integer.parseInt(AdHelperGetJar.CONSUMABLE_PRODUCT_ID.replaceAll("^(\\d+).*$", "$1"));
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.getGameDataListener().onAddFreeCoins(coins);
		mgr.showAlertDialog("Congratulation", String.format("You have just get %s coins!", coins), new String[] { "OK" }, null);
	}
}
