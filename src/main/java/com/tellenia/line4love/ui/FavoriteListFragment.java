/*
 * A list fragment that shows the device's favorites page by page: a pull-down refresh reloads from
 * the first page, and reaching the last row appends the next one. newInstance stores the position
 * and two strings as arguments, and onCreate reads the position back. onCreateView builds the
 * pull-to-refresh list, its listeners and its adapter, then starts the first load. async_Data
 * posts language, page and device UUID, and its callback fills array_list_model through
 * addModelObject. currentPage and is_loading_flag are shared by the listeners and the callback to
 * pick the next page and keep requests from piling up.
 */
package com.tellenia.line4love.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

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
import com.tellenia.util.TinyDB;
import com.tellenia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.roc.bounceprogressbar.BounceProgressBar;

public class FavoriteListFragment extends ListFragment {

	private static final String ARG_POSITION = "position";
	private AQuery aq;
	DeviceUuidFactory deviceUuidFactory;
	LinearLayout result_message;
	TextView result_message_box;
	TinyDB tinydb;
	private ArrayList<FavoriteListModel> array_list_model;
	private PullToRefreshListView mPullRefreshListView;
	private TorrentFavoriteListAdapter favoriteAdapter;
	private BounceProgressBar pw;
	private int position;
	private Fragment mContent;
	/**
	 * Page number of the last answered request: 0 after a fresh load, one more per "add", and -1
	 * once no more rows exist. While it is -1, reaching the bottom sends nothing until a pull
	 * refresh sets it back to 0.
	 */
	private int currentPage = 0;
	/**
	 * Set at the start of every request and cleared only at the end of its callback; the
	 * end-of-list listener waits on it, while a pull refresh does not.
	 */
	boolean is_loading_flag = false;

	/**
	 * onCreate reads the position back from the arguments set here, so a fragment built without
	 * them fails there; flagId and memberAccess are stored under "flag" and "member_access".
	 */
	public static FavoriteListFragment newInstance(int position,
			 String flagId,String memberAccess) {
		FavoriteListFragment fff = new FavoriteListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putString("flag", flagId);
		args.putString("member_access", memberAccess);
		fff.setArguments(args);
		return fff;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // The fragment must be attached at this point, as the activity supplies the context for
	    // the UUID factory, AQuery and the adapter.
	    final FragmentActivity activity = getActivity();
		deviceUuidFactory = new DeviceUuidFactory(activity);
		aq = new AQuery((Context) activity);
		View v = inflater.inflate(R.layout.list_favorite_layout, container,	false);
		pw = v.findViewById(R.id.progressbar);
		result_message = v.findViewById(R.id.result_message);
		result_message_box = v.findViewById(R.id.result_message_box);

		mPullRefreshListView = (PullToRefreshListView) v
				.findViewById(R.id.pull_refresh_list);

		// Only a pull from the top refreshes; further pages come through the last-item listener.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							final PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity(),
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

						// A page of -1 marks the end, so reaching the bottom again sends no
						// request; nor does it while a request is loading.
						if (currentPage >= 0 && !is_loading_flag) {
							async_Data("favorite","add");
						}

					}
				});

		 ListView actualListView = mPullRefreshListView.getRefreshableView();

		// The list is created once per view and filled in place by the callback, which then
		// notifies the adapter built over it.
		array_list_model = new ArrayList<FavoriteListModel>();
		favoriteAdapter = new TorrentFavoriteListAdapter(getActivity(),
				getActivity().getApplicationContext(), array_list_model);
		actualListView.setAdapter(favoriteAdapter);
		// Each time the view is created, the list starts empty and page 0 is loaded again.
		async_Data("favorite","");
		return v;
	}

	/**
	 * An empty step reloads from page 0; any other step asks for currentPage + 1, and only "add"
	 * gets the no-more toast and the rollback on failure. Example: with rows from pages 0 and 1
	 * shown, a scroll sends page 2; a malformed reply sets the page back to 1, so the next scroll
	 * asks for 2 again. step is dereferenced and must not be null.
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
		params.put("pageno",currentPage);
		params.put("uuid", deviceUuidFactory.getDeviceUuid());
		Util.showMapParameter(params);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ALog.i("FeatureListFragment jsonCallback !!");
				if (json != null) {
					try {
						// Hiding the message first clears an earlier empty notice whenever a reply
						// parses.
						result_message.setVisibility(View.INVISIBLE);
						JSONObject header = json.getJSONObject("header");
						int total_count = header.getInt("total_count");
						int return_count = header.getInt("return_count");
						int page_size = header.getInt("page_size");// 한 페이지의 출력개수
						int pageno = header.getInt("pageNo");

						// Rows are cleared only on a fresh load and after the header fields
						// parsed, so a bad header keeps the current rows on screen.
						if(step.equals("")) {
							array_list_model.clear();
						}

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
							// No rows ends paging. When appending, existing rows stay and a toast
							// reports there are no more; on a fresh load the cleared list gets the
							// message box instead.
							currentPage = -1;
							if (step.equals("add")) {
								SimpleToast.ok(getActivity().getApplicationContext(), getString(R.string.no_favorite));
							} else {
								result_message.setVisibility(View.VISIBLE);
								result_message_box.setText(getString(R.string.no_favorite));
							}
						}

						// A page with rows can still be the last one by the header's counts, which
						// ends paging before an empty request is made.
						if (Util.isLastPage(total_count,pageno,page_size)) {
							currentPage = -1;
						}
					} catch (JSONException e) {
						// Rolls back the increment from async_Data so the failed page is requested
						// again; a fresh load has already reset to 0.
						if (step.equals("add")) currentPage--;
						SimpleToast.error(getActivity().getApplicationContext(), getString(R.string.error_normal));
					}
				} else {
					// A failed next page is asked for again on the next scroll.
					if (step.equals("add")) currentPage--;
					SimpleToast.error(getActivity().getApplicationContext(), getString(R.string.error_normal));
				}
				// Runs on every outcome, so the loading gate reopens, the spinner hides, the list
				// redraws and the pull header resets.
				is_loading_flag = false;
				pw.setVisibility(View.GONE);
				favoriteAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();

			}
		});

	}

	/**
	 * Every field uses getString, which throws on a missing key, and the model is added only after
	 * all thirteen are set. An incomplete item is skipped with its stack trace printed, and the
	 * loop continues.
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
	public void onCreate(Bundle savedInstanceState) {

		// A fragment saved under "mContent" is restored from the activity's fragment manager only
		// when state is being recreated.
		if (savedInstanceState != null) {
			mContent = getActivity().getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}

		super.onCreate(savedInstanceState);
		// Relies on the arguments from newInstance; this runs before onCreateView builds the list.
		position = getArguments().getInt(ARG_POSITION);
	}
}
