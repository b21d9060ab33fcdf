package com.tellenia.line4love;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.tellenia.line4love.ui.GoogleInAppActivity;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.TinyDB;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest {

	static void waitToast(int res) {
		String text = RuntimeEnvironment.getApplication().getString(res);
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The next activity the app starts, once it is started. */
	static Intent next() {
		Intent[] i = {null};
		waitUntil("a started activity", () -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** A purchase reported to the purchase screen, as the billing service would. */
	static void buy(GoogleInAppActivity a, String product) {
		a.onProductPurchased(product, new TransactionDetails(product, "order-1", new Date()));
		waitToast(R.string.buy_success);
	}

	/** What the server's purchase check answers this device for item 101. */
	static String downtorrent() throws Exception {
		String uuid = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
		try (InputStream in = new URL(server.getBaseUrl() + "/line4love/downtorrent?seq=101&uuid=" + uuid).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8)).getString("result");
		}
	}

	@Test
	public void buyButtonsAskBillingAndAReportedPurchaseIsSent() throws Exception {
		GoogleInAppActivity a = Robolectric.buildActivity(GoogleInAppActivity.class).setup().get();
		settle(50);
		for (int id : new int[] {R.id.bt_buy_10, R.id.bt_buy_50, R.id.bt_buy_100, R.id.bt_sub_year, R.id.bt_sub_month}) {
			a.findViewById(id).performClick();
		}
		settle(300);
		assertNull(ShadowToast.getTextOfLatestToast());
		TinyDB db = new TinyDB(a);
		assertEquals("", db.getString("chk_buy_yn"));
		assertEquals("no", downtorrent());
		buy(a, "10_p_bible_cn");
		assertEquals("yes", db.getString("chk_buy_yn"));
		assertEquals("ok", downtorrent());
		a.findViewById(R.id.bt_close).performClick();
		assertTrue(a.isFinishing());
	}
}
