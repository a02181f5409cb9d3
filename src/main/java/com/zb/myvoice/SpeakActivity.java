/*
 * Shows the spoken message in a translucent full-screen popup, started by TtsService with the text
 * under Common.MESSAGE. An intent without that text, as TtsService sends when speech ends, makes
 * it finish. A new intent to an existing instance replaces the shown text the same way.
 */
package com.zb.myvoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SpeakActivity extends Activity {

	TextView mMsgTxt = null;
	String mMsg = null;
	Intent mIntent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIntent = getIntent();
		
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// Must be requested before setContentView, which follows.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        WindowManager.LayoutParams lp = getWindow().getAttributes(); 
        // Makes the whole window 70% opaque, so the screen underneath shows through.
        lp.alpha = 0.7f;
   	    getWindow().setAttributes(lp);
		
		setContentView(R.layout.speak);
		
		mMsgTxt = (TextView)findViewById(R.id.MsgTxt);
		mMsg = mIntent.getStringExtra(Common.MESSAGE);
		if(mMsg == null || mMsg.length()==0) finish();
		mMsgTxt.setText(mMsg);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		mMsgTxt = (TextView)findViewById(R.id.MsgTxt);
		mMsg = intent.getStringExtra(Common.MESSAGE);
		if(mMsg == null || mMsg.length() == 0) finish();
		mMsgTxt.setText(mMsg);
	}
}
