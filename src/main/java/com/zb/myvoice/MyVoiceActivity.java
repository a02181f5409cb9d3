/*
 * Runs the main screen: the user types a sentence, and the speak button sends it to TtsService,
 * appends it to an in-memory history list, clears the input and scrolls to the newest row. Each
 * history row can replay its sentence or open FavoriteSearch with it. The favorites button opens
 * FavoriteSearch for a result, and the chosen text is put back into the input. The speed seek bar
 * stores its value in the "PrefName" preferences and forwards it to the service. On creation the
 * saved speed is restored and used to start the service if it is not already running.
 */
package com.zb.myvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class MyVoiceActivity extends Activity {

	private EditText mBodyTxt;
	Intent mIntent = null;
	MyListAdapter mMyListAdapter = null;
	ArrayList<History> mHistoryList = null;
	ListView mList = null;
	SeekBar mSeekBar = null;
	SharedPreferences prefs = null;
	SharedPreferences.Editor editor = null;
	AdView adView = null;
	InputMethodManager mImm;

	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.speakBtn :
				String message = mBodyTxt.getText().toString();
				speakVoice(message);
				mHistoryList.add(new History(message));
				mMyListAdapter.notifyDataSetChanged();
				mBodyTxt.setText("");
				// Selecting the count, one past the last index, scrolls the list to its end so the
				// new sentence is in view.
				mList.setSelection(mList.getCount());
				mImm.showSoftInput(mBodyTxt, 0);
				break;
			case R.id.favoriteBtn :
				Intent i = new Intent(MyVoiceActivity.this, FavoriteSearch.class);
				// Request code 0 is the only case handled in onActivityResult.
				MyVoiceActivity.this.startActivityForResult(i, 0);
				break;
			}
		}
	};
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Launched on each creation of this activity, before the layout is set, so the intro
		// appears over it.
		startActivity(new Intent(this, IntroActivity.class));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mBodyTxt = (EditText)findViewById(R.id.TextView);
		((Button)findViewById(R.id.speakBtn)).setOnClickListener(mClickListener);
		((Button)findViewById(R.id.favoriteBtn)).setOnClickListener(mClickListener);
		mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		mSeekBar = (SeekBar)findViewById(R.id.seekBarSpeed);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) {
				
			}
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			// Also fires when the setProgress call below moves the bar from its current position,
			// so a restored speed is saved and sent again.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setSpeechSpeed(progress);
			}
		});
		// Local variable shadows the field; the file name must match setSpeechSpeed. The default
		// of 10 becomes a rate of 1.0 in TtsService (10 / 10).
		SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
		int speed = prefs.getInt(Common.PREF_SPEECH_SPEED, 10);
		mSeekBar.setProgress(speed);
		
		// A speed of 0 reaches the service as a non-positive value, which onStartCommand neither
		// applies nor treats as a message.
		startTTS(speed);
		
		mHistoryList = new ArrayList<History>();
		// The adapter holds this same list instance, so adding to mHistoryList and calling
		// notifyDataSetChanged is enough to show a new row.
		mMyListAdapter = new MyListAdapter(this, R.layout.history, mHistoryList);
		mList = (ListView)findViewById(R.id.history);
		mList.setAdapter(mMyListAdapter);

		// Look up the AdView as a resource and load a request.
		adView = (AdView)this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
	}

	@Override
	public void onPause() {
		super.onPause();
		if(adView!=null) adView.stopLoading();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(adView!=null) adView.loadAd(new AdRequest());
	}
	@Override
	public void onDestroy() {
		if(adView != null)adView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 0 :
			if(resultCode == RESULT_OK) {
				// Fills the input with the sentence FavoriteSearch returns under RESULT_SELECT,
				// without speaking it.
				mBodyTxt.setText(data.getStringExtra(Common.RESULT_SELECT));
			}
			break;
		}
	}

	/**
	 * Binds the history list to rows inflated from the given layout, each with a replay button and
	 * a register button.
	 */
	class MyListAdapter extends BaseAdapter {
		Context mCtx;
		LayoutInflater mInflater;
		ArrayList<History> mHistoryList;
		int mLayout;

		public MyListAdapter(Context aCtx, int aLayout, ArrayList<History> aHistoryList) {
			mCtx = aCtx;
			mInflater = (LayoutInflater)aCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mHistoryList = aHistoryList;
			mLayout = aLayout;
		}
		public int getCount() {
			return mHistoryList.size();
		}
		public Object getItem(int position) {
			// Returns the sentence string rather than the History object.
			return mHistoryList.get(position).mSentence;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			// Recycled row views are reused, so text and listeners are rebound on every call to
			// match the current position.
			if(convertView == null) {
				convertView = mInflater.inflate(mLayout, parent, false);
			}
			TextView txt = (TextView)convertView.findViewById(R.id.sentenceTxt);
			txt.setText(mHistoryList.get(pos).mSentence);
			
			// Captures pos, and both row buttons share it, branching on the clicked view's id.
			View.OnClickListener rowClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					switch(v.getId()) {
					case R.id.replayBtn :
						
						speakVoice(mHistoryList.get(pos).mSentence);
						
						break;
					case R.id.registerBtn :

						Intent i = new Intent(MyVoiceActivity.this, FavoriteSearch.class);
						// Started without a result, so nothing returns to this screen from
						// registering.
						i.putExtra(Common.REGISTER_MESSGAGE, mHistoryList.get(pos).mSentence);
						MyVoiceActivity.this.startActivity(i);
						break;
					}
				}
			};
			((ImageButton)convertView.findViewById(R.id.replayBtn)).setOnClickListener(rowClickListener);
			((ImageButton)convertView.findViewById(R.id.registerBtn)).setOnClickListener(rowClickListener);
			
			return convertView;
		}
	}

	class History {
		String mSentence;
		
		History(String aSentence) {
			mSentence = aSentence;
		}
	}

	private void startTTS(int aSpeed) {
		// The service is looked up by its class name. If it is already running, nothing is sent
		// here and speed changes reach it only through setSpeechSpeed.
		if(!Common.isServiceRunning(this, getPackageName()+".TtsService")) {
			Intent i = new Intent(this, TtsService.class);
			i.putExtra(Common.SERV_TTS_SET_SPEED, aSpeed);
			startService(i);
		}
	}
	
	private void speakVoice(String msg) {
		// An empty message starts nothing.
		if(msg.length()>0) {
			Intent i = new Intent(this, TtsService.class);
			i.putExtra(Common.SERV_TTS_MESSAGE, msg);
			startService(i);
		}
	}
	
	private void setSpeechSpeed(int value) {
        // Runs on every progress change while dragging; commit writes synchronously before the
        // service is told.
        prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
        editor = prefs.edit();
        editor.putInt(Common.PREF_SPEECH_SPEED, value);
        editor.commit();

		Intent i = new Intent(this, TtsService.class);
		i.putExtra(Common.SERV_TTS_SET_SPEED, value);
		startService(i);
	}
}
