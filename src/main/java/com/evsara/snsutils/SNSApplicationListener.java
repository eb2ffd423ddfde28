/*
 * The three startup hooks an application supplies: loading config files, loading save data and
 * starting the game scene.
 */
package com.evsara.snsutils;

public interface SNSApplicationListener {
	public void loadConfigFiles();

	public void loadSaveData();

	public void startGameScene();
}
