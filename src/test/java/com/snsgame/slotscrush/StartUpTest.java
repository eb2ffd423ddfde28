package com.snsgame.slotscrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.snsgame.engine.GameEngine;
import com.snsgame.server.GameServer;

import java.io.File;

import org.junit.Test;

public class StartUpTest extends AppTestCase {
	@Test
	public void firstStartReachesTheGameScreen() throws Exception {
		SlotsCasino game = startGame();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		assertNotNull(mgr.getCurrentUserID());
		assertNotNull(mgr.getConfigValue("sessionKey"));
		await(() -> SNSGameHelper.getHelper().isRemoteFileExists("machine1.dat"));
		assertTrue(new File(mgr.getConfigPath(), "item_tasklist_new").exists());
		assertEquals("[1, 2, 3]", GameEngine.missions.keySet().toString());
		assertEquals(1000, SNSGameHelper.getHelper().getGameResource(1));
		assertEquals(1, GameServer.itemListRequests);
	}
}
