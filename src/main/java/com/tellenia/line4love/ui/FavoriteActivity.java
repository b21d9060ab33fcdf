/*
 * Shows the device's favorites as a paged list that grows when the user scrolls to the bottom and
 * restarts from the first page on a pull-down refresh. onCreate wires the pull-to-refresh view,
 * its two listeners and an adapter over array_list_model, then starts the first load. async_Data
 * sends language, page number and device UUID to the server. Its callback reads the reply header
 * and turns each item into a FavoriteListModel through addModelObject. currentPage and
 * is_loading_flag are shared by the listeners and the callback, and they decide whether a page is
 * asked for next and which one.
 */
package com.tellenia.line4love.ui;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.pierry.simpletoast.SimpleToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.adapter.TorrentFavoriteListAdapter;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.FavoriteListModel;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.dawson.applock.core.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.roc.bounceprogressbar.BounceProgressBar;

public class FavoriteActivity extends BaseActivity {
	private static final String ARG_POSITION = "position";
	private AQuery aq;
	DeviceUuidFactory deviceUuidFactory;
	LinearLayout result_message;
	TextView result_message_box;
	private ArrayList<FavoriteListModel> array_list_model;
	private PullToRefreshListView mPullRefreshListView;
	private TorrentFavoriteListAdapter favoriteAdapter;
	private BounceProgressBar pw;
	private int position;
	private Fragment mContent;
	/**
	 * Page number of the last answered request. It is 0 after a fresh load and goes up by one with
	 * each "add". It is -1 once the server reports no more rows, which stops end-of-list loading
	 * until a pull refresh resets it.
	 */
	private int currentPage = 0;
	/**
	 * True from the start of async_Data until its callback ends, on success or failure, so the
	 * end-of-list listener sends one next-page request at a time; a pull refresh does not check
	 * it.
	 */
	boolean is_loading_flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_favorite_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		aq = new AQuery(this);
		deviceUuidFactory = new DeviceUuidFactory(this);
		pw = findViewById(R.id.progressbar);
		result_message = findViewById(R.id.result_message);
		result_message_box = findViewById(R.id.result_message_box);

		mPullRefreshListView = findViewById(R.id.pull_refresh_list);

