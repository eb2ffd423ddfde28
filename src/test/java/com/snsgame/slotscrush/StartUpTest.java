package com.snsgame.slotscrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SnsLoadingActivity;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFileUtil;
import com.snsgame.engine.GameEngine;
import com.snsgame.server.GameServer;

import java.io.File;

import org.junit.Test;

public class StartUpTest extends AppTestCase {
	@Test
	public void firstStartLoadsStatusItemsAndTasksThenTheSecondDownloadsNoItems() throws Exception {
		startGame();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		assertNotNull(mgr.getCurrentUserID());
		assertNotNull(mgr.getConfigValue("sessionKey"));
		assertNotNull(mgr.readHashedSaveData(mgr.getConfigPath() + "/item_tasklist_new"));
		await(() -> mgr.getNSDefaultInt("remoteFileVer-machine1.dat") == 1);
		assertTrue(SNSGameHelper.getHelper().isRemoteFileExists("machine1.dat"));
		// weekly and monthly tasks end with their current period; other sub-apps' and past periods' tasks are skipped
		long start = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(GameServer.day(-10)).getTime() / 1000;
		assertEquals("[1, 2, 3]", GameEngine.missions.keySet().toString());
		// Ten days in, the second week is the current one, so it ends at day 14; the 30-day month
		// started ten days ago ends at day 30.
		assertEquals(start + 14 * 86400, (long) GameEngine.missions.get(2));
		assertEquals(start + 30 * 86400, (long) GameEngine.missions.get(3));
		assertEquals(1000, SNSGameHelper.getHelper().getGameResource(1));

		newProcess();
		startGame();
		// Only one item-list request is counted across both starts.
		assertEquals(1, GameServer.itemListRequests);
	}

	@Test
	public void anAnswerWithAWrongHashIsNotApplied() throws Exception {
		// With wrongly signed answers nothing is applied, so no user id is set.
		GameServer.badHash = true;
		startGame();
		assertNull(SNSConfigManager.getConfigManager().getCurrentUserID());
	}

	@Test
	public void aChangedConfigFileOrAForcedUpdateOpensNoGameScreen() throws Exception {
		startGame();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String file = mgr.getConfigPath() + "/item_tasklist_new";
		// A list without the expected hash makes the next launch show Error and stop there.
		assertTrue(SNSFileUtil.writeTextToFile(file, "0|[]"));
		newProcess();
		SnsLoadingActivity loading = launch();
		awaitDialog("Error");
		settle();
		assertNull(shadowOf(loading).getNextStartedActivity());

		new File(file).delete();
		GameServer.statusExtras.put("kForceUpdateVersion", "1.0"); // the installed version: nothing to update
		newProcess();
		startGame();
		GameServer.statusExtras.put("kForceUpdateVersion", "1.1");
		newProcess();
		loading = launch();
		awaitDialog("Update Required");
		settle();
		assertNull(shadowOf(loading).getNextStartedActivity());
	}

	@Test
	public void aRemoteFileNeedsItsMachineFormat() throws Exception {
		// Format 1 on the first remote file means machine1.dat is downloaded but not reported as
		// existing.
		GameServer.remoteFiles.getJSONObject(0).put("FormatVer", "1");
		startGame();
		SNSGameHelper helper = SNSGameHelper.getHelper();
		await(() -> new File(helper.getRemoteFilePath("machine1.dat")).exists());
		assertFalse(helper.isRemoteFileExists("machine1.dat"));
		assertFalse(helper.isRemoteFileExists("machine2.dat"));
	}
}
