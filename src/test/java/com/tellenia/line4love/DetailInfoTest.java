/*
 * Drives DetailInfoActivity against the local content server. It opens items by seq, number and
 * status, taps the rating, favourite, search, download, copy and view buttons, and checks toasts,
 * dialogs, the clipboard and started intents. open waits until the server's answer has filled in
 * the number, and buy goes through PurchaseTest with a fresh GoogleInAppActivity.
 */
package com.tellenia.line4love;

import static com.tellenia.line4love.PurchaseTest.next;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.google.android.exoplayer.demo.PlayerActivity;
import com.tellenia.line4love.ui.DetailInfoActivity;
import com.tellenia.line4love.ui.GoogleInAppActivity;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The item detail; its download and view are refused until a purchase (itemDetail runs first). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DetailInfoTest extends AppTest {
	/**
	 * The link the server gives for ABC-001; itemDetail expects it both as the download intent's
	 * data and on the clipboard.
	 */
	static final String MAGNET = "magnet:?xt=urn:btih:5d41402abc4b2a76b9719d911017c592aa1b2c3d&dn=ABC-001";

	static DetailInfoActivity open(String seq, String no, String status) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailInfoActivity.class).putExtra("seq", seq).putExtra("no", no).putExtra("status", status);
		DetailInfoActivity a = Robolectric.buildActivity(DetailInfoActivity.class, i).setup().get();
		// The number is shown with a " - " prefix, so matching it proves the server's answer has
		// been bound, not just the layout.
		waitUntil("item " + seq, () -> text(a, R.id.textNo).equals(" - " + no));
		return a;
	}

	static String text(DetailInfoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void buy(String product) {
		PurchaseTest.buy(Robolectric.buildActivity(GoogleInAppActivity.class).setup().get(), product);
	}

	@Test
	public void itemDetail() {
		DetailInfoActivity a = open("101", "ABC-001", "2");
		assertEquals(asList(" - 王小明", " - 2015-03-01", "光与盐"), asList(text(a, R.id.textActor), text(a, R.id.textRelease), text(a, R.id.textTitle)));
		DynamicHeightImageView cover = a.findViewById(R.id.imgCover);
		// The cover loads asynchronously, so its height ratio is checked only after a drawable
		// arrives.
		waitUntil("cover", () -> cover.getDrawable() != null);
		assertEquals(0.8, cover.getHeightRatio(), 0);
		a.findViewById(R.id.btn_up).performClick();
		waitToast(R.string.rating_ok);
		// One rating per item: after thumbs up, thumbs down reports rating_already, and a second
		// favourite tap likewise reports favorite_already.
		a.findViewById(R.id.btn_down).performClick();
		waitToast(R.string.rating_already);
		a.findViewById(R.id.btn_favorite).performClick();
		waitToast(R.string.favorite_ok);
		a.findViewById(R.id.btn_favorite).performClick();
		waitToast(R.string.favorite_already);
		a.findViewById(R.id.btnSearch).performClick();
		Intent search = next();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertTrue(search.getDataString().contains("ABC-001"));
		// Before any purchase, download and copy both report fail_down and direct view reports
		// fail_view, and none of them starts an activity.
		a.findViewById(R.id.btnDown).performClick();
		waitToast(R.string.fail_down);
		a.findViewById(R.id.btnDirectView).performClick();
		waitToast(R.string.fail_view);
		a.findViewById(R.id.btnCopyClipboard).performClick();
		waitToast(R.string.fail_down);
		assertNull(shadowOf(a).getNextStartedActivity());
		buy("10_p_bible_cn");
		a.findViewById(R.id.btnDown).performClick();
		Intent down = next();
		assertEquals(Intent.ACTION_VIEW, down.getAction());
		assertEquals(MAGNET, down.getDataString());
		a.findViewById(R.id.btnCopyClipboard).performClick();
		waitToast(R.string.copied_message);
		ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
		assertEquals(MAGNET, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		a.findViewById(R.id.btnDirectView).performClick();
		Intent view = next();
		assertEquals(PlayerActivity.class.getName(), view.getComponent().getClassName());
		// The playback address is the server base plus /files/, the item number and .mp4, sent
		// with content_type 3.
		assertEquals(server.getBaseUrl() + "/files/ABC-001.mp4", view.getDataString());
		assertEquals(3, view.getIntExtra("content_type", -1));
	}

	/** With no app for the link a torrent app is offered; without the server a rating or favourite reports an error. */
	@Test
	public void noAppForTheLinkOrNoServer() {
		buy("10_p_bible_cn");
		DetailInfoActivity a = open("101", "ABC-001", "2");
		// With checkActivities on, Robolectric fails a start whose intent no activity resolves, so
		// the magnet link finds no handler and the app shows the no_torrent_app dialog instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.btnDown).performClick();
		waitUntil("the offer", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals(a.getString(R.string.no_torrent_app), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// Points at a closed port; the @After method serverUp restores the address for the next
		// test.
		serverDown();
		a.findViewById(R.id.btn_up).performClick();
		waitToast(R.string.error_normal);
		a.findViewById(R.id.btn_favorite).performClick();
		waitToast(R.string.error_normal);
	}

	/** Status 0..3 set the download button; not 2, it opens the link request dialog. */
	@Test
	public void statusSetsTheDownloadButton() {
		int[] names = {R.string.status_0, R.string.status_1, R.string.status_2, R.string.status_3};
		// Counts down so that status 0, whose dialog submission is checked, comes last; each pass
		// opens a fresh activity for item 102.
		for (int s = 3; s >= 0; s--) {
			DetailInfoActivity a = open("102", "ABC-002", "" + s);
			TextView down = a.findViewById(R.id.btnDown);
			assertEquals(a.getString(names[s]), down.getText().toString());
			// Download is enabled for every status but 1, and copy only for status 2.
			assertEquals(s != 1, down.isEnabled());
			assertEquals(s == 2, a.findViewById(R.id.btnCopyClipboard).isEnabled());
			if (s == 0) {
				down.performClick();
				// Running the looper lets the dialog fragment be added before it is looked up by
				// tag.
				settle(0);
				DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
				AlertDialog d = (AlertDialog) f.getDialog();
				((EditText) d.findViewById(R.id.magnet_url)).setText("magnet:?xt=urn:btih:abc");
				((EditText) d.findViewById(R.id.comment)).setText("found it");
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				waitToast(R.string.submit_ok_message);
				// The submission is awaited on the server side as well as through the toast; its
				// first entry must carry the seq, number, link and comment.
				waitUntil("submission", () -> !server.getSubmissions().isEmpty());
				Map<String, String> sent = server.getSubmissions().get(0);
				assertEquals(asList("102", "ABC-002", "magnet:?xt=urn:btih:abc", "found it"),
						asList(sent.get("board_seq"), sent.get("no"), sent.get("magnet_url"), sent.get("comment")));
			}
		}
	}

	/** After a purchase: mp4 plays as type 3, webm as 6, anything else as 0. */
	@Test
	public void videoContentTypeFromTheUrlEnd() throws Exception {
		buy("sub_month_bible_cn");
		// Item 102 points at a .webm file, which maps to content_type 6.
		DetailInfoActivity a = open("102", "ABC-002", "0");
		a.findViewById(R.id.btnDirectView).performClick();
		Intent webm = next();
		assertEquals(server.getBaseUrl() + "/files/ABC-002.webm", webm.getDataString());
		assertEquals(6, webm.getIntExtra("content_type", -1));
		// viewDirectVideo is private, so it is called by reflection to try other URL endings: .mp4
		// gives 3, and .m3u8, like any other ending, gives 0.
		Method view = DetailInfoActivity.class.getDeclaredMethod("viewDirectVideo", String.class, String.class);
		view.setAccessible(true);
		view.invoke(a, "http://127.0.0.1/files/clip.mp4", "ABC-002");
		assertEquals(3, next().getIntExtra("content_type", -1));
		view.invoke(a, "http://127.0.0.1/files/clip.m3u8", "ABC-002");
		assertEquals(0, next().getIntExtra("content_type", -1));
	}
}