		// Only a pull down from the top refreshes; later pages come from the last-item listener,
		// not from a pull at the end.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							final PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								FavoriteActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						async_Data("favorite","");

					}
				});

		// Add an end-of-list listener
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

						// A page of -1 means the end was reached, so scrolling to the bottom again
						// sends no request; nor does it while a request is loading.
						if (currentPage >= 0 && !is_loading_flag) {
							async_Data("favorite","add");
						}

					}
				});

		 ListView actualListView = mPullRefreshListView.getRefreshableView();
		aq = new AQuery(this);
		// The callback clears and fills this list in place and then notifies the adapter built
		// over it, so the field keeps the same list for the activity's life.
		array_list_model = new ArrayList<FavoriteListModel>();
		favoriteAdapter = new TorrentFavoriteListAdapter(FavoriteActivity.this,
				getApplicationContext(), array_list_model);
		actualListView.setAdapter(favoriteAdapter);
		async_Data("favorite","");
	}

	/**
	 * An empty step restarts at page 0 and any other step asks for the page after currentPage;
	 * only "add" gets the no-more toast and the rollback on failure. For example, after a fresh
	 * load at 0 a scroll sends page 1; if that fails the callback drops back to 0 and the next
	 * scroll sends page 1 again. step must not be null, as equals is called on it.
	 */
	protected void async_Data(String action, final String step) {
		pw.setVisibility(View.VISIBLE);
		is_loading_flag = true;
		String url = Constant.getServer() + "/" + Constant.Module + "/" + action;
		ALog.i(url);
		Map<String, Object> params = new HashMap<String, Object>();
		if(step.equals(""))
		{
			currentPage = 0;
		}
		else
		{
			currentPage = currentPage + 1;
		}
		params.put("lang",Util.getLanguage());
		// currentPage was updated just above, so this is the page being asked for, not the last
		// one answered.
		params.put("pageno",currentPage);
		params.put("uuid", deviceUuidFactory.getDeviceUuid());
		Util.showMapParameter(params);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ALog.i("FeatureListFragment jsonCallback !!");
				if (json != null) {
					try {
						result_message.setVisibility(View.INVISIBLE);
						JSONObject header = json.getJSONObject("header");
						int total_count = header.getInt("total_count");
						int return_count = header.getInt("return_count");
						int page_size = header.getInt("page_size");// 한 페이지의 출력개수
						int pageno = header.getInt("pageNo");

						// Old rows are cleared only on a fresh load and only once the header has
						// parsed, so a reply without a valid header leaves the shown list as it
						// was.
						if(step.equals("")) {
							array_list_model.clear();
						}

						// If items is absent despite a positive count, nothing is added and the
						// page number stays advanced.
						if (return_count>0) {
							ALog.i("데이터가 있어요~!");
							JSONArray jsonArray = json.getJSONObject("body").optJSONArray("items");
							if (jsonArray != null) {

								for (int i = 0; i < jsonArray.length(); i++) {

									JSONObject where_obj = jsonArray.getJSONObject(i);
									FavoriteListModel favoriteListModel = new FavoriteListModel();
									ALog.i("LOOP " + where_obj.optString("z_pk"));
									addModelObject(where_obj,favoriteListModel);
								}
							}

						} else {
							// During "add" the rows already shown stay and a toast says there is
							// nothing more; on a fresh load the list was just cleared, so the
							// message box shows the same text instead.
							currentPage = -1;
							if (step.equals("add")) {
								SimpleToast.ok(getApplicationContext(), getString(R.string.no_favorite));
							} else {
								result_message.setVisibility(View.VISIBLE);
								result_message_box.setText(getString(R.string.no_favorite));
							}
						}

						// Even when rows arrived, the header can mark this as the last page,
						// ending paging before a request that would return nothing.
						if (Util.isLastPage(total_count,pageno,page_size)) {
							currentPage = -1;
						}
					} catch (JSONException e) {
						// Undoes the increment made before the request so the same page is tried
						// again; a fresh load needs no rollback since it restarts at 0 anyway.
						if (step.equals("add")) currentPage--;
						SimpleToast.error(getApplicationContext(), getString(R.string.error_normal), "{fa-exclamation-triangle}");
					}
				} else {
					// A failed next page is asked for again on the next scroll.
					if (step.equals("add")) currentPage--;
					SimpleToast.error(getApplicationContext(), getString(R.string.error_normal), "{fa-exclamation-triangle}");
				}
				// Runs after every reply, good or bad: the loading gate opens, the spinner hides,
				// the list redraws and the pull header returns to rest.
				is_loading_flag = false;
				pw.setVisibility(View.GONE);
				favoriteAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();

			}
		});

	}

	/**
	 * Reads each field with getString, which throws if a key is missing, and adds the model to
	 * array_list_model only after all thirteen are set. An item missing any field is therefore
	 * left out with its stack trace printed, and the callback's loop goes on with the next item.
	 */
	public void addModelObject(JSONObject where_obj, FavoriteListModel favoriteListModel) {
		try {
			favoriteListModel.setZ_pk(where_obj.getString("z_pk"));
			favoriteListModel.setZversedetail(where_obj.getString("zversedetail"));
			favoriteListModel.setVerse(where_obj.getString("verse"));
			favoriteListModel.setBooknum(where_obj.getString("booknum"));
			favoriteListModel.setChapter(where_obj.getString("chapter"));
			favoriteListModel.setZchapter(where_obj.getString("zchapter"));
			favoriteListModel.setZversedetail_en(where_obj.getString("zversedetail_en"));
			favoriteListModel.setAudio_file(where_obj.getString("audio_file"));
			favoriteListModel.setSttm(where_obj.getString("sttm"));
			favoriteListModel.setAudio_url(where_obj.getString("audio_url"));
			favoriteListModel.setZtitle(where_obj.getString("ztitle"));
			favoriteListModel.setZvolume(where_obj.getString("zvolume"));
			favoriteListModel.setFavorite_seq(where_obj.getString("favorite_seq"));
		    array_list_model.add(favoriteListModel);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button is the up arrow enabled in onCreate and acts like the back key.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
