package com.zb.myvoice;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Speaks text by downloading one mp3 per chunk from the translate service, then playing the chunks
 * in order. The outcome goes to IGoogleTts.
 */
public class GoogleTts {
	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;
	
	/**
	 * Characters per request. For example, 250 characters become requests of 100, 100 and 50.
	 */
	final static int TTS_MAX_SIZE = 100;
	
	IGoogleTts mCaller = null;
	Context mContext = null;
	private String[] mSplitSpeechString = null;
	
	/**
	 * Constructor
	 * @param aContext
	 */
	public GoogleTts(Context aContext) {
		mContext = aContext;
	}//end of constructor
	
	/**
	 * call:IGoogleTts.onGoogleTtsFinished when finish download and play
	 * @param aLang
	 * @param aMessage
	 */
	public void playGoogleVoice(final int aLang, final String aMessage) {
		// Playback reads from the directory that openFileOutput writes the downloads to.
		String filePath = mContext.getFilesDir().getAbsolutePath();
		
		String fileName[] = null;
		// Blank text reports FAILURE, so the caller's popup still closes.
		if(aMessage == null || aMessage.trim().length() == 0) {
			endVoice(filePath, fileName, FAILURE);
			return;
		}//end of if
		
		mSplitSpeechString = splitStringByLength(aMessage, TTS_MAX_SIZE);

		if(mSplitSpeechString == null) {
			return;
		}//end of if
		
		int stringCount = mSplitSpeechString.length;
		
		if(stringCount != 0) {
			fileName = new String[stringCount]; 
			for(int i = 0; i < stringCount; i++) {
				// Names are fixed, so each call overwrites the files of the previous one.
				fileName[i] = "voice["+i+"].mp3"; 
			}//end of for
		} else {
			return;
		}//end of if
		
		//Download files from internet
		for(int i = 0; i < stringCount; i++) {
			// On the first failed chunk all chunk files are deleted, FAILURE is reported and
			// nothing plays. aLang must be positive or every download fails.
			if(!downGoogleVoice(aLang, mSplitSpeechString[i], fileName[i])) {
				endVoice(filePath, fileName, FAILURE);
				return;
			}//end of if
		}//end of for
		
		//play voice file
		final VoicePlayer vp = new VoicePlayer(filePath,fileName);
		// Returns at once. Later files start from onCompletion.
		vp.play();
	}//end of method
	
	/**
	 * Play Voice Manage Class
	 *
	 */
	class VoicePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
		String mFilePath 	 	= null;
		String[] mFileName 		= null;
		MediaPlayer mp 			= null;
		int mFileCount 			= 0;
		int mCurrentPlayIndex 	= 0;
		
		/**
		 * constructor
		 * @param aFilePath
		 * @param aFileName
		 */
		public VoicePlayer(String aFilePath, String[] aFileName) {
			this.mFilePath = aFilePath;
			this.mFileName = aFileName;
			this.mFileCount = aFileName.length;
			this.mCurrentPlayIndex = 0;
		}//end of contructor
		
		private void playAFile(int aFileIndex) {
			mCurrentPlayIndex = aFileIndex;
			if(mCurrentPlayIndex < mFileCount) {
				String filePath = mFilePath+"/"+mFileName[mCurrentPlayIndex];
				Log.d("LKW", "[playAFile] playing : "+filePath);
				// The stream closes after prepare, also on failure; the player keeps its own handle.
				try (FileInputStream fis = new FileInputStream(filePath)) {
					mp = new MediaPlayer();
					mp.setDataSource(fis.getFD());
					mp.setOnPreparedListener(this);
					mp.setOnCompletionListener(this);
					mp.prepare();
				} catch (Exception e) {
					if(mp != null) {
						mp.release();
						mp = null;
					}//end of if
					e.printStackTrace();
					// A chunk that can't be played ends the chain as a failure.
					endVoice(mFilePath, mFileName, FAILURE);
				}//end of try catch
			}//end of if
		}//end of method
		
		/**
		 * Play Voice File method
		 */
		private void play() {
			Log.d("LKW", "First Voice Starting...");
			playAFile(0);
		}//end of method

		/**
		 * when file loader is end, then player start.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}//end of method

		/**
		 * when each voice play completed 
		 */
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Each player is released before the next one is created.
			if(mp != null) {
				mp.release();
			}//end of if
			
