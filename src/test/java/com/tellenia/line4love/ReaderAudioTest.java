/*
 * Plays chapter audio in ReadBookActivity against a bound MusicService, while ShadowMediaPlayer
 * reports a set duration and records every data source it opens. Time moves on by idling the main
 * looper, which also drives the shadow player. Each check waits until the pager position, the
 * number of opened sources, the playing state and the lit verse agree. The tests cover
 * highlighting during playback and after taps, the play menu, moving on at a chapter's end, the
 * notification's previous action, tab changes, lyric timing and a file name leading out of the
 * download folder.
 */
package com.tellenia.line4love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.model.ChapterListModel;
import com.tellenia.line4love.music.MusicService;
import com.tellenia.line4love.ui.ChapterListFragment;
import com.tellenia.line4love.ui.ReadBookActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The chapter audio, the verse lit with it, the chapter order; and the rules under it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReaderAudioTest extends AppTest {
	Application app;
	MusicService service;
	ActivityController<ReadBookActivity> controller;
	ReadBookActivity reader;
	/**
	 * Every data source the player opened, in order, so its size counts how many times playback
	 * started.
	 */
	final List<DataSource> played = new ArrayList<>();
	/**
	 * Duration in ms reported for each source; the provider reads the field on each call, so a
	 * test may change it before opening the reader.
	 */
	int duration = 15000;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = bindMusicService();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(duration, 0);
		});
	}

	@After
	public void tearDown() {
		// A test may destroy the activity itself, so only a reader still alive is destroyed,
		// avoiding a second destroy.
		if (reader != null && !reader.isDestroyed()) {
			controller.destroy();
		}
	}

	void open(String book, int chapters) {
		Intent intent = new Intent(app, ReadBookActivity.class).putExtra("zbookid", book).putExtra("ztitle", "t")
				.putExtra("chapter_number", chapters);
		controller = Robolectric.buildActivity(ReadBookActivity.class, intent).setup();
		reader = controller.get();
	}

	static File audio(String name) {
		// Chapter audio lives under line4love/ in external storage, named <book>_<chapter>.mp3 in
		// these tests.
		return new File(Environment.getExternalStorageDirectory(), "line4love/" + name);
	}

	static DataSource source(String name) {
		return DataSource.toDataSource(audio(name).getAbsolutePath());
	}

	ViewPager pager() {
		return reader.findViewById(R.id.pager);
	}

	ChapterListFragment page(int i) {
		return (ChapterListFragment) ((ReadBookActivity.MyPagerAdapter) pager().getAdapter()).getRegisteredFragment(i);
	}

	ListView list(int i) {
		return ((PullToRefreshListView) page(i).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	ListAdapter verses(int i) {
		return ((HeaderViewListAdapter) list(i).getAdapter()).getWrappedAdapter();
	}

	/** The verse (from 0) the page lights, -1 for none. */
	int lit(int i) {
		// Goes through the wrapped adapter, so header rows are not counted and v is the verse
		// index.
		for (int v = 0; v < verses(i).getCount(); v++) {
			if (((ChapterListModel) verses(i).getItem(v)).getHighlight()) {
				return v;
			}
		}
		return -1;
	}

	/** Plays on: the shadow player's clock is the main looper's. */
	void play(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The notification's "previous" action, delivered to the service. */
	void previous() {
		// Takes the first action of the player notification and hands the intent saved in its
		// PendingIntent to onStartCommand with start id 1.
		Intent intent = shadowOf(notifications().getNotification(MusicService.NOTIFY_ID).actions[0].actionIntent).getSavedIntent();
		service.onStartCommand(intent, 0, 1);
	}

	void waitPlaying(String what, int page, int plays) {
		// A chapter counts as playing only when the pager shows it, the expected number of sources
		// has been opened, the service plays and the first verse is lit.
		waitUntil(what, () -> pager().getCurrentItem() == page && played.size() == plays && service.isPlaying() && lit(page) == 0);
	}

	@Test
	public void chapterAudioLightsTheVersesAndMovesOn() throws Exception {
		File kept = audio("19_1.mp3");
		kept.getParentFile().mkdirs();
		// A file already at 19_1.mp3 must be played as it is and not written over, as the content
		// check after opening shows.
		Files.writeString(kept.toPath(), "kept");
		open("19", 2);
		waitPlaying("chapter 1 playing", 0, 1);
		assertEquals(source("19_1.mp3"), played.get(0));
		assertEquals("kept", Files.readString(kept.toPath()));
		// Playback posts exactly one notification.
		assertEquals(1, notifications().size());

		// Six seconds into chapter 1 the second verse, index 1, is lit.
		play(6000);
		waitUntil("verse 2 lit", () -> lit(0) == 1);
		ListView list = list(0);
		for (int c = 0; c < list.getChildCount(); c++) {
			View row = list.getChildAt(c);
			// Rows carry their verse index as a tag keyed by the row layout id; tapping the row
			// tagged 2 must light verse index 2.
			if (Integer.valueOf(2).equals(row.getTag(R.layout.gamelist_row))) {
				row.performClick();
			}
		}
		waitUntil("verse 3 lit after the tap", () -> lit(0) == 2);

		MenuBuilder menu = new MenuBuilder(reader);
		reader.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_play);
		// The first selection pauses and shows the play icon; the second resumes and shows the
		// pause icon.
		reader.onOptionsItemSelected(item);
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.ic_play, shadowOf(item.getIcon()).getCreatedFromResId());
		reader.onOptionsItemSelected(item);
		assertTrue(service.isPlaying());
		assertEquals(R.drawable.ic_pause, shadowOf(item.getIcon()).getCreatedFromResId());

		play(6000);
		// Playing on reaches the end of chapter 1, so chapter 2 starts on page 1 as the second
		// opened source.
		waitPlaying("chapter 2 playing", 1, 2);
		assertEquals(source("19_2.mp3"), played.get(1));
		// 19_2.mp3 was not there before, so the reader wrote it to the folder before playing; its
		// first four bytes must be RIFF.
		assertEquals("RIFF", new String(Files.readAllBytes(audio("19_2.mp3").toPath()), 0, 4, "ISO-8859-1"));
		previous();
		// Previous during chapter 2 goes back to chapter 1 on page 0 and opens a third source.
		waitPlaying("back to chapter 1", 0, 3);

		// Destroying the reader must cancel the notification and stop MusicService.
		controller.destroy();
		assertEquals(0, notifications().size());
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void atTheFirstPreviousRestartsAndAfterTheLastComesTheFirst() {
		open("19", 2);
		waitPlaying("chapter 1", 0, 1);
		play(6000);
		previous();
		// At about 6000 ms into chapter 1 there is no earlier chapter, so previous restarts it and
		// the position drops below 5000.
		waitUntil("chapter 1 restarted", () -> service.getPosition() < 5000);
		// 16000 ms is more than the 15000 ms duration, so each step finishes a chapter; after
		// chapter 2, the last, chapter 1 plays again as the third source.
		play(16000);
		waitPlaying("chapter 2", 1, 2);
		play(16000);
		waitPlaying("after the last, the first", 0, 3);
		assertEquals(source("19_1.mp3"), played.get(2));
	}

	@Test
	public void aChapterTabPlaysItsOwnChapter() {
		open("1", 3);
		waitPlaying("chapter 1", 0, 1);
		// Selecting page 2 plays chapter 3 as the second source, then page 1 plays chapter 2 as
		// the third; still 3 sources after waiting means the tab changes started nothing more.
		pager().setCurrentItem(2, false);
		waitPlaying("chapter 3", 2, 2);
		pager().setCurrentItem(1, false);
		waitPlaying("chapter 2", 1, 3);
		settle(1500);
		assertEquals(3, played.size());
		assertEquals(source("1_2.mp3"), played.get(2));
	}

	@Test
	public void theLitVerseFollowsTheLyricTimes() {
		// A longer 20000 ms chapter keeps the seek to 19000 ms inside it.
		duration = 20000;
		open("1", 3);
		waitPlaying("chapter 1", 0, 1);
		// Pausing holds the position where each seek puts it while the lyric timer runs.
		service.pausePlayer();
		lyricAt(6000, 1); // between two rows: the earlier one
		lyricAt(15000, 1); // at the last row's start: nothing new
		lyricAt(19000, 3); // after it: the last row
	}

	void lyricAt(int ms, int verse) {
		service.seek(ms);
		// The fragment logs " duration : <position>/..." on each lyric tick, so seeing the sought
		// position logged means the highlight has been worked out for it.
		waitUntil("the lyric timer at " + ms, () -> ShadowLog.getLogsForTag(ChapterListFragment.TAG).stream()
				.anyMatch(l -> l.msg.startsWith(" duration : " + ms + "/")));
		assertEquals(verse, lit(0));
	}

	@Test
	public void autoAudioOffAndAFileOutsideTheDownloadFolderPlayNothing() {
		// With auto audio off, opening the reader starts nothing, so each beginLrcPlay call below
		// is the only way a source gets opened.
		app.getSharedPreferences("com.tellenia.line4love_preferences", 0).edit().putBoolean("chk_auto_audio", false).commit();
		open("43", 3);
		waitUntil("verses", () -> verses(0).getCount() == 4);
		String url = server.getBaseUrl() + "/files/43_1.mp3";
		// A name with .. would point outside the download folder; it must open nothing and create
		// no file there, while the plain name plays.
		page(0).beginLrcPlay(url, "../x.mp3");
		page(0).beginLrcPlay(url, "43_1.mp3");
		waitUntil("the file in the folder plays", () -> service.isPlaying());
		settle(300);
		// Only the plain name's source was opened.
		assertEquals(List.of(source("43_1.mp3")), played);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "x.mp3").exists());
	}
}
