/*
 * Shows a grid of ZBookListModel items that is loaded page by page from the server's t_list
 * action. onCreateView requests the first page, and onScroll requests the next one once the end of
 * the grid is visible. mHasRequestedMore acts as a gate: async_Data sets it to true, and
 * jsonCallBack sets it back to false only when the server header shows more pages remain.
 * jsonCallBack appends each page to the adapter and hides the progress bar. The z_opt option is
 * read from the arguments that newInstance sets.
 */
package com.tellenia.line4love.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.etsy.android.grid.StaggeredGridView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.adapter.ZBookListAdapter;
import com.tellenia.line4love.adapter.ZBookListData;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.ZBookListModel;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.roc.bounceprogressbar.BounceProgressBar;

public class NewCardFragment extends Fragment implements
		android.widget.AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String ARG_POSITION = "position";
	private static final String TAG = "NewCardFragment";

	/**
	 * A zero-based page index sent as pageNo. For example, the first load sends 0 and two later
	 * scroll loads send 1 and then 2.
	 */
	private int currentPage = 0;

	private ZBookListAdapter mAdapter;
	/**
	 * Replaced by each response, so it holds only the most recent page; the adapter holds every
	 * item loaded.
	 */
	private ArrayList<ZBookListModel> array_list_model;
	private ArrayList<ZBookListModel> mData;
	private StaggeredGridView mGridView;
	/**
	 * While true, onScroll requests no further page.
	 */
	private boolean mHasRequestedMore;

	private BounceProgressBar pw;
	private AQuery aq;
	/**
	 * The default is overwritten from the arguments on every request.
	 */
	private String z_opt = "1";
	DeviceUuidFactory deviceUuidFactory;

	/**
	 * async_Data reads z_opt from these arguments, so an instance created without them throws when
	 * it loads.
	 */
	public static NewCardFragment newInstance(int position, String z_opt) {
		NewCardFragment f = new NewCardFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putString("z_opt", z_opt);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final FragmentActivity context = getActivity();
		deviceUuidFactory = new DeviceUuidFactory(context);
		array_list_model = new ArrayList<ZBookListModel>();

		View v = inflater.inflate(R.layout.list_new_layout, container, false);
		mGridView = v.findViewById(R.id.grid_view);
		pw = v.findViewById(R.id.progressbar);

		// The adapter is kept when the view is recreated; async_Data clears it again for the first
		// page.
		if (mAdapter == null) {
			mAdapter = new ZBookListAdapter(getActivity(),
					R.id.txt_line1);
		}

		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		aq = new AQuery(getActivity(), v);
		// An empty flag asks for the first page.
		async_Data("t_list", deviceUuidFactory.getDeviceUuid().toString(), "");
		mGridView.setOnScrollListener(this);
		return v;
	}

	protected void async_Data(final String action, final String uuid,
			final String flag) {
		pw.setVisibility(View.VISIBLE);
		// No further page is asked for while this one is on its way.
		mHasRequestedMore = true;
		String url = Constant.getServer() + "/" + Constant.Module + "/"
				+ action;
		Map<String, Object> params = new HashMap<String, Object>();
		// param에 담아서 갈 내용을 여기서 정의할 수 있음.

		// 빈 flag는 첫 페이지, 그 외에는 다음 페이지를 요청함.
		if (flag.equals("")) {
			// The page number is reset so the first page is asked for again.
			currentPage = 0;
			// A recreated view starts again from the first page, not after the old items.
			mAdapter.clear();
		} else {
			// Moves to the next page before the request is sent.
			currentPage = currentPage + 1;
		}

		/**
		 * z_opt 값을 가져와서 처리한다.
		 */
		z_opt = getArguments().getString("z_opt");

		params.put("uuid", uuid);
		params.put("pageNo", currentPage);
		params.put("lang", Util.getLanguage());
		params.put("z_opt", z_opt);

		Util.showMapParameter(params);
		// AQuery finds jsonCallBack on this fragment by its name, so that public method must keep
		// this name and its (String, JSONObject, AjaxStatus) parameters.
		aq.ajax(url, params, JSONObject.class, this, "jsonCallBack");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ALog.d(TAG, "onScrollStateChanged:" + scrollState);
	}

	/**
	 * 한개씩 호출되어 데이터를 갱신시킴
	 * 
	 * @param url
	 * @param json
	 * @param status
	 */
	public void jsonCallBack(final String url, final JSONObject json,
			final AjaxStatus status) {
		ALog.i("call back " + url);

		ALog.i("Favorite jsonCallback !!");
		ALog.i("A:" + status.getMessage());
		// A null json, as from a failed request, skips the parsing and leaves the gate closed, so
		// scrolling loads nothing more.
		if (json != null) {
			try {
				ALog.i("null은 아닙니다.");
				// A missing header field throws JSONException. The gate then stays closed, and no
				// later page is requested.
				JSONObject obj = json.getJSONObject("header");

				int resultTotalCount = obj.getInt("total_count");
				int resultReturnCount = obj.getInt("return_count");
				int resultPageSize = obj.getInt("page_size");
				int resultPageNo = obj.getInt("pageNo");

				// A page with no items adds nothing, but the last-page check below still decides
				// whether the gate reopens.
				if (resultReturnCount > 0) {
					ALog.i("데이터가 있어요~!");

					JSONObject bodyObj = json.getJSONObject("body");
					JSONArray jsonArray_Object = bodyObj.optJSONArray("items");
					if (jsonArray_Object != null) {
						ArrayList<ZBookListModel> allData = ZBookListData
								.generateBooks(jsonArray_Object);
						array_list_model = allData;
						mAdapter.addAll(allData);
					}

				}

				/**
				 * 다음 페이지 처리!
				 */

				if (Util.isLastPage(resultTotalCount, resultPageNo,
						resultPageSize)) {
					// Keeps the gate closed on the last page, so reaching the end of the grid
					// sends no request.
					mHasRequestedMore = true;
				} else {
					// Reopens the gate so the next time the end is visible, onScroll loads another
					// page.
					mHasRequestedMore = false;
				}

			} catch (JSONException e) {
				ALog.i("Favorite jsonExeption !!");
				e.printStackTrace();
			}

		} else {
			ALog.i("Favorite json Error !!");
		}
		// Runs on every path, so the progress bar is hidden even after a failed load.
		pw.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		ALog.d(TAG, "onScroll firstVisibleItem:" + firstVisibleItem
				+ " visibleItemCount:" + visibleItemCount + " totalItemCount:"
				+ totalItemCount);
		if (!mHasRequestedMore) {
			// For example, if firstVisibleItem is 10 and visibleItemCount is 6 with 16 items,
			// lastInScreen is 16, which is at least 16, so the next page is loaded.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				ALog.d(TAG, "onScroll lastInScreen - so load more");
				async_Data("t_list", deviceUuidFactory.getDeviceUuid()
						.toString(), "add");
			}
		}
	}

	private void onLoadMoreItems() {
		final ArrayList<String> sampleData = ZBookListData.generateSampleData();
		for (String data : sampleData) {
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return true;
	}
}
