package com.zb.myvoice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Intro screen that MyVoiceActivity opens on top of itself. It closes itself after a short while.
 */
public class IntroActivity extends Activity {
	static final long INTRO_TIME = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, INTRO_TIME);
	}//end of method
}//end of class
