/*
 * Runs one session of the slots game under Robolectric: it starts the game, claims the daily bonus
 * by tapping the dialog's OK button, asks to buy "coin1", reads that item's price, saves, and
 * stops the game screen. Each step waits for an effect it can observe before printing it: resource
 * 1 rising, a started activity, the save.dat file, and an entry for the current user in
 * GameServer.saves.
 */
package com.snsgame.slotscrush;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.snsgame.server.GameServer;

import org.junit.Test;

// The start: the app from its loading screen against the game server stand-in, then the engine's part once.
public class PlaySlots extends AppTestCase {
	@Test
	public void play() throws Exception {
		SlotsCasino game = startGame();
		SNSGameHelper helper = SNSGameHelper.getHelper();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		System.out.println("game screen open, user " + mgr.getCurrentUserID() + ", coins " + helper.getGameResource(1));

		System.out.println("checkDailyBonus(): " + helper.checkDailyBonus());
		AlertDialog bonus = awaitDialog("System Message");
		System.out.println("  dialog: " + messageOf(bonus));
		// The count is read before the click, so the wait below ends only once the bonus has been
		// added on top of it.
		int coins = helper.getGameResource(1);
		bonus.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> helper.getGameResource(1) > coins);
		System.out.println("  OK tapped, coins " + helper.getGameResource(1));

		helper.buyIAPItem("coin1");
		Intent[] screen = new Intent[1];
		// The one-element array lets the lambda keep the Intent it polled, because
		// getNextStartedActivity takes the Intent off the shadow's queue and a second read would
		// not return it.
		await(() -> (screen[0] = shadowOf(game).getNextStartedActivity()) != null);
		settle();
		System.out.println("buyIAPItem(\"coin1\"): purchase screen " + screen[0].getAction() + " for " + screen[0].getStringExtra("productId")
				+ " opened; nothing paid, coins " + helper.getGameResource(1));

		System.out.println("getIAPItemPrice(\"coin1\"): " + helper.getIAPItemPrice("coin1"));

		helper.saveGame();
		System.out.println("saveGame(): save.dat " + (mgr.isUserFileExists("save.dat") ? "written" : "missing"));

		gameScreen.stop();
		// The save is checked on the server only after the screen is stopped, and the test polls
		// GameServer.saves for the current user's id.
		await(() -> GameServer.saves.containsKey(mgr.getCurrentUserID()));
		System.out.println("to the background: the server holds save " + GameServer.saves.get(mgr.getCurrentUserID()).getInt("saveID")
				+ " of user " + mgr.getCurrentUserID() + " (" + GameServer.saves.get(mgr.getCurrentUserID()).getString("saveInfo").length() + " chars)");
	}
}