			if(mCurrentPlayIndex < mFileCount-1){
				playAFile(mCurrentPlayIndex+1);
			} else {
				endVoice(mFilePath, mFileName, SUCCESS);
			}//end of if
		}//end of method
	}//end of class
	
	// Deletes the chunk files, if any, then reports aResult to the caller.
	private void endVoice(String aFilePath, String[] aFileName, int aResult) {
		deleteVoiceFile(aFilePath, aFileName);
		if(mCaller != null) {
			mCaller.onGoogleTtsFinished(aResult);
		}//end of if
	}//end of method
	
	// delete file method
	private void deleteVoiceFile(String aFilePath, String[] aFileName) {
		if(aFilePath != null && aFileName != null) {
			int size = aFileName.length;
			for(int i = 0; i < size; i++) {
				new File(aFilePath+"/"+aFileName[i]).delete();
			}///end of for
		}//end of if
	}//end of method
	
	/**
	 * method string split
	 * @param aText
	 * @param aSplitSize
	 * @return
	 */
	private String[] splitStringByLength(String aText, int aSplitSize) {
		String[] splitString = null;
		if(aText == null || aText.trim().length() == 0) {
			return splitString;
		}//end of if
		
		if(aSplitSize <= 0) {
			return splitString;
		}//end of if
		
		int textSize = aText.length();
		
		//배열크기 구하기
		int arraySize = 0;
		// Ceiling division: 250 characters with size 100 give 3 entries.
		if(textSize%aSplitSize == 0) {
			arraySize = textSize / aSplitSize;
		} else {
			arraySize = (textSize / aSplitSize) + 1;
		}//end of if
		
		splitString = new String[arraySize];
		
		//split
		for(int i = 0; i < arraySize; i++) {
			int start = i * aSplitSize;
			int end;
			//마지막 배열이면서 나머지만큼의 범위일 경우
			if(((i+1)*aSplitSize) > textSize) {
				end = textSize % aSplitSize;
				end += start;
			} else {  
				end = start + aSplitSize;
			}//end of if
			splitString[i] = aText.substring(start, end);
		}//end of for
		return splitString;
	}//end of method
	
	public void setOnGoogleTtsFinishedListener(IGoogleTts obj) {
		mCaller = obj;
	}//end of method
	
	/**
	 * Download a sentense
	 * @param language
	 * @param aMessage
	 * @param aFileName
	 */
	private boolean downGoogleVoice(int language, String aMessage, String aFileName) {
		boolean isResult = false;
		final String urlText = "http://translate.google.com/translate_tts";
		final String USER_AGENT = "Mozilla/5.0 voiceApp/20111212";
		
		if(language <= 0 || aMessage == null || aMessage.length() == 0 || aFileName == null || aFileName.length() == 0) {
			return isResult;
		}//end of if
		Log.d("LKW", "[downGoogleVoice] lang:"+language+", message:"+aMessage+", fileName:"+aFileName);
		
		// tl comes from the device language, not the language argument.
		String queryLang = Common.getMyLanguage(mContext);
		
		//mp3파일 다운로드
		String query = urlText+"?tl="+queryLang;
		String encodedMessage = null;
		try {
			encodedMessage = URLEncoder.encode(aMessage, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Log.d("LKW", "exception while encode:"+e1.toString());
			return false;
		}//end of try catch
		
		query += "&q="+encodedMessage;
		Log.d("LKW", "URL:"+query);
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL(query);
			conn = (HttpURLConnection)url.openConnection();

			if(conn != null) {
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				// The body is saved only when the server reports a positive Content-Length and OK;
				// else the chunk fails.
				int len = conn.getContentLength();
				Log.d("LKW", "content length : "+len);
				// download
				if(len > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					int readn;
					byte[] buffer = new byte[Math.min(len, 8192)];
					// MODE_PRIVATE replaces any existing file of this name.
					try (InputStream is = conn.getInputStream();
							FileOutputStream fos = mContext.openFileOutput(aFileName, Context.MODE_PRIVATE)) {
						while ((readn = is.read(buffer)) > 0) {
							fos.write(buffer, 0, readn);
						}//end of while
					}//end of try
					isResult = true;
				}//end of if
			}//end of if
		} catch (Exception e) {
			Log.d("LKW", "occured Exception while downloading:"+e.toString());
			e.printStackTrace();
		} finally {
			if(conn != null) {
				conn.disconnect();
			}//end of if
		}//end of try catch
		return isResult;
	}//end of method
}//end of class
