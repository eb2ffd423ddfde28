/*
 * Base class for the app's Robolectric tests. Before each test it starts GameServer, clears the
 * app's static singletons by reflection and resets GameEngine, so every test begins as a fresh
 * process with its files kept. Subclasses then drive the app through the static helpers: launch
 * builds SnsLoadingActivity, and startGame waits for the game-screen Intent that activity starts
 * and builds SlotsCasino from it. await and settle run the main looper while they wait, because
 * the app's posted work only runs when the looper is idled.
 */
package com.snsgame.slotscrush;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.evsara.apphelper.SnsLoadingActivity;
import com.snsgame.engine.GameEngine;
import com.snsgame.server.GameServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// Runs the app from its start, SnsLoadingActivity, against the game server stand-in.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Set by startGame so a test can later stop or restart the screen; being static, it holds the
	 * last game screen built.
	 */
	public static ActivityController<SlotsCasino> gameScreen;

	@Before
	public void startServer() throws Exception {
		GameServer.start();
		newProcess();
		// Moves the emulated clock to the real time, so tests can advance it from there, for
		// instance by 31000 ms to get past a 30 s gap.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	// the app's singletons and the engine start anew, as in a new process; files stay
	public static void newProcess() throws Exception {
		String[][] singletons = { { "com.evsara.apphelper.SNSGameHelper", "gHelper" }, { "com.evsara.snsutils.SNSServerHelper", "gServerHelper" },
				{ "com.evsara.snsutils.SNSConfigManager", "gManager" }, { "com.evsara.snsutils.SNSGoogleBillingHelper", "helper" },
				{ "com.evsara.snsutils.SNSFacebookHelper", "gHelper" }, { "com.evsara.snsutils.AarkiObserver", "aarkiObserver" },
				{ "com.evsara.snsutils.AdHelperGetJar", "consumableHelper" }, { "com.evsara.snsutils.SNSSponsorpayObserver", "sponsorpayObserver" } };
		for (String[] singleton : singletons) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			// Static fields are set with a null target object.
			field.set(null, null);
		}
		GameEngine.reset();
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 15 s: the assertion fails once the deadline passes while the condition is
		// still false.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the posted main-thread work before checking again; the sleep gives background
			// threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static void settle() throws InterruptedException {
		// 30 rounds of about 10 ms, roughly 0.3 s, for work that has no condition to wait on, such
		// as checking that nothing was started.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static SnsLoadingActivity launch() {
		return Robolectric.buildActivity(SnsLoadingActivity.class).setup().get();
	}

	// launches the app and opens the game screen that the loading screen starts
	public static SlotsCasino startGame() throws InterruptedException {
		SnsLoadingActivity loading = launch();
		Intent[] next = new Intent[1];
		// Each getNextStartedActivity call takes the oldest started Intent off the queue, so
		// Intents for other screens are dropped while waiting.
		await(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getClassName().equals(SlotsCasino.class.getName()));
		// setup() runs create, start, postCreate, resume and visible, so SlotsCasino.onCreate
		// connects the helpers before this returns.
		gameScreen = Robolectric.buildActivity(SlotsCasino.class, next[0]).setup();
		return gameScreen.get();
	}

	public static AlertDialog awaitDialog(String title) throws InterruptedException {
		// Only the latest dialog's title is matched, so an earlier dialog with this title is
		// missed once a newer dialog shows.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
