/*
 * Checks the purchase screen. First every buy and subscribe button is clicked while billing
 * reports nothing back, which must show no toast and leave "chk_buy_yn" empty. Then a purchase is
 * reported straight to onProductPurchased, which must show the success toast, store "yes", and
 * turn the downtorrent answer for seq 101 from no to ok. Last, the close button finishes the
 * screen.
 */
package com.tellenia.line4love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.tellenia.line4love.ui.GoogleInAppActivity;
import com.tellenia.util.TinyDB;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest {

	/** The next activity the app starts, once it is started. */
	static Intent next() {
		// A one-slot array lets the lambda hand out the intent it polled, since a lambda cannot
		// assign a local; each poll takes the intent out of the shadow queue.
		Intent[] i = {null};
		waitUntil("a started activity", () -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** A purchase reported to the purchase screen, as the billing service would. */
	static void buy(GoogleInAppActivity a, String product) {
		// The order id and date are fixed, and only the product id is checked afterwards.
		a.onProductPurchased(product, new TransactionDetails(product, "order-1", new Date()));
		waitToast(R.string.buy_success);
	}

	@Test
	public void buyButtonsAskBillingAndAReportedPurchaseIsSent() throws Exception {
		GoogleInAppActivity a = Robolectric.buildActivity(GoogleInAppActivity.class).setup().get();
		settle(50);
		for (int id : new int[] {R.id.bt_buy_10, R.id.bt_buy_50, R.id.bt_buy_100, R.id.bt_sub_year, R.id.bt_sub_month}) {
			a.findViewById(id).performClick();
		}
		settle(300);
		// Clicks only hand off to billing, which reports no result here, so no toast may have
		// appeared.
		assertNull(ShadowToast.getTextOfLatestToast());
		TinyDB db = new TinyDB(a);
		assertEquals("", db.getString("chk_buy_yn"));
		assertEquals("no", ask("downtorrent", "seq=101"));
		buy(a, "10_p_bible_cn");
		assertEquals("yes", db.getString("chk_buy_yn"));
		assertEquals("ok", ask("downtorrent", "seq=101"));
		a.findViewById(R.id.bt_close).performClick();
		assertTrue(a.isFinishing());
	}
}
