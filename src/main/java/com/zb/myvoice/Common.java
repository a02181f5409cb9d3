package com.zb.myvoice;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class Common {
	public static final int TTS_ENGINE_LOCAL = 0;
	public static final int TTS_ENGINE_GOOGLE = 1;
	
	public static final int LANG_KOREAN = 1;
	public static final int LANG_ENGLISH = 2;
	
	public static final String REGISTER_MESSGAGE = "REGISTER_MESSGAGE";
	public static final String MESSAGE = "MESSAGE";
	
	public static final String SERV_TTS_MESSAGE = "SERV_TTS_MESSAGE";
	public static final String SERV_TTS_SET_SPEED = "SERV_TTS_SET_SPEED";
	
	public static final String PREF_SPEECH_SPEED = "PREF_SPEECH_SPEED";
	
	public static final String RESULT_SELECT = "SELECT";
	/**
	 * Return the language code of the current locale
	 */
	
	public static String getMyLanguage(Context aCtx) {
		// Gives e.g. "ko" for Korean and "en" for unmapped languages.
		return getMyLocale(aCtx).getLanguage();
	}//end of method

	/**
	 * Any default language other than ko, en, ja, zh or ru falls back to English, so "fr" yields
	 * Locale.ENGLISH. The context is not read.
	 */
	public static Locale getMyLocale(Context aCtx) {
		final String langText = Locale.getDefault().getLanguage();
		Locale locale = Locale.ENGLISH;
		if(langText.equalsIgnoreCase("ko") ) { 
			locale = Locale.KOREA;
		} else if( langText.equalsIgnoreCase("en")) {
			locale = Locale.ENGLISH;
		} else if( langText.equalsIgnoreCase("ja")) {
			locale = Locale.JAPAN;
		} else if( langText.equalsIgnoreCase("zh")) {
			locale = Locale.CHINA;
		} else if( langText.equalsIgnoreCase("ru")) {
			locale = new Locale("ru", "RU");
		}//end of if
		
		return locale;
	}//end of method

	public static boolean isServiceRunning(Context aCtx, final String aServiceName) {
		Log.d("LKW", "[isServiceRunning] find Service : " + aServiceName);
		boolean isServiceRun = false;
		
		ActivityManager tActivityManager = (ActivityManager)aCtx.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the first 2000 running services are checked. The match compares the fully qualified
		// class name, so aServiceName must include the package.
		List<ActivityManager.RunningServiceInfo> runningServices = tActivityManager.getRunningServices(2000);
		for(ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
			if(runningServiceInfo.service.getClassName().equals(aServiceName)) {
				isServiceRun = true;
			}//end of if
		}//end of for
		return isServiceRun;
	}//end of method
}//end of class
