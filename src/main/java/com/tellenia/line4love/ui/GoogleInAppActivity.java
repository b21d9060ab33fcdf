/*
 * Lets the user buy managed products and subscriptions through Google Play, using a
 * BillingProcessor that is created in onCreate and released in onDestroy. onBillingInitialized
 * sets readyToPurchase, and onClick checks that flag before it starts any purchase or
 * subscription. Play's result comes back through onActivityResult to the processor. A successful
 * buy reaches onProductPurchased, which reports the transaction to the server with AQuery, records
 * a flag in TinyDB and consumes the product.
 */
package com.tellenia.line4love.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.pierry.simpletoast.SimpleToast;
import com.tellenia.line4love.R;
import com.tellenia.line4love.config.Constant;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.TinyDB;
import com.tellenia.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This activity lets the user manage items (in-app products or subscriptions)
 * available for in-app purchases.
 */
public class GoogleInAppActivity extends Activity implements BillingProcessor.IBillingHandler {

	/**
	 * Every billing call goes through this processor; it is built in onCreate and released in
	 * onDestroy.
	 */
	private BillingProcessor bp;

	private static final String PREFIX_INAPP = "";
	private static final String SUFFIX_INAPP = "_bible_cn";

	/**
	 * Each id is a base plus SUFFIX_INAPP, so PRODUCT_ID_10 is "10_p_bible_cn"; the same string is
	 * sent to the server as "product" in BuyProcess.
	 */
	private static final String PRODUCT_ID_10 = "10_p" + SUFFIX_INAPP;
	private static final String PRODUCT_ID_50 = "50_p" + SUFFIX_INAPP;
	private static final String PRODUCT_ID_100 = "100_p" + SUFFIX_INAPP;

	/**
	 * Only the year and month subscriptions have buttons in onClick.
	 */
	private static final String SUBSCRIPTION_week = "sub_week" + SUFFIX_INAPP;
	private static final String SUBSCRIPTION_month = "sub_month" + SUFFIX_INAPP;
	private static final String SUBSCRIPTION_6months = "sub_6months" + SUFFIX_INAPP;
	private static final String SUBSCRIPTION_year = "sub_year" + SUFFIX_INAPP;

	// PUT YOUR MERCHANT KEY HERE;
	// put your Google Play public key here
	private static final String LICENSE_KEY1 = "YOUR_LICENSE_KEY_PART1";
	private static final String LICENSE_KEY2 = "YOUR_LICENSE_KEY_PART2";
	// END YOUR MERCHANT KEY HERE;
	private static final String LICENSE_KEY = LICENSE_KEY1 + LICENSE_KEY2;

	/**
	 * Used as the tag for the owned-item logs in onPurchaseHistoryRestored.
	 */
	private static final String LOG_TAG = "iabv3";

	private AQuery aq;
	private static final String ACTIVITY_NUMBER = "activity_num";

