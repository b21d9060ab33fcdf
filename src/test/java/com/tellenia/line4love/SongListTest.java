/*
 * Drives the main screen's song tab (position 1) and top-list tab (position 2) under Robolectric
 * against the test server, and reads each list through its PullToRefreshListView. tab() builds
 * MainActivity, switches the pager and waits for the chosen fragment to show its first page, and
 * every test starts from there. rows() reads song titles from the adapter's items, rowViews()
 * reads the row views laid out on screen, and page() reads the fragment's private currentPage by
 * reflection. scrollToEnd() fakes the list's scroll callbacks so the fragment asks for its next
 * page.
 */
package com.tellenia.line4love;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.adapter.ZBookListData;
import com.tellenia.line4love.model.SongListModel;
import com.tellenia.line4love.model.ZBookListModel;
import com.tellenia.line4love.music.MusicActivity;
import com.tellenia.line4love.music.MusicService;
import com.tellenia.line4love.ui.GoogleInAppActivity;
import com.tellenia.line4love.ui.MainActivity;
import com.tellenia.line4love.ui.SongListFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The song list, the top list and the song player, and the lists' paging. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest extends AppTest {
	/**
	 * Song-tab titles across all three pages of two songs; listsPageToTheLast compares the full
	 * list with this.
	 */
	static final List<String> SONGS = asList("奇异恩典", "耶稣爱我", "你真伟大", "有福的确据", "圣哉圣哉圣哉", "平安夜");
	/**
	 * The same six songs in the top list's order.
	 */
	static final List<String> TOP = asList("耶稣爱我", "有福的确据", "奇异恩典", "平安夜", "你真伟大", "圣哉圣哉圣哉");

	/** The main screen on tab i, once its first page is shown. */
	static Fragment tab(int i) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drops the activities started during setup, so the started activity the tests read next
		// is one that a click in the test started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(i, false);
		Fragment[] f = {null};
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, and the
		// one-slot array lets the lambda hand back the fragment it found. Two song rows on screen
		// mean page 0 has arrived and been laid out.
		waitUntil("tab " + i, () -> (f[0] = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i)) != null
				&& rowViews(f[0]).size() == 2);
		return f[0];
	}

	static PullToRefreshListView list(Fragment f) {
		return f.getView().findViewById(R.id.pull_refresh_list);
	}

	/** The titles of the list's songs. */
	static List<String> rows(Fragment f) {
		ListView lv = list(f).getRefreshableView();
		List<String> out = new ArrayList<>();
		// getCount also counts the header and footer rows the pull-to-refresh list adds, and their
		// items are not SongListModel, so the instanceof check keeps only songs.
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.getItemAtPosition(i) instanceof SongListModel) {
				out.add(((SongListModel) lv.getItemAtPosition(i)).getTitle());
			}
		}
		return out;
	}

	/** The song rows on screen. */
	static List<View> rowViews(Fragment f) {
		ListView lv = list(f).getRefreshableView();
		List<View> out = new ArrayList<>();
		// getChildCount covers only the views attached now, so this sees on-screen rows. A row
		// counts as a song row when it carries a tag under the list_song layout id.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getChildAt(i).getTag(R.layout.list_song) != null) {
				out.add(lv.getChildAt(i));
			}
		}
		return out;
	}

	static int page(Fragment f) throws Exception {
		// getDeclaredField looks only at the fragment's own class, so currentPage must be declared
		// there and not in a superclass, or NoSuchFieldException is thrown.
		Field p = f.getClass().getDeclaredField("currentPage");
		p.setAccessible(true);
		return p.getInt(f);
	}

	/** The list reports its last row visible and the scroll ends, as after a fling to the end. */
	static void scrollToEnd(Fragment f) {
		ListView lv = list(f).getRefreshableView();
		// First visible 0 with a visible count equal to the total makes 0 + n >= n - 1 true, so
		// the library marks the last item visible. The idle state that follows is when it calls
		// its last-item-visible listener.
		list(f).onScroll(lv, 0, lv.getCount(), lv.getCount());
		list(f).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void songListRowsFavouriteAndOpen() {
		Fragment f = tab(1);
		View row = rowViews(f).get(0);
		assertEquals(asList(" 3 ", "[奇异恩典] ", "John Newton", "+"), texts(row));
		ImageView cover = row.findViewById(R.id.imgLogo);
		waitUntil("cover", () -> cover.getDrawable() != null);
		// The first click adds the favourite, and the second click on the same song is answered as
		// already a favourite, so the two toasts must come in this order.
		row.findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.favorite_ok);
		row.findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.favorite_already);
		row.performClick();
		Intent i = PurchaseTest.next();
		assertEquals(MusicActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(asList("1", "song1.mp3", server.getBaseUrl() + "/files/song1.mp3", "奇异恩典", "John Newton"), asList(i.getStringExtra("seq"),
				i.getStringExtra("audio_file"), i.getStringExtra("audio_url"), i.getStringExtra("titlle"), i.getStringExtra("artist")));
		// listData carries the whole loaded list, which is page 0's two songs.
		assertEquals(2, ((List<?>) i.getSerializableExtra("listData")).size());
		// On the song tab the refresh button starts GoogleInAppActivity instead of reloading; on
		// the top list it reloads (see topListPullsAndReloads).
		f.getView().findViewById(R.id.btnRefresh).performClick();
		assertEquals(GoogleInAppActivity.class.getName(), PurchaseTest.next().getComponent().getClassName());
	}

	@Test
	public void topListPullsAndReloads() throws Exception {
		Fragment f = tab(2);
		assertEquals(asList(" 1 ", "[耶稣爱我] "), texts(rowViews(f).get(0)).subList(0, 2));
		// Reaching the end loads page 1 (four rows), and the pull that follows refreshes back to
		// page 0's two rows with the counter at 0.
		scrollToEnd(f);
		waitUntil("page 1", () -> rows(f).size() == 4);
		pull(list(f));
		waitUntil("pulled", () -> rows(f).size() == 2);
		assertEquals(0, page(f));
		scrollToEnd(f);
		waitUntil("page 1 again", () -> rows(f).size() == 4);
		// The refresh button reloads page 0 in TOP order and resets the counter just as the pull
		// did.
		f.getView().findViewById(R.id.btnRefresh).performClick();
		waitUntil("reloaded", () -> rows(f).size() == 2);
		assertEquals(asList(TOP.get(0), TOP.get(1)), rows(f));
		assertEquals(0, page(f));
	}

	@Test
	public void playerPlaysTheChosenSong() {
		MusicService service = bindMusicService();
		// Every data source reports a 10000 ms duration with no preparation delay, so the shadow
		// player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The second row of page 0 is 耶稣爱我, the second entry of SONGS.
		rowViews(tab(1)).get(1).performClick();
		// Replays the Intent the row click started into a real MusicActivity build.
		MusicActivity a = Robolectric.buildActivity(MusicActivity.class, PurchaseTest.next()).setup().get();
		assertEquals("耶稣爱我", ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("Anna Bartlett Warner", ((TextView) a.findViewById(R.id.textArtist)).getText().toString());
		File file = new File(Environment.getExternalStorageDirectory(), "line4love/song2.mp3");
		// Waits until song2.mp3 exists under line4love on external storage and the bound service
		// reports that it is playing.
		waitUntil("playing", () -> file.exists() && service.isPlaying());
	}

	/** Pages 0, 1, 2, then -1 once the header says last: no more requests after. */
	@Test
	public void listsPageToTheLast() throws Exception {
		// Both tabs run the same steps, each in a fresh MainActivity.
		for (int t : new int[] {1, 2}) {
			Fragment f = tab(t);
			assertEquals(0, page(f));
			scrollToEnd(f);
			if (t == 1) {
				scrollToEnd(f); // the song list asks once while a page is on its way
			}
			// The counter moves to 1 as soon as the request goes out, before its rows arrive.
			assertEquals(1, page(f));
			waitUntil("page 1", () -> rows(f).size() == 4);
			scrollToEnd(f);
			assertEquals(2, page(f));
			waitUntil("page 2", () -> rows(f).size() == 6);
			assertEquals(-1, page(f));
			scrollToEnd(f);
			// Waits 300 ms so that any request sent by the last scroll would have time to change
			// the counter or the rows.
			settle(300);
			assertEquals(-1, page(f));
			assertEquals(t == 1 ? SONGS : TOP, rows(f));
		}
	}

	/** Without the server a favourite or next page reports an error, and that page is asked for again. */
	@Test
	public void aFailedRequestReportsAnErrorAndThePageIsAskedAgain() throws Exception {
		Fragment f = tab(1);
		serverDown();
		rowViews(f).get(0).findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.error_normal);
		scrollToEnd(f);
		waitToast(R.string.error_normal);
		serverUp();
		// Page 1 loads now, so the failed request did not leave the counter advanced past it.
		scrollToEnd(f);
		waitUntil("page 1", () -> rows(f).size() == 4);
		assertEquals(SONGS.subList(0, 4), rows(f));
	}

	/** A song without all its keys, or a book without a numeric chapter_number, is left out. */
	@Test
	public void incompleteItemsAreSkipped() throws Exception {
		SongListFragment f = (SongListFragment) tab(1);
		// The first object lacks artist and is left out. put returns the same object, so the
		// second call passes it with artist added, and Nine follows page 0's two songs.
		JSONObject song = new JSONObject("{seq:9,title:Nine,title_en:N,audio_file:a,audio_url:u,image_url:i,ranking:9}");
		f.addModelObject(song, new SongListModel());
		f.addModelObject(song.put("artist", "A"), new SongListModel());
		assertEquals(asList(SONGS.get(0), SONGS.get(1), "Nine"), rows(f));
		// Book 2 lacks zvolume and book 3's chapter_number x is not numeric, so only books 1 and 4
		// remain. Book 4's chapter_number is the string '12', which still gives 12.
		List<ZBookListModel> books = ZBookListData.generateBooks(new JSONArray("[{zbookid:1,ztitle:t,zshortname:s,zvolume:v,chapter_number:3},"
				+ "{zbookid:2,ztitle:t,zshortname:s,chapter_number:3},{zbookid:3,ztitle:t,zshortname:s,zvolume:v,chapter_number:x},"
				+ "{zbookid:4,ztitle:t,zshortname:s,zvolume:v,chapter_number:'12'}]"));
		assertEquals(2, books.size());
		assertEquals(asList("1", "4"), asList(books.get(0).getZbookid(), books.get(1).getZbookid()));
		assertEquals(12, books.get(1).getChapter_number());
	}
}
