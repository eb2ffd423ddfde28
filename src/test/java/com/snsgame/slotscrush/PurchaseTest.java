/*
 * Checks Google Play purchases and the daily bonus through SNSGameHelper. buy asks for an item and
 * waits for the purchase screen started with SNSGoogleBillingHelper.IAP_REQUEST. answer returns a
 * result for that screen, carrying RESPONSE_CODE and INAPP_PURCHASE_DATA JSON for the screen's
 * product. pay then waits until the verify request to paySendAndroid.php has logged an answer or a
 * failure. Coins are read from GameEngine resource 1, and every game starts at 1000.
 */
package com.snsgame.slotscrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.snsgame.engine.GameEngine;
import com.snsgame.server.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PurchaseTest extends AppTestCase {
	static SNSGameHelper helper() {
		return SNSGameHelper.getHelper();
	}

	static int coins() {
		return GameEngine.resources.get(1);
	}

	// answers of the server stand-in, or failures to reach it, that the verify request took
	static long answers() {
		return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("paySendAndroid.php: ") || l.msg.contains("paySendAndroid.php ok: ")).count();
	}

	static Intent buy(SlotsCasino game, String sku) throws Exception {
		helper().buyIAPItem(sku);
		IntentForResult[] f = new IntentForResult[1];
		// Other for-result starts are taken off the queue and skipped.
		await(() -> (f[0] = shadowOf(game).getNextStartedActivityForResult()) != null && f[0].requestCode == SNSGoogleBillingHelper.IAP_REQUEST);
		return f[0].intent;
	}

	static void answer(SlotsCasino game, Intent screen, int code, int response, String order) {
		shadowOf(game).receiveResult(screen, code, new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA",
				"{\"orderId\":\"" + order + "\",\"productId\":\"" + screen.getStringExtra("productId") + "\",\"purchaseToken\":\"t\"}"));
	}

	static void pay(SlotsCasino game, String sku, String order) throws Exception {
		long n = answers();
		answer(game, buy(game, sku), Activity.RESULT_OK, 0, order);
		// This waits only for the verify attempt to be logged, not for any coin change, so callers
		// must assert the coin total themselves.
		await(() -> answers() > n);
	}

	static void fails(SlotsCasino game, int code, int response) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		answer(game, buy(game, "coin1"), code, response, "GPA.10");
		// Waits for a new dialog, compared by identity with the one shown before, and then
		// requires the failure title.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals("IAP Purchase Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void paidPurchaseAddsItsCoins() throws Exception {
		// With a 20 bonus on coin1, the purchase below grants 6000, which is coin1's plain 5000
		// plus 20 %.
		GameServer.statusExtras.put("kSpecialIapOfferID", "coin1").put("kSpecialIapOfferBonus", 20);
		SlotsCasino game = startGame();
		assertEquals("$0.99", helper().getIAPItemPrice("coin1"));
		Intent screen = buy(game, "coin1");
		assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
		assertEquals("coin1", screen.getStringExtra("productId"));
		settle();
		// Nothing is granted while the purchase screen is still unanswered.
		assertEquals(1000, coins());
		answer(game, screen, Activity.RESULT_OK, 0, "GPA.1");
		assertEquals("You just bought 6000 coins successfully!", messageOf(awaitDialog("Thank You")));
		assertEquals(7000, coins());
		String save = new String(Files.readAllBytes(new File(game.getFilesDir(), "save.dat").toPath()));
		// totalPay holds 99, the $0.99 price in cents, and the save records the order id.
		assertTrue(save, save.contains("\"totalPay\":99") && save.contains("\"tid\":\"GPA.1\""));
	}

	@Test
	public void dailyBonusOncePerDay() throws Exception {
		startGame();
		assertTrue(helper().checkDailyBonus());
		// Coins are added only when the positive button is pressed: 1000 before, 1500 after.
		AlertDialog dialog = awaitDialog("System Message");
		assertTrue(messageOf(dialog).contains("giving you 500 bonus coins"));
		assertEquals(1000, coins());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1500, coins());
		assertFalse(helper().checkDailyBonus());
	}

	@Test
	public void dailyBonusGrowsWithTotalPayment() throws Exception {
		startGame();
		// Each tier is the lowest totalPay for the next bonus: i / 2 picks the tier and i % 2
		// tests one below it or the tier itself. For i = 2, a totalPay of 4899 still gives 1000;
		// for i = 3, 4900 gives 3000.
		int[] tiers = { 900, 4900, 9900, 29000, 49000, 99000, 149000, 199000, 249000, 299000 };
		int[] bonus = { 500, 1000, 3000, 5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000 };
		for (int i = 0; i < 20; i++) {
			helper().setExtraInfoInt("totalPay", tiers[i / 2] - 1 + i % 2);
			// Clearing the last bonus date lets checkDailyBonus fire again within the same day.
			helper().setExtraInfoInt("kSlotDailyBonusDate", 0);
			assertTrue(helper().checkDailyBonus());
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(messageOf(ShadowAlertDialog.getLatestAlertDialog()).contains(" " + bonus[(i + 1) / 2] + " bonus"));
		}
	}

	@Test
	public void eachOrderIsGrantedOnce() throws Exception {
		SlotsCasino game = startGame();
		pay(game, "coin1", "YOUR_APP_ID.1");
		assertEquals(6000, coins());
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// Appends a coin2 order to the stored pending list, joined with the ;;,;; separator, so
		// the next start grants it without any purchase screen.
		mgr.setNSDefaultValue("kGooglePendingOrders",
				mgr.getNSDefaultValue("kGooglePendingOrders") + ";;,;;{\"orderId\":\"GPA.7\",\"productId\":\"coin2\",\"purchaseToken\":\"t\"}");
		newProcess();
		game = startGame();
		// 6000 plus the 30000 of the pending coin2 order; the finished YOUR_APP_ID.1 order must
		// also have left the pending list.
		await(() -> coins() == 36000);
		assertFalse(SNSConfigManager.getConfigManager().getNSDefaultValue("kGooglePendingOrders").contains("YOUR_APP_ID.1"));
		// With the server stopped, the repeated YOUR_APP_ID.1 and the GPA.2 order grant nothing,
		// while the new YOUR_APP_ID.2 order grants coin1's 5000.
		GameServer.stop();
		pay(game, "coin1", "YOUR_APP_ID.1");
		pay(game, "coin1", "GPA.2");
		assertEquals(36000, coins());
		pay(game, "coin1", "YOUR_APP_ID.2");
		assertEquals(41000, coins());
		GameServer.start();
	}

	@Test
	public void unknownOrFailedPurchasesGrantNothing() throws Exception {
		SlotsCasino game = startGame();
		// An unknown sku has no price; known items report their count and whole-number price.
		assertNull(helper().getIAPItemPrice("coin9"));
		assertEquals(10, helper().getIAPItemCount("SPECIAL_GEMS1"));
		assertEquals(5, helper().getIAPItemPriceInt("coin2"));
		// An unknown item still goes to verification, stays in pendingIAP and shows an Invalid SKU
		// dialog.
		pay(game, "coin9", "GPA.9");
		assertEquals("No item found:coin9", messageOf(awaitDialog("Invalid SKUcoin9")));
		assertTrue(helper().getExtraInfo("pendingIAP").toString().contains("GPA.9"));
		// A cancel, response 6 and a user-defined result code each show the failure dialog, and
		// none of them grants coins.
		fails(game, Activity.RESULT_CANCELED, 0);
		fails(game, Activity.RESULT_OK, 6);
		fails(game, Activity.RESULT_FIRST_USER, 0);
		settle();
		assertEquals(1000, coins());
	}

	@Test
	public void amazonPurchaseKeepsItsRequestId() throws Exception {
		SlotsCasino game = startGame();
		// Platform 1 sends the buy through the Amazon path, which stores its request id with the
		// prefixed sku; resetting to 0 restores the Google path.
		SNSConfigManager.PLATFORM_CURRENT = 1;
		helper().buyIAPItem("coin1");
		SNSConfigManager.PLATFORM_CURRENT = 0;
		Field ids = SlotsCasino.class.getDeclaredField("requestIds");
		ids.setAccessible(true);
		assertEquals("[com.snsgame.slotscrush.coin1]", ((Map<?, ?>) ids.get(game)).values().toString());
		settle();
		// No Google purchase screen may have started for this buy.
		for (IntentForResult r; (r = shadowOf(game).getNextStartedActivityForResult()) != null;)
			assertFalse(r.requestCode == SNSGoogleBillingHelper.IAP_REQUEST);
	}
}
