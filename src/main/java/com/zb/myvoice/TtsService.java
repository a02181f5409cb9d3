/*
 * A started, unbound service that speaks text. Each start command carries either a positive speed
 * or a message; when both are present the speed is applied and the message is not spoken. Startup
 * runs a TTS data check through a PendingIntent and builds a TextToSpeech when the send finishes.
 * onInit then switches to the local engine or drops it and stays with GoogleTts. Each message
 * first opens SpeakActivity, and when speech completes the popup is relaunched without a message
 * so that it closes.
 */
package com.zb.myvoice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class TtsService extends Service implements IGoogleTts {

	/**
	 * Attached as the utterance id to every local speak call; the completion listener does not
	 * check it.
	 */
	private final static String MSGID_NOTY_RECV = "MSGID_NOTY_RECV";
	/**
	 * TTS_ENGINE_LOCAL means the local engine initialised with a usable language. Until then
	 * GoogleTts speaks.
	 */
	private int mTtsEngine = Common.TTS_ENGINE_GOOGLE;  
	String mMessage = null;
	boolean threadRunningFlag = false;
	Intent mIntent;
	TextToSpeech mTts = null;
	float mSpeechRate = 0.9f;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		startTts();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if(intent != null) {
			mMessage = intent.getStringExtra(Common.SERV_TTS_MESSAGE);
			// Defaults to -1, so intents carrying only a message go to the speak branch.
			int speedValue = intent.getIntExtra(Common.SERV_TTS_SET_SPEED, -1);
			if(speedValue > 0) {
				setTtsSpeed(speedValue);
			} else if(mMessage != null && mMessage.length() != 0) {
				speakMessage(mMessage);
			}
		}
		// A sticky restart can deliver a null intent, which the check above skips.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
	}

	private void setTtsSpeed(int value) {
		// Tenths to rate: 10 gives 1.0, 5 gives 0.5. Kept for onInit when the engine is not ready.
		mSpeechRate = value / 10f;
		if(mTts != null) mTts.setSpeechRate(mSpeechRate);
	}
	
	TextToSpeech.OnInitListener mListener = new TextToSpeech.OnInitListener() {
		
		@Override
		public void onInit(int status) {
			// With no engine object at callback time, the whole startup sequence runs again
			// through onCreate.
			if (mTts == null) {
				onCreate();
			} else if (status == TextToSpeech.SUCCESS) {
				int result = mTts.setLanguage(Common.getMyLocale(TtsService.this));
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					// Shutting down and clearing mTts leaves later messages to GoogleTts.
					mTts.shutdown();
					mTts = null;
				} else {
					mTtsEngine = Common.TTS_ENGINE_LOCAL;
					// Applies the last speed set, 0.9 if none.
					mTts.setSpeechRate(mSpeechRate);
				}
			} else {
				// Any non-success status leaves GoogleTts as the engine.
				mTts.shutdown();
				mTts = null;
			}
		}
	};
	private void startTts() {
		Intent checkIntent = new Intent();
		// Needed to start an activity from a service context.
		checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

		// TTSデータの確認をPendingIntentで行い、完了後にTextToSpeechを生成する。
		PendingIntent p = PendingIntent.getActivity(this, 0, checkIntent, 0);
		try {
			// The result code of the data check is ignored, so a TextToSpeech is created whatever
			// it reports.
			p.send(0, mCheckFinishedListener, null);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	PendingIntent.OnFinished mCheckFinishedListener = new PendingIntent.OnFinished() {
		@Override
		public void onSendFinished(PendingIntent pi, Intent intent,
				int resultCode, String resultData, Bundle resultExtras) {
			mTts = new TextToSpeech(TtsService.this, mListener);
			mTts.setOnUtteranceCompletedListener(mLocalTtsCompletedListener);
		}
	};

	private void speakMessage(String message) {

		// The popup opens before speech begins, on either engine.
		startPopup(message);
		if (message != null || message.length() > 0) {
			// Both conditions are needed because mTts is cleared on initialisation failure.
			// QUEUE_FLUSH drops any speech still pending.
			if (mTts != null && mTtsEngine == Common.TTS_ENGINE_LOCAL) {
				HashMap<String, String> speakParams = new HashMap<String, String>();
				speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						MSGID_NOTY_RECV);
				mTts.speak(message, TextToSpeech.QUEUE_FLUSH, speakParams);
			} else {
				playGoogleTts(message);
			}
		}
	}
	
	private void startPopup(String message) {
		mIntent = new Intent(this, SpeakActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra(Common.MESSAGE, message);
		startActivity(mIntent);
	}
	
	private void finishPopup() {
        // Carries no Common.MESSAGE extra, which is what makes SpeakActivity finish.
        mIntent = new Intent(this, SpeakActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mIntent);
	}

	private void playGoogleTts(String aMessage) {
		if(aMessage != null && aMessage.length() != 0) {
			// A new GoogleTts is made per message, with this service as its finish listener; the
			// language is always Korean.
			GoogleTts tts = new GoogleTts(this);
			tts.setOnGoogleTtsFinishedListener(this);
			tts.playGoogleVoice(Common.LANG_KOREAN, aMessage);
		}
	}

	@Override
	public void onGoogleTtsFinished(int aReturn) {
		// The return code is ignored; the popup is closed in every case.
		finishPopup();
	}
	
	TextToSpeech.OnUtteranceCompletedListener mLocalTtsCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
		public void onUtteranceCompleted(String utteranceId) {
			finishPopup();
		}
	};

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			threadRunningFlag = false;
		}
	};
}
