/*
 * Checks the Facebook flow through SNSGameHelper. A feed or invite asked for while logged out
 * first starts the login activity for a result. Once the login is answered, the waiting request
 * opens as a VIEW Intent for its dialog URL. Logging out makes the next invite ask for a login
 * again, and a login result delivered after a simulated process restart still opens the waiting
 * invite. A second test checks that a config value survives a restart and that back finishes the
 * game screen.
 */
package com.snsgame.slotscrush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SnsLoadingActivity;
import com.evsara.snsutils.SNSFacebookHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class FacebookTest extends AppTestCase {
	static Intent awaitView(Activity game, String prefix) throws Exception {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(game).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(next[0].getAction())
				&& next[0].getDataString().startsWith(prefix));
		return next[0];
	}

	static IntentForResult awaitLogin(Activity game) throws Exception {
		IntentForResult[] next = new IntentForResult[1];
		await(() -> (next[0] = shadowOf(game).getNextStartedActivityForResult()) != null && SNSFacebookHelper.LOGIN_ACTION.equals(next[0].intent.getAction()));
		return next[0];
	}

	@Test
	public void feedAskedLoggedOutRunsAfterLogin() throws Exception {
		SlotsCasino game = startGame();
		SNSGameHelper helper = SNSGameHelper.getHelper();
		helper.facebookPublishFeed();
		IntentForResult login = awaitLogin(game);
		assertEquals(SNSFacebookHelper.LOGIN_REQUEST, login.requestCode);
		shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", "42").putExtra("access_token", "t"));
		awaitView(game, "https://www.facebook.com/dialog/feed?app_id=100200300");
		helper.facebookInviteFriend();
		awaitView(game, "https://www.facebook.com/dialog/apprequests?app_id=100200300");
		helper.facebookLogout();
		helper.facebookInviteFriend();
		awaitLogin(game);
		Bundle saved = new Bundle();
		// The pending invite can only come back through this bundle, since newProcess clears the
		// helper singletons.
		game.onSaveInstanceState(saved);
		newProcess();
		SnsLoadingActivity loading = launch();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
		// setup(saved) passes the bundle to onCreate, where SlotsCasino hands it to
		// SNSServerHelper.
		SlotsCasino again = Robolectric.buildActivity(SlotsCasino.class, next[0]).setup(saved).get();
		// Called directly, and with no access token, so the new activity receives the login
		// result.
		again.onActivityResult(SNSFacebookHelper.LOGIN_REQUEST, Activity.RESULT_OK, new Intent().putExtra("user_id", "42"));
		awaitView(again, "https://www.facebook.com/dialog/apprequests?app_id=100200300");
	}

	@Test
	public void configOutlivesRestartAndBackClosesGame() throws Exception {
		SlotsCasino game = startGame();
		SNSGameHelper.getHelper().setConfigInt("kTestValue", 7);
		// The helper's back press must finish the game activity itself.
		SNSGameHelper.getHelper().onBackPressed();
		assertTrue(game.isFinishing());
		newProcess();
		startGame();
		assertEquals(7, SNSGameHelper.getHelper().getConfigInt("kTestValue"));
	}
}
