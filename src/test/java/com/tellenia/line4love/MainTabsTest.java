/*
 * Checks the launcher end to end on a tall h1200dp screen: the consent screen it starts while no
 * answer is stored, the book grid on tab 0 that loads two pages and opens the reader, and the
 * favourites tab 3 with pull refresh, paging, retry after failure and removal. Tabs are opened
 * either by clicking the strip's children or through the pager. Tab pages are found by the pager
 * adapter's fragment tag. The consent answer lives in TinyDB under "agree", and the tests after
 * the first store "y" before building MainActivity so the consent screen is not started.
 */
package com.tellenia.line4love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.ui.AgreeActivity;
import com.tellenia.line4love.ui.FavoriteActivity;
import com.tellenia.line4love.ui.MainActivity;
import com.tellenia.line4love.ui.NewCardFragment;
import com.tellenia.line4love.ui.ReadBookActivity;
import com.tellenia.util.TinyDB;

import java.util.List;

import me.dawson.applock.core.AppLockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/**
 * Consent, the book grid tab and the favourites tab of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainTabsTest extends AppTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens tab i of the launcher as a user taps it; returns the tab's page. */
	static View tab(MainActivity main, int i) {
		// The tabs view holds one strip ViewGroup as its first child, and that strip's children
		// are the single tab views; clicking one selects its page as a user's tap would.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		strip.getChildAt(i).performClick();
		settle(0);
		// Pager fragments carry the tag android:switcher:<pager id>:<position>, so this returns
		// the view of the fragment at position i.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	static String started(Activity activity) {
		// Takes the next intent from the shadow's started queue, which removes it, so a second
		// call sees the one after.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void consentComesFirstThenTheFourTabs() {
		MainActivity main = main();
		// Labels come in strip order, which fixes Favorites at position 3, the index tab(main, 3)
		// relies on below.
		assertEquals(List.of("Books", "Songs", "Top", "Favorites"), texts(main.findViewById(R.id.tabs)));
		Intent consent = shadowOf(main).getNextStartedActivity();
		assertEquals(AgreeActivity.class.getName(), consent.getComponent().getClassName());

		AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, consent).setup().get();
		// Tapping the top view must start AppLockActivity; the same consent activity is then
		// reused for the disagree check.
		agree.findViewById(R.id.top).performClick();
		assertEquals(AppLockActivity.class.getName(), started(agree));
		agree.findViewById(R.id.btn_disagree).performClick();
		// Disagreeing must both finish the screen and kill the app's own process, which
		// ShadowProcess records instead of performing.
		assertTrue(agree.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		// The recorded kill is cleared, or the back-press check below would pass on the earlier
		// kill.
		ShadowProcess.clearKilledProcesses();
		agree = Robolectric.buildActivity(AgreeActivity.class, consent).setup().get();
		agree.onBackPressed();
		assertTrue(agree.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		// Neither refusal, by button or by back press, stores an answer under "agree".
		assertEquals("", new TinyDB(app).getString("agree"));

		agree = Robolectric.buildActivity(AgreeActivity.class, consent).setup().get();
		agree.findViewById(R.id.btn_agree).performClick();
		assertTrue(agree.isFinishing());
		assertEquals("y", new TinyDB(app).getString("agree"));
		// With "y" stored, a freshly built launcher starts no activity at all.
		assertNull(shadowOf(main()).getNextStartedActivity());
	}

	@Test
	public void bookGridPagesAndOpensTheReader() {
		// Stored consent keeps the consent screen from being started, so the next started intent
		// checked below is the reader.
		new TinyDB(app).putString("agree", "y");
		MainActivity main = main();
		ViewGroup grid = main.findViewById(R.id.grid_view);
		// Each book cell yields two texts, a title and a padded short name, so three books over
		// both pages give six.
		waitUntil("both pages of books", () -> texts(grid).size() == 6);
		assertEquals(List.of("创世记", " 创 ", "诗篇", " 诗 ", "约翰福音", " 约 "), texts(grid));
		NewCardFragment books = (NewCardFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// Reports the end of the list (first visible 0, 3 visible, 3 total) after both pages are
		// in; the progress bar must stay hidden.
		books.onScroll((AbsListView) grid, 0, 3, 3);
		assertEquals(View.GONE, books.getView().findViewById(R.id.progressbar).getVisibility());

		ViewPager pager = main.findViewById(R.id.pager);
		// Jumping to the far tab and back lets the pager drop the grid page's view, so the view is
		// fetched again and its reload awaited before checking.
		pager.setCurrentItem(3, false);
		pager.setCurrentItem(0, false);
		View again = books.getView();
		waitUntil("the books again", () -> again.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		settle(200);
		assertEquals(List.of("创世记", " 创 ", "诗篇", " 诗 ", "约翰福音", " 约 "), texts(again.findViewById(R.id.grid_view)));

		((ViewGroup) again.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.imgCover).performClick();
		// Tapping the first cell's cover must start the reader with that book's id, title, short
		// name, volume and chapter count as extras.
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadBookActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(List.of("1", "创世记", "创", "旧约", 3), List.of(read.getStringExtra("zbookid"), read.getStringExtra("ztitle"),
				read.getStringExtra("zshortname"), read.getStringExtra("zvolume"), read.getIntExtra("chapter_number", 0)));
	}

	static int rows(PullToRefreshListView ptr) {
		// ListView.getCount includes the header and footer views of the pull-to-refresh list, so
		// they are subtracted to count data rows only.
		ListView list = ptr.getRefreshableView();
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void favouritesTabRefreshesPagesAndRemoves() throws Exception {
		new TinyDB(app).putString("agree", "y");
		MainActivity main = main();
		View page = tab(main, 3);
		View message = page.findViewById(R.id.result_message_box);
		// An empty favourites list shows the no-favourite string in the result message box.
		waitUntil("the no favourite message", () -> texts(message).equals(List.of(app.getString(R.string.no_favorite))));

		// Three favourites are added outside the UI, so the open tab learns of them only through
		// the pull refresh below.
		ask("add_favorite", "z_pk=1");
		ask("add_favorite", "z_pk=17");
		ask("add_favorite", "z_pk=20");
		PullToRefreshListView ptr = page.findViewById(R.id.pull_refresh_list);
		pull(ptr);
		// Three favourites arrive as a first page of two rows, leaving the third for the next page
		// load.
		waitUntil("the first page", () -> rows(ptr) == 2);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.result_message).getVisibility());
		assertTrue(texts(ptr).containsAll(List.of(" 1:1 ", "[创世记]", "起初，神创造天地。", "[约翰福音]")));
		// FavoriteActivity shows the same list on its own screen, and the loop puts both lists
		// through the same paging checks.
		PullToRefreshListView other = Robolectric.buildActivity(FavoriteActivity.class).setup().get().findViewById(R.id.pull_refresh_list);
		for (PullToRefreshListView shown : List.of(ptr, other)) {
			waitUntil("the first page", () -> rows(shown) == 2);
			// With the server down an idle scroll asks for the next page and fails with the normal
			// error toast; once it is up the same scroll asks again and the third favourite
			// appears, so a failed page is retried, not skipped.
			serverDown();
			shown.onScrollStateChanged(shown.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitToast(R.string.error_normal);
			serverUp();
			shown.onScrollStateChanged(shown.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitUntil("the failed page again", () -> texts(shown).contains("生命在他里头，这生命就是人的光。"));
		}
		// All three favourites are shown now, so one more idle scroll must load nothing and leave
		// the progress bar hidden.
		ptr.onScrollStateChanged(ptr.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.GONE, page.findViewById(R.id.progressbar).getVisibility());

		ListView list = ptr.getRefreshableView();
		// Removing the first two shown rows through their favourite buttons must leave only the
		// third verse.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.btnFavorite).performClick();
		list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.btnFavorite).performClick();
		waitUntil("both rows go", () -> rows(ptr) == 1 && texts(ptr).contains("生命在他里头，这生命就是人的光。"));
		serverDown();
		// A removal that fails while the server is down shows the error and keeps the row, which
		// is checked once the server is back.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.btnFavorite).performClick();
		waitToast(R.string.error_normal);
		serverUp();
		assertEquals(1, rows(ptr));

		// A newly opened FavoriteActivity loads the list again and still finds the one remaining
		// favourite, so the failed removal changed nothing stored.
		PullToRefreshListView kept = Robolectric.buildActivity(FavoriteActivity.class).setup().get().findViewById(R.id.pull_refresh_list);
		waitUntil("the kept favourite", () -> rows(kept) == 1 && texts(kept).contains("生命在他里头，这生命就是人的光。"));
	}
}
