/*
 * Drives the app end to end under Robolectric, which only records the service and activity starts
 * the app asks for. Each test launches the launcher activity, and runService then hands the
 * recorded service intents to one TtsService. engineReady then fires the TTS callbacks by hand,
 * and it needs mService.mTts, which exists only once runService has built the service. Tests share
 * state through mApp's queues of recorded intents, its "PrefName" preferences and its files dir.
 * The last test sends the app's HTTP traffic to a local TranslateTtsServer through proxy system
 * properties.
 */
package com.zb.myvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import translate.TranslateTtsServer;

/**
 * Jobs 1 to 10: the app from its launcher activity, with Robolectric playing Android's part in
 * starting the activities and the service that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVoiceTest {
	Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Built from the first service intent and reused after that, so commands reach the same
	 * engine; setting it to null makes the next runService build a fresh service.
	 */
	TtsService mService;

	MyVoiceActivity start() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		// Checks that the manifest's launcher entry resolves to MyVoiceActivity before the
		// activity is driven through create, start and resume.
		assertEquals(MyVoiceActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MyVoiceActivity.class, launch).setup().get();
	}

	/** Hands every recorded service intent, in order, to one TtsService, as Android would. */
	void runService() {
		Intent i;
		// Each recorded intent is popped once, so a later call delivers only the commands issued
		// since the last one.
		while((i = shadowOf(mApp).getNextStartedService()) != null) {
			if(mService == null) mService = Robolectric.buildService(TtsService.class, i).create().get();
			mService.onStartCommand(i, 0, 1);
		}
	}

	/** The TTS data check finishes and the local engine reports a usable language. */
	void engineReady() {
		// FLAG_NO_CREATE looks up the PendingIntent the app registered for the TTS data check and
		// never makes a new one.
		PendingIntent check = PendingIntent.getActivity(mApp, 0,
				new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), PendingIntent.FLAG_NO_CREATE);
		shadowOf(check).callLastOnFinished(null, 0, null, null);
		// Registered before onInit so that any availability query made during init finds
		// Common.getMyLocale's locale supported.
		ShadowTextToSpeech.addLanguageAvailability(Common.getMyLocale(mApp));
		shadowOf(mService.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	int rate() {
		// Reads the shadow's private parameter bundle by reflection; the tests expect ten times
		// the speed setting, e.g. saved speed 15 gives 150 and progress 5 gives 50.
		Bundle params = ReflectionHelpers.getField(mService.mTts, "mParams");
		return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
	}

	/** The newest started activity of the given class, the others started since are dropped. */
	Intent started(Class<?> aClass) {
		Intent i;
		// Returns the earliest queued match and discards every intent before it, including ones
		// with no component; later intents stay queued for the next call.
		while((i = shadowOf(mApp).getNextStartedActivity()) != null) {
			if(i.getComponent() != null && i.getComponent().getClassName().equals(aClass.getName())) return i;
		}
		// Null once the queue runs dry without a match, which serviceCommandRules uses to show
		// that no popup was started.
		return null;
	}

	static void idle() {
		// Runs only tasks already due; delayed posts such as the intro's finish need idleFor
		// instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	MyVoiceActivity speakingApp() {
		MyVoiceActivity main = start();
		runService();
		engineReady();
		return main;
	}

	void say(MyVoiceActivity aMain, String aText) {
		((EditText)aMain.findViewById(R.id.TextView)).setText(aText);
		aMain.findViewById(R.id.speakBtn).performClick();
		// Lets the work posted by the click run before the caller checks history or the service
		// queue.
		idle();
	}

	FavoriteSearch favorites(Intent aIntent) {
		return Robolectric.buildActivity(FavoriteSearch.class, aIntent).setup().get();
	}

	void add(FavoriteSearch aFav, String aText) {
		aFav.findViewById(R.id.addBtn).performClick();
		insert(aText);
	}

	void insert(String aText) {
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// With null the text already in the dialog is kept, which is how the register test accepts
		// the prefilled sentence.
		if(aText != null) ((EditText)dialog.findViewById(R.id.addtext)).setText(aText);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String list(Activity aActivity, int aList) {
		ListView list = (ListView)aActivity.findViewById(aList);
		StringBuilder rows = new StringBuilder();
		// Each adapter item's toString is followed by ';', so two rows give "one;two;" and an
		// empty list gives "".
		for(int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append(';');
		return rows.toString();
	}

	@Test
	public void startShowsMainScreenIntroAndStartsServiceWithSavedSpeed() {
		// Stored before launch so the activity reads 15 when it is created.
		mApp.getSharedPreferences("PrefName", 0).edit().putInt(Common.PREF_SPEECH_SPEED, 15).commit();
		MyVoiceActivity main = speakingApp();
		assertTrue(main.findViewById(R.id.TextView) instanceof EditText);
		assertTrue(main.findViewById(R.id.seekBarSpeed) instanceof SeekBar);
		assertTrue(main.findViewById(R.id.history) instanceof ListView);
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
		assertEquals(15, ((SeekBar)main.findViewById(R.id.seekBarSpeed)).getProgress());

		Activity intro = Robolectric.buildActivity(IntroActivity.class, started(IntroActivity.class)).setup().get();
		assertTrue(shadowOf(intro).getContentView() != null);
		// Advancing the clock by INTRO_TIME (2000 ms) lets the intro's postDelayed finish run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IntroActivity.INTRO_TIME));
		assertTrue(intro.isFinishing());
		assertEquals(150, rate());
	}

	@Test
	public void speakOpensPopupSpeaksClosesPopupAndKeepsHistory() {
		MyVoiceActivity main = speakingApp();
		say(main, "Good morning");
		// The speak click only records a service intent; the engine gets it here.
		runService();
		TextToSpeech tts = mService.mTts;
		assertEquals("Good morning", shadowOf(tts).getLastSpokenText());
		assertEquals(Common.getMyLocale(mApp), shadowOf(tts).getCurrentLanguage());
		assertEquals("Good morning;", list(main, R.id.history));
		assertEquals("", ((EditText)main.findViewById(R.id.TextView)).getText().toString());

		Intent popupIntent = started(SpeakActivity.class);
		ActivityController<SpeakActivity> popup = Robolectric.buildActivity(SpeakActivity.class, popupIntent).setup();
		assertEquals("Good morning", ((TextView)popup.get().findViewById(R.id.MsgTxt)).getText().toString());
		// After idling, a second SpeakActivity intent without Common.MESSAGE is queued, and
		// delivering it through newIntent finishes the popup.
		idle();
		Intent close = started(SpeakActivity.class);
		assertNull(close.getStringExtra(Common.MESSAGE));
		popup.newIntent(close);
		assertTrue(popup.get().isFinishing());
	}

	@Test
	public void speedBarSavesSpeedSetsRateAndIsRestoredAtNextStart() {
		MyVoiceActivity main = speakingApp();
		((SeekBar)main.findViewById(R.id.seekBarSpeed)).setProgress(5);
		runService();
		assertEquals(5, mApp.getSharedPreferences("PrefName", 0).getInt(Common.PREF_SPEECH_SPEED, -1));
		assertEquals(50, rate());

		// With a new service the rate of 50 can only come from the saved preference.
		mService = null;
		main = speakingApp();
		assertEquals(5, ((SeekBar)main.findViewById(R.id.seekBarSpeed)).getProgress());
		assertEquals(50, rate());
	}

	@Test
	public void replayButtonSpeaksTheRowAgain() {
		MyVoiceActivity main = speakingApp();
		say(main, "Again please");
		runService();
		// Cleared so that the replay assertion cannot pass on the earlier speech.
		shadowOf(mService.mTts).clearLastSpokenText();
		((ListView)main.findViewById(R.id.history)).getChildAt(0).findViewById(R.id.replayBtn).performClick();
		runService();
		assertEquals("Again please", shadowOf(mService.mTts).getLastSpokenText());
	}

	@Test
	public void registerButtonOpensPrefilledAddDialogAndInsertStores() {
		MyVoiceActivity main = speakingApp();
		say(main, "Keep this");
		((ListView)main.findViewById(R.id.history)).getChildAt(0).findViewById(R.id.registerBtn).performClick();
		favorites(started(FavoriteSearch.class));
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals("Keep this", ((EditText)dialog.findViewById(R.id.addtext)).getText().toString());
		insert(null);
		assertEquals("Keep this;", list(favorites(new Intent()), R.id.favorite));
	}

	@Test
	public void serviceCommandRules() {
		speakingApp();
		Intent zero = new Intent(mApp, TtsService.class).putExtra(Common.SERV_TTS_SET_SPEED, 0);
		mService.onStartCommand(zero, 0, 2);
		// A speed of 0 is expected to leave the rate at 100 rather than 0.
		assertEquals(100, rate());
		// Copies zero, then sets speed 12 and adds a message; the expected result is rate 120,
		// nothing spoken and no popup.
		Intent both = new Intent(zero).putExtra(Common.SERV_TTS_SET_SPEED, 12).putExtra(Common.SERV_TTS_MESSAGE, "Not spoken");
		mService.onStartCommand(both, 0, 3);
		assertEquals(120, rate());
		assertNull(shadowOf(mService.mTts).getLastSpokenText());
		assertNull(started(SpeakActivity.class));
	}

	@Test
	public void speechLocaleFollowsDeviceLanguageWithEnglishFallback() {
		// The default locale is global to the JVM, so the finally block restores it for later
		// tests.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.KOREAN);
			// Korean maps to KOREA, Russian to ru_RU, and French falls back to ENGLISH.
			assertEquals(Locale.KOREA, Common.getMyLocale(mApp));
			Locale.setDefault(new Locale("ru"));
			assertEquals(new Locale("ru", "RU"), Common.getMyLocale(mApp));
			Locale.setDefault(Locale.FRENCH);
			assertEquals(Locale.ENGLISH, Common.getMyLocale(mApp));
		} finally {
			Locale.setDefault(saved);
		}
	}

	FavoriteSearch openFavorites(MyVoiceActivity aMain) {
		aMain.findViewById(R.id.favoriteBtn).performClick();
		// The favourites screen is started for a result, so its intent sits in that queue rather
		// than the one started() reads.
		return favorites(shadowOf(aMain).getNextStartedActivityForResult().intent);
	}

	@Test
	public void favouritesAddStoresAndListsIgnoringEmptyAndDuplicates() {
		FavoriteSearch fav = openFavorites(start());
		add(fav, "one");
		add(fav, "two");
		add(fav, "");
		add(fav, "one");
		assertEquals("one;two;", list(fav, R.id.favorite));
		// A second launch lists the same rows, showing that they were stored and not only shown.
		assertEquals("one;two;", list(openFavorites(start()), R.id.favorite));
	}

	@Test
	public void searchListsMatchingRowsAndEmptyQueryListsAll() {
		FavoriteSearch fav = openFavorites(start());
		add(fav, "good morning");
		add(fav, "hello");
		add(fav, "good night");
		((EditText)fav.findViewById(R.id.searchTxt)).setText("good");
		fav.findViewById(R.id.searchBtn).performClick();
		assertEquals("good morning;good night;", list(fav, R.id.favorite));
		((EditText)fav.findViewById(R.id.searchTxt)).setText("");
		fav.findViewById(R.id.searchBtn).performClick();
		assertEquals("good morning;hello;good night;", list(fav, R.id.favorite));
	}

	@Test
	public void deleteRemovesRowFromListAndDatabase() {
		MyVoiceActivity main = start();
		FavoriteSearch fav = openFavorites(main);
		add(fav, "first");
		add(fav, "second");
		((ListView)fav.findViewById(R.id.favorite)).getChildAt(0).findViewById(R.id.delBtn).performClick();
		assertEquals("second;", list(fav, R.id.favorite));
		// Reopening shows that the delete also removed the stored row.
		assertEquals("second;", list(openFavorites(main), R.id.favorite));
	}

	@Test
	public void pickReturnsSentenceToMainTextBox() {
		MyVoiceActivity main = start();
		main.findViewById(R.id.favoriteBtn).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		FavoriteSearch fav = favorites(request);
		add(fav, "pick me");
		((ListView)fav.findViewById(R.id.favorite)).getChildAt(0).findViewById(R.id.favTxt).performClick();
		assertTrue(fav.isFinishing());
		// Robolectric does not route results itself; this hands fav's result code and intent back
		// to main.
		shadowOf(main).receiveResult(request, shadowOf(fav).getResultCode(), shadowOf(fav).getResultIntent());
		assertEquals("pick me", ((EditText)main.findViewById(R.id.TextView)).getText().toString());
	}

	@Test
	public void withoutLocalEngineGoogleTtsDownloadsChunksPlaysThemInOrderAndClosesPopup() throws Exception {
		// Port 0 lets the system pick a free port, which is then passed to the app as its HTTP
		// proxy port.
		HttpServer server = TranslateTtsServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		File dir = mApp.getFilesDir();
		List<byte[]> chunks = new ArrayList<byte[]>();
		List<byte[]> played = new ArrayList<byte[]>();
		// At each setDataSource: the chunk files downloaded so far (first time) and the bytes played.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				for(int i = 0; played.isEmpty() && new File(dir, "voice[" + i + "].mp3").exists(); i++) {
					chunks.add(Files.readAllBytes(new File(dir, "voice[" + i + "].mp3").toPath()));
				}
				played.add(new FileInputStream(fd).readAllBytes());
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			}
			return "chunk " + played.size();
		});
		// Each chunk is given a 500 ms duration, so each idleFor(500) step below lets one chunk
		// finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		try {
			MyVoiceActivity main = start();
			runService();
			// Longer than 100 characters, so two requests are expected.
			String sentence = "This sentence is long enough to need two requests, as the online service "
					+ "takes at most one hundred characters in each of them.";
			say(main, sentence);
			runService();
			Intent popupIntent = started(SpeakActivity.class);
			ActivityController<SpeakActivity> popup = Robolectric.buildActivity(SpeakActivity.class, popupIntent).setup();
			for(int i = 0; i < 2; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			}
			assertEquals(2, chunks.size());
			assertEquals(2, played.size());
			for(int i = 0; i < 2; i++) {
				assertTrue(chunks.get(i).length > 0);
				assertArrayEquals(chunks.get(i), played.get(i));
			}
			// Every chunk file is expected to be deleted once playback ends.
			assertEquals(0, dir.list().length);
			popup.newIntent(started(SpeakActivity.class));
			assertTrue(popup.get().isFinishing());

			// A chunk that the player refuses, then a failed download beside a file left by an earlier
			// run: each reports FAILURE, so the popup closes, nothing more plays and no files stay.
			ShadowMediaPlayer.setMediaInfoProvider(source -> null);
			for(int i = 0; i < 2; i++) {
				if(i == 1) {
					server.stop(0);
					Files.write(new File(dir, "voice[0].mp3").toPath(), chunks.get(0));
				}
				say(main, sentence);
				runService();
				assertEquals(3, played.size());
				// Each round ends with the closing intent, which carries no Common.MESSAGE.
				assertNull(started(SpeakActivity.class).getStringExtra(Common.MESSAGE));
				assertEquals(0, dir.list().length);
			}
		} finally {
			// Cleared so that the proxy settings do not reach other tests running in the same JVM.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
