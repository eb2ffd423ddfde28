/*
 * Checks the offer walls and popup offers that SNSGameHelper drives. Each test starts the game and
 * reads the Intents the game activity started; none() asserts that nothing was started once the
 * looper settles. Coins are game resource 1. granted waits for the coins to reach a given total
 * and then for the Congratulation dialog naming the amount. Balances are fed in through
 * SponsorPayPublisher.earnCoins and AarkiUserBalance.add, and a later wall or free-coin request
 * turns them into coins.
 */
package com.snsgame.slotscrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.ResultReceiver;

import com.aarki.AarkiUserBalance;
import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.AdHelperGetJar;
import com.evsara.snsutils.SNSConfigManager;
import com.snsgame.server.GameServer;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OfferTest extends AppTestCase {
	SNSGameHelper h;
	SlotsCasino game;

	void start() throws Exception {
		game = startGame();
		h = SNSGameHelper.getHelper();
	}

	Intent next() throws Exception {
		Intent[] i = new Intent[1];
		await(() -> (i[0] = shadowOf(game).getNextStartedActivity()) != null);
		return i[0];
	}

	/**
	 * This only proves that nothing started within the settle window of about 0.3 s.
	 */
	void none() throws Exception {
		settle();
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	int coins() {
		return h.getGameResource(1);
	}

	void granted(int total, int n) throws Exception {
		await(() -> coins() == total);
		assertEquals("You have just get " + n + " coins!", messageOf(awaitDialog("Congratulation")));
	}

	@Test
	public void sponsorPayGrantsEarnedCoinsOnceElseOpensWall() throws Exception {
		start();
		int c = coins();
		h.showPopupOfferOfType("sponsorpayWall");
		assertEquals("com.sponsorpay.OFFER_WALL", next().getAction());
		// The wall is also recorded as started for a result; entries with a negative request code
		// come from plain startActivity calls and are skipped.
		var r = shadowOf(game).getNextStartedActivityForResult();
		while (r.requestCode < 0)
			r = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.sponsorpay.OFFER_WALL", r.intent.getAction());
		assertEquals(255, r.requestCode);
		// Once 30 coins are earned, asking for the wall grants them instead of opening it; the
		// none() below checks that no wall opened.
		SponsorPayPublisher.earnCoins(30);
		h.showPopupOfferOfType("sponsorpayWall");
		granted(c + 30, 30);
		none();
		SponsorPayPublisher.earnCoins(20);
		// This grants the 20 newly earned coins; c + 50 is the earlier 30 plus these 20.
		h.requestFreeCoins();
		granted(c + 50, 20);
		none();
		// With nothing left to collect, no grant is made and no wall opens, so the coins stay at c
		// + 50.
		h.requestFreeCoins();
		none();
		assertEquals(c + 50, coins());
	}

	@Test
	public void aarkiWallOnlyWhenAskedAndBalanceBecomesCoins() throws Exception {
		start();
		int c = coins();
		// Before the Aarki wall has been shown, free coins neither grant anything nor open it.
		h.requestFreeCoins();
		none();
		h.showPopupOfferOfType("aarkiWall");
		assertEquals("com.aarki.OFFERS", next().getAction());
		AarkiUserBalance.add("aarki-placement", 40, (s, b) -> {});
		h.requestFreeCoins();
		granted(c + 40, 40);
		none();
		// The progress dialog shown while collecting must close by itself.
		Dialog p = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		await(() -> !p.isShowing());
		int[] left = { -1 };
		// After the grant the placement's balance is spent down to 0; the listener reports it on
		// the main looper.
		AarkiUserBalance.check("aarki-placement", (s, b) -> left[0] = b);
		await(() -> left[0] == 0);
	}

	@Test
	public void getJarPageAndPaidPurchaseGrants50Coins() throws Exception {
		// Checked before start(), while no game helper is set up.
		assertThrows(IllegalArgumentException.class, () -> new AdHelperGetJar().buy());
		start();
		int c = coins();
		h.showPopupOfferOfType("getjarWall");
		Intent page = next();
		assertEquals("com.getjar.PAGE", page.getAction());
		assertEquals("50_COINS", page.getStringExtra("productId"));
		ResultReceiver r = page.getParcelableExtra("rewardsReceiver");
		// Sending code 0 through the page's receiver counts as the purchase and grants its 50
		// coins.
		r.send(0, null);
		granted(c + 50, 50);
	}

	@Test
	public void popupOffersFollowModeInTurn() throws Exception {
		GameServer.statusExtras.put("kPopupOfferMode", 1).put("kPopupOfferSpin5List", "getjarWall");
		start();
		// Mode 1 with no popup list opens nothing.
		h.showPopupOffer();
		none();
		// Once the list holds aarkiWall, mode 1 opens the SponsorPay wall once and then nothing.
		SNSConfigManager.getConfigManager().setRemoteConfigInfo(new JSONObject().put("kPopupOfferList", "aarkiWall"));
		h.showPopupOffer();
		assertEquals("com.sponsorpay.OFFER_WALL", next().getAction());
		h.showPopupOffer();
		none();
		// Mode 2 alternates between the Aarki wall and the SponsorPay wall.
		h.setConfigInt("kPopupOfferMode", 2);
		h.showPopupOffer();
		assertEquals("com.aarki.OFFERS", next().getAction());
		h.showPopupOffer();
		assertEquals("com.sponsorpay.OFFER_WALL", next().getAction());
		// Mode 3 shows no general popup, but the spin-5 list still opens its GetJar page.
		h.setConfigInt("kPopupOfferMode", 3);
		h.showPopupOffer();
		none();
		h.showSpin5PopupOffer();
		assertEquals("com.getjar.PAGE", next().getAction());
		assertFalse(h.showPopupOfferOfType("tinymobiWall"));
	}

	@Test
	public void adsAndSpecialIapOffer() throws Exception {
		// kHideAd 1 hides the ad until the config is set back to 0; the special offer's positive
		// button starts the billing purchase for coin1.
		GameServer.statusExtras.put("kHideAd", 1).put("kSpecialIapOfferID", "coin1");
		start();
		assertFalse(h.isAdVisible());
		h.setConfigInt("kHideAd", 0);
		assertTrue(h.isAdVisible());
		h.showFlurryOffer();
		assertEquals("com.flurry.FULLSCREEN_AD", next().getAction());
		h.showTapjoyOffer();
		assertEquals("com.tapjoy.OFFERS", next().getAction());
		h.showRandomPopupOffer();
		awaitDialog("Special Offer").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent buy = next();
		assertEquals("com.android.vending.billing.PURCHASE", buy.getAction());
		assertEquals("coin1", buy.getStringExtra("productId"));
	}
}
