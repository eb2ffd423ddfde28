/*
 * Shows a full-screen loading screen and starts session setup with the game helper and then the
 * server helper, each handed this activity. When startGameScene is called, it opens SlotsCasino
 * and closes this screen.
 */
package com.evsara.apphelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.snsgame.slotscrush.R;
import com.snsgame.slotscrush.SlotsCasino;
import com.evsara.snsutils.SNSServerHelper;

public class SnsLoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws, so
		// this runs first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
		.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
           WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_sns_loading);
		startCheckingGameStatus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sns_loading, menu);
		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// A repeat count of zero means only the first press of Back counts, not a held key; it
		// ends the whole process rather than just this activity.
		if((keyCode == KeyEvent.KEYCODE_BACK)  && event.getRepeatCount() == 0){
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	private void startCheckingGameStatus()
	{
		// Both helpers receive this activity, so they can call startGameScene on it.
		SNSGameHelper.getHelper().initSession(this);
		SNSServerHelper.getHelper().initSession(this);
	}
	
	public void startGameScene()
	{
		Intent intent = new Intent();
		intent.setClass(SnsLoadingActivity.this, SlotsCasino.class);
		startActivity(intent);
		// Finishing removes the loading screen from the back stack, so Back from the game does not
		// return here.
		finish();
	}
}
