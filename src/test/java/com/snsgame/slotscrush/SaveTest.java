/*
 * Checks save data. saveGame writes a hashed save.dat, stopping the game screen uploads it to
 * GameServer under the user and records the upload's id and date, and the next start loads it
 * back. play sets coins (resource 1) and save id (resource 3) directly in GameEngine. The tests
 * also check that an edited save is rejected, that a newer server save wins over an older local
 * one, and that a status answer arriving after a return from the background still shows.
 */
package com.snsgame.slotscrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFileUtil;
import com.snsgame.engine.GameEngine;
import com.snsgame.server.GameServer;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

public class SaveTest extends AppTestCase {
	private static void play(int coins, int saveID) {
		GameEngine.resources.put(1, coins);
		GameEngine.resources.put(3, saveID);
	}

	private static int coins() {
		return SNSGameHelper.getHelper().getGameResource(1);
	}

	@Test
	public void aSaveGoesToTheServerAndComesBackAtTheNextStart() throws Exception {
		startGame();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String user = mgr.getCurrentUserID();
		play(1234, 7);
		SNSGameHelper.getHelper().saveGame();
		File save = new File(mgr.getContext().getFilesDir(), "save.dat");
		assertTrue(mgr.verifySaveDataWithHash(SNSFileUtil.readTextFromInputStream(new FileInputStream(save))));

		// Stopping the screen sends the game to the background, which uploads the save; the wait
		// ends once save id 7 is recorded as uploaded.
		gameScreen.stop();
		await(() -> mgr.getConfigInt("kLastUploadSaveID") == 7);
		assertTrue(GameServer.saves.get(user).getString("saveInfo").contains("1234"));
		assertEquals(mgr.getTodayDate(), mgr.getConfigInt("kLastUploadSaveDate"));
		// coming back 30 s later asks the status again, which shows the in-game notice
		GameServer.statusExtras.put("kInGameNotice", "Welcome back");
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 31000);
		gameScreen.restart();
		assertEquals("Welcome back", messageOf(awaitDialog("Notice")));

		newProcess();
		startGame();
		assertEquals(1234, coins());

		// Changing the coins without a matching hash fails verification, so the next start shows
		// the 1000 coins of a new game.
		SNSFileUtil.writeTextToFile(save.getPath(), SNSFileUtil.readTextFromInputStream(new FileInputStream(save)).replace("1234", "9999"));
		newProcess();
		startGame();
		assertEquals(1000, coins());
	}

	@Test
	public void aSaveThatIsNotUploadedLeavesTheStatusReloadToItsAnswer() throws Exception {
		GameServer.statusExtras.put("kDisableUploadSave", 1);
		startGame();
		gameScreen.stop();
		// back 30 s later the status is asked again, and the app goes to the background before it comes
		GameServer.statusExtras.put("kForceUpdateVersion", "1.1");
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 31000);
		// Foreground and then background at once: the reload's answer must still show its dialog
		// after the app has left.
		SNSGameHelper.getHelper().onGoesForground();
		SNSGameHelper.getHelper().onGoesBackground();
		awaitDialog("Update Required");
	}

	@Test
	public void aNewerServerSaveIsLoadedUnlessTheDeviceUsesARecoveredOne() throws Exception {
		startGame();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		play(2000, 5);
		gameScreen.stop();
		await(() -> mgr.getConfigInt("kLastUploadSaveID") == 5);

		play(3000, 5);
		SNSGameHelper.getHelper().saveGame();
		// A local id of 4, below the server's 5, makes the next start take the 2000-coin server
		// save and mark it as recovered.
		mgr.setSaveID(4);
		newProcess();
		startGame();
		assertEquals(2000, coins());
		assertEquals(1, SNSConfigManager.getConfigManager().getConfigInt("kIsRecoveredSaveFile"));
		assertEquals(5, SNSConfigManager.getConfigManager().getSaveID());

		// On a recovered save, a local save with a lower id is kept, so 3000 stays.
		play(3000, 5);
		SNSGameHelper.getHelper().saveGame();
		SNSConfigManager.getConfigManager().setSaveID(4);
		newProcess();
		startGame();
		assertEquals(3000, coins());

		// loadSave 1 in the status makes the start take the server's 2000-coin save again.
		GameServer.statusExtras.put("loadSave", 1);
		newProcess();
		startGame();
		assertEquals(2000, coins());

		gameScreen.stop();
		await(() -> SNSConfigManager.getConfigManager().getConfigInt("kIsRecoveredSaveFile") == 0);
	}
}