	/**
	 * Holds the "chk_buy_yn" flag that onProductPurchased writes.
	 */
	TinyDB tinydb;
	/**
	 * Supplies the uuid that BuyProcess sends with each purchase report.
	 */
	DeviceUuidFactory deviceUuidFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inapp);
		aq = new AQuery(this);
		tinydb = new TinyDB(this);
		deviceUuidFactory = new DeviceUuidFactory(this);
		// This activity is passed as the handler, so readiness, purchases, errors and restored
		// history all arrive through the callbacks below.
		bp = new BillingProcessor(this, LICENSE_KEY, this);

	}

	/**
	 * Stays false until onBillingInitialized runs; until then onClick only shows a toast.
	 */
	private boolean readyToPurchase = false;

	@Override

	public void onBillingInitialized() {
		/*
		 * Called then BillingProcessor was initialized and it's ready to purchase
		 */
		readyToPurchase = true;
		updateTextViews("");
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		/*
		 * Called then requested PRODUCT ID was successfully purchased
		 */
		BuyProcess(productId, details);
		// This is written once the server request has been sent, not after the reply, so it is set
		// whatever the server answers.
		tinydb.putString("chk_buy_yn", "yes");

		// Consuming the managed product lets the user buy the same id again.
		bp.consumePurchase(productId);

	}

	/**
	 * Posts the uuid, product id, purchase time and the full details string to the server's
	 * updatebuy action. The result is shown only as a toast when the reply arrives.
	 */
	private void BuyProcess(final String productId, TransactionDetails details) {
		String url = Constant.getServer() + "/" + Constant.Module + "/updatebuy";
		ALog.i(url);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", deviceUuidFactory.getDeviceUuid());
		params.put("product", productId);
		params.put("purchaseTime", details.purchaseTime.toString());
		params.put("details", details.toString());

		Util.showMapParameter(params);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ALog.i("GoogleInApp jsonCallback !!");
				try {
					// Only a "result" equal to "OK" counts as success. A missing field gives an
					// empty string from optString, which is shown as a failure.
					if (json.optString("result").equals("OK")) {
						SimpleToast.ok(getApplicationContext(),
								getString(R.string.buy_success));

					} else {
						SimpleToast.error(getApplicationContext(),
								getString(R.string.buy_fail));
					}

				} catch (Exception e) {
					// A null json, as when the request fails, throws on optString and ends here
					// with the same failure toast.
					SimpleToast.error(getApplicationContext(),
							getString(R.string.buy_fail));
					e.printStackTrace();
				}

			}

		});

	}

	/**
	 * User cancellation and all other billing errors arrive here and produce no message.
	 */
	@Override
	public void onBillingError(int errorCode, Throwable error) {
		/*
		 * Called then some error occured. See Constants class for more details
		 * 
		 * Note - this includes handling the case where the user canceled the buy
		 * dialog:
		 * 
		 * errorCode = Constants.BILLING_RESPONSE_RESULT_USER_CANCELED
		 */
	}

	/**
	 * Each owned product and each subscription is logged and passed to updateTextViews in turn.
	 */
	@Override
	public void onPurchaseHistoryRestored() {
		/*
		 * Called then purchase history was restored and the list of all owned PRODUCT ID's
		 * was loaded from Google Play
		 */

		for (String sku : bp.listOwnedProducts()) {
			ALog.d(LOG_TAG, "Owned Managed Product: " + sku);
			updateTextViews(sku);
		}
		for (String sku : bp.listOwnedSubscriptions()) {
			ALog.d(LOG_TAG, "Owned Subscription: " + sku);
			updateTextViews(sku);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (bp != null)
			bp.release();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The processor returns true when the result belongs to its purchase flow; other results
		// go on to the normal handling.
		if (!bp.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);

	}

	private void updateTextViews(String productId) {
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void onClick(View v) {
		// Purchases need an initialized processor, so taps before onBillingInitialized stop here.
		if (!readyToPurchase) {
			showToast("Billing not initialized.");
			return;
		}
		// Ids not listed here fall through and do nothing.
		switch (v.getId()) {

		case R.id.bt_buy_10:
			// Consuming first means an earlier unconsumed purchase of the same id does not block
			// the new purchase.
			bp.consumePurchase(PRODUCT_ID_10);
			bp.purchase(this, PRODUCT_ID_10);
			break;
		case R.id.bt_buy_50:
			bp.consumePurchase(PRODUCT_ID_50);
			bp.purchase(this, PRODUCT_ID_50);

			break;
		case R.id.bt_buy_100:
			bp.consumePurchase(PRODUCT_ID_100);
			bp.purchase(this, PRODUCT_ID_100);

			break;

		case R.id.bt_sub_year:
			// Subscriptions are started without consuming, unlike the one-time products above.
			bp.subscribe(this, SUBSCRIPTION_year);
			break;
		case R.id.bt_sub_month:
			bp.subscribe(this, SUBSCRIPTION_month);
			break;

		case R.id.bt_close:
			// Closes the screen; onDestroy then releases the processor.
			finish();
			break;
		}
	}

}
