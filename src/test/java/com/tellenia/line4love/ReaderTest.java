/*
 * Builds ReadBookActivity and SearchActivity on a tall screen with a music service bound and auto
 * audio turned off. It checks one tab per chapter with its verses, the ad and its skip once
 * bought, verse favourites, and search from the reader and from its own view with paging and
 * retry. It also checks row settings that hide and scale texts, the play menu without a connected
 * service, landscape handling and dropping JSON items that lack a key. Settings are written to the
 * app's default SharedPreferences before an activity reads them, and rows are read through each
 * page's pull-to-refresh list.
 */
package com.tellenia.line4love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.model.ChapterListModel;
import com.tellenia.line4love.model.FavoriteListModel;
import com.tellenia.line4love.music.MusicService;
import com.tellenia.line4love.ui.ChapterListFragment;
import com.tellenia.line4love.ui.ReadBookActivity;
import com.tellenia.line4love.ui.SearchActivity;
import com.tellenia.util.TinyDB;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader's chapters and verses, its ad, a verse favourite and the search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReaderTest extends AppTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		bindMusicService();
		// Auto audio is turned off so that opening a reader does not start playback during these
		// checks.
		setting("chk_auto_audio", false);
	}

	void setting(String key, boolean value) {
		// commit writes synchronously, so the value is in place before the next activity built
		// reads it.
		app.getSharedPreferences("com.tellenia.line4love_preferences", 0).edit().putBoolean(key, value).commit();
	}

	ActivityController<ReadBookActivity> start(String book, String title, int chapters) {
		Intent intent = new Intent(app, ReadBookActivity.class).putExtra("zbookid", book).putExtra("ztitle", title)
				.putExtra("chapter_number", chapters);
		return Robolectric.buildActivity(ReadBookActivity.class, intent).setup();
	}

	ReadBookActivity open(String book, String title, int chapters) {
		// open drops the controller; start keeps it for tests that step through the lifecycle or
		// change configuration.
		return start(book, title, chapters).get();
	}

	static ChapterListFragment page(ReadBookActivity reader, int i) {
		ViewPager pager = reader.findViewById(R.id.pager);
		// Asks the reader's pager adapter for the fragment it registered at position i, which
		// exists only while the pager keeps that page.
		return (ChapterListFragment) ((ReadBookActivity.MyPagerAdapter) pager.getAdapter()).getRegisteredFragment(i);
	}

	static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The first shown row of the list under root. */
	static View row(View root) {
		ListView list = list(root);
		// Skips the header views, so this is the first data row.
		return list.getChildAt(list.getHeaderViewsCount());
	}

	static int rows(View root) {
		ListView list = list(root);
		// Adapter count includes header and footer views, so they are subtracted to count verse
		// rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static long adFailures() {
		// Counts the logged ad load failures, one for each reader that tried to load an ad here.
		return ShadowLog.getLogsForTag(ReadBookActivity.TAG).stream().filter(l -> l.msg.contains("onAdFailedToLoad")).count();
	}


	@Test
	public void readerShowsOneTabPerChapterItsVersesAndAnAd() {
		ReadBookActivity reader = open("1", "创世记", 3);
		assertEquals(List.of("1", "2", "3"), texts(reader.findViewById(R.id.tabs)));
		assertEquals("创世记", reader.getSupportActionBar().getTitle());
		View first = page(reader, 0).getView();
		View second = page(reader, 1).getView();
		// Page 1 exists without being shown because the pager keeps the neighbour of the current
		// page; chapter 1 has four verses and chapter 2 three.
		waitUntil("chapters 1 and 2", () -> rows(first) == 4 && rows(second) == 3);
		assertEquals(List.of(" 1:1 ", "起初，神创造天地。", "In the beginning God created the heaven and the earth."),
				texts(row(first)).subList(1, 4));
		assertEquals(" 2:1 ", texts(row(second)).get(1));
		// The first reader's ad load failed once; with chk_buy_yn set to "yes" a second reader
		// adds no failure, so it does not load an ad.
		assertEquals(1, adFailures());

		new TinyDB(app).putString("chk_buy_yn", "yes");
		open("1", "创世记", 3);
		assertEquals(1, adFailures());
	}

	@Test
	public void aVerseIsAddedToTheFavouritesOnce() {
		View page = page(open("19", "诗篇", 2), 0).getView();
		waitUntil("the verses", () -> rows(page) == 3);
		row(page).findViewById(R.id.btnFavorite).performClick();
		// The first tap adds the verse and the second reports it already there; with the server
		// down a third tap shows the normal error.
		waitToast(R.string.favorite_ok);
		row(page).findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.favorite_already);
		serverDown();
		row(page).findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.error_normal);
	}

	@Test
	public void searchFromTheReaderThenFromItsOwnView() {
		ReadBookActivity reader = open("1", "创世记", 3);
		MenuBuilder menu = new MenuBuilder(reader);
		reader.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("light", true);
		// Submitting the query in the reader's appcompat SearchView starts SearchActivity with the
		// query and the current book id.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(List.of("light", "1"), List.of(intent.getStringExtra("search_key"), intent.getStringExtra("zbookid")));

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		View root = search.findViewById(android.R.id.content);
		// Two result rows in book 1, and each row gives five texts, so ten in all.
		waitUntil("the results in the book", () -> rows(root) == 2 && texts(list(root)).size() == 10);
		assertEquals(List.of("+", " 1:3 ", "[创世记]", "神说：“要有光”，就有了光。", "And God said, Let there be light: and there was light."),
				texts(row(root)));
		row(root).findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.favorite_ok);

		menu = new MenuBuilder(search);
		search.onCreateOptionsMenu(menu);
		((android.widget.SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("zzz", true);
		// SearchActivity's own SearchView is the framework widget; submitting finishes this screen
		// and starts a new search with the new query.
		assertTrue(search.isFinishing());
		intent = shadowOf(search).getNextStartedActivity();
		assertEquals(List.of("zzz"), List.of(intent.getStringExtra("search_key")));
		Robolectric.buildActivity(SearchActivity.class, intent).setup();
		// A query with no matches shows the no-result toast.
		waitToast(R.string.no_search_result);
	}

	@Test
	public void searchPagesToTheLastPageOfAllBooks() {
		Intent intent = new Intent(app, SearchActivity.class).putExtra("search_key", "light");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		View root = search.findViewById(android.R.id.content);
		PullToRefreshListView ptr = root.findViewById(R.id.pull_refresh_list);
		// Without a book id the search covers all books, and the first page has two rows.
		waitUntil("the first page", () -> rows(root) == 2);
		serverDown();
		// With the server down, loading the next page and adding a favourite both fail with the
		// normal error toast.
		ptr.onScrollStateChanged(list(root), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitToast(R.string.error_normal);
		row(root).findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.error_normal);
		serverUp();
		// the failed page is asked for again, once while it is on its way
		ptr.onScrollStateChanged(list(root), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ptr.onScrollStateChanged(list(root), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The retried page adds two rows from other books, making four; six would mean the page
		// had been fetched twice.
		waitUntil("the second page", () -> rows(root) == 4 && texts(list(root)).containsAll(List.of("[诗篇]", "[约翰福音]")));
		// A scroll after the last page must load nothing, so no toast shows and the progress bar
		// stays hidden.
		ptr.onScrollStateChanged(list(root), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle(200);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, root.findViewById(R.id.progressbar).getVisibility());
	}

	@Test
	public void rowSettingsHideAndScaleTheTexts() {
		setting("chk_cn_sub", false);
		// Chinese text is turned off and font size 5 is stored before the reader is built.
		app.getSharedPreferences("com.tellenia.line4love_preferences", 0).edit().putInt("font_size", 5).commit();
		View page = page(open("19", "诗篇", 2), 0).getView();
		waitUntil("the verses", () -> rows(page) == 3);
		assertEquals(List.of("+", " 1:1 ", "Blessed is the man that walketh not in the counsel of the ungodly, nor standeth in the way of sinners, nor sitteth in the seat of the scornful."),
				texts(row(page)));
		Spanned english = (Spanned) ((TextView) row(page).findViewById(R.id.zversedetail_en)).getText();
		// Font size 5 scales the English text by 0.9 × 1.4, about 1.26, through a
		// RelativeSizeSpan.
		assertEquals(0.9f * 1.4f, english.getSpans(0, english.length(), RelativeSizeSpan.class)[0].getSizeChange(), 0.001f);
		setting("chk_cn_sub", true);
		((BaseAdapter) ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		// With the Chinese setting back on, notifying the wrapped adapter rebinds the rows so the
		// Chinese text shows without reopening.
		waitUntil("the Chinese text again", () -> texts(row(page)).contains("不从恶人的计谋，不站罪人的道路，不坐亵慢人的座位，"));

		setting("chk_cn_sub", true);
		setting("chk_eng_sub", false);
		Intent intent = new Intent(app, SearchActivity.class).putExtra("search_key", "light").putExtra("zbookid", "1");
		View root = Robolectric.buildActivity(SearchActivity.class, intent).setup().get().findViewById(android.R.id.content);
		// With English off each search row shows four texts, so two rows give eight.
		waitUntil("the results", () -> rows(root) == 2 && texts(list(root)).size() == 8);
		assertEquals(List.of("+", " 1:3 ", "[创世记]", "神说：“要有光”，就有了光。"), texts(row(root)));
	}

	@Test
	public void playMenuAndLeavingWorkWithoutAConnectedServiceOrAfterAnotherReaderCloses() {
		ReadBookActivity reader = open("1", "创世记", 3);
		// A second reader is built and fully destroyed; the first must still hold its music
		// service and handle the play item.
		start("1", "创世记", 3).pause().stop().destroy();
		assertNotNull(reader.getMusicService());
		MenuBuilder menu = new MenuBuilder(reader);
		reader.onCreateOptionsMenu(menu);
		assertTrue(reader.onOptionsItemSelected(menu.findItem(R.id.action_play)));

		// With MusicService declared unbindable a new reader never connects, yet it must still
		// handle the play item and close without error.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
		ActivityController<ReadBookActivity> unbound = start("1", "创世记", 3);
		menu = new MenuBuilder(unbound.get());
		unbound.get().onCreateOptionsMenu(menu);
		assertTrue(unbound.get().onOptionsItemSelected(menu.findItem(R.id.action_play)));
		unbound.pause().stop().destroy();
	}

	@Test
	public void landscapeKeepsTheReaderAndHidesTabsAndActionBar() {
		ActivityController<ReadBookActivity> controller = start("1", "创世记", 3);
		ReadBookActivity reader = controller.get();
		Configuration config = new Configuration(reader.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		// The same activity instance survives the change, so the reader handles orientation itself
		// instead of being recreated.
		assertSame(reader, controller.get());
		assertEquals(View.GONE, reader.findViewById(R.id.tabs).getVisibility());
		assertFalse(reader.getSupportActionBar().isShowing());

		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		// The wait lets the shown state settle after going back to portrait before tabs and action
		// bar are checked.
		settle(0);
		assertSame(reader, controller.get());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.tabs).getVisibility());
		assertTrue(reader.getSupportActionBar().isShowing());
	}

	static JSONObject verse(String missing) throws Exception {
		JSONObject item = new JSONObject();
		// Every key a verse item can carry is set to "1", and removing one builds an item missing
		// exactly that key; removing "" removes nothing.
		for (String key : "z_pk zversedetail verse booknum chapter zchapter zversedetail_en audio_file sttm audio_url ztitle zvolume".split(" ")) {
			item.put(key, "1");
		}
		item.remove(missing);
		return item;
	}

	@Test
	public void anItemMissingAKeyIsDropped() throws Exception {
		ChapterListFragment chapter = page(open("19", "诗篇", 2), 0);
		waitUntil("the verses", () -> rows(chapter.getView()) == 3);
		// Missing sttm, the item is dropped and the count stays 3; the complete item adds a fourth
		// row.
		chapter.addModelObject(verse("sttm"), new ChapterListModel());
		assertEquals(3, rows(chapter.getView()));
		chapter.addModelObject(verse(""), new ChapterListModel());
		assertEquals(4, rows(chapter.getView()));

		Intent intent = new Intent(app, SearchActivity.class).putExtra("search_key", "light").putExtra("zbookid", "1");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		View root = search.findViewById(android.R.id.content);
		waitUntil("the results", () -> root.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		// SearchActivity drops an item without ztitle the same way: 2 rows stay 2, and a complete
		// item makes 3.
		search.addModelObject(verse("ztitle"), new FavoriteListModel());
		assertEquals(2, rows(root));
		search.addModelObject(verse(""), new FavoriteListModel());
		assertEquals(3, rows(root));
	}
}
