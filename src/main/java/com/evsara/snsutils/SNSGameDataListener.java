/*
 * The game-side callbacks for coins, items, saves and purchases, which the SNS helpers call.
 * SNSConfigManager holds one instance, and SNSLoadGameRequest passes downloaded save text to
 * importFromString, recording the save id only when that call returns true.
 */
package com.evsara.snsutils;

import java.util.ArrayList;

public interface SNSGameDataListener {
	public ArrayList<String> getIAPItemIDList();

	public boolean verifySaveData(String data);

	public Object getExtraInfo(String key);

	public void setExtraInfo(String key, Object val);

	public void addGameResource(int type, int addUp);

	public int getGameResource(int type);

	public int getIAPCoinCount(int money);

	public int getIAPLeafCount(int money);

	public void onAddFreeCoins(int count);

	public void onBuyIAPItem(String sku, String transactionID);

	public void buyIAPItem(String itemID);

	public int getIAPItemPriceInt(String sku);

	public ArrayList<String> getStoredTransactionIDList();

	public void onAddItem(String itemID, int count);

	public void saveGame();

	public String exportToString();

	public boolean importFromString(String data);

	public String getGameConfigParam(int type);

	public String getGoogleLicenseKey();
}
