/*
 * Shows a paged top list from the server's top_list action. The list is reloaded by pulling down
 * from the top or by the refresh button, and extended by scrolling to the end. async_Data does all
 * fetching: it sets is_loading_flag, picks the page, sends the device UUID with the query, and its
 * callback fills array_list_model in place before telling the adapter to redraw. currentPage holds
 * the page of the latest request, and -1 means no more pages. An empty first page shows a message
 * in result_message instead of an empty list.
 */
package com.tellenia.line4love.ui;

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
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.adapter.SongListAdapter;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.SongListModel;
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

public class TopListFragment extends ListFragment {
	private static final String ARG_POSITION = "position";
	private int position;
	private int currentPage = 0;
	/**
	 * Set at the start of async_Data and cleared when its reply arrives. Only the end-of-list
	 * listener checks it, so at most one next-page request starts at a time.
	 */
	boolean is_loading_flag = false;
	private PullToRefreshListView mPullRefreshListView;
	private ArrayList<SongListModel> array_list_model;
	private Fragment mContent;
	private AQuery aq;
	private BounceProgressBar pw;
	DeviceUuidFactory deviceUuidFactory;
	LinearLayout result_message;
	TextView result_message_box;
	BootstrapButton btnRefresh;
	private SongListAdapter mAdapter;
	public static TopListFragment newInstance(int position) {
		TopListFragment f = new TopListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		deviceUuidFactory = new DeviceUuidFactory(activity);
		final View view 		= inflater.inflate(R.layout.list_default_layout, container, false);
		pw 		= view.findViewById(R.id.progressbar);
		result_message 			= view.findViewById(R.id.result_message);
		result_message_box 		= view.findViewById(R.id.result_message_box);
		btnRefresh 			    = view.findViewById(R.id.btnRefresh);

		mPullRefreshListView 		= view.findViewById(R.id.pull_refresh_list);
		// Only a pull down from the top is allowed, and it reloads page 0 and replaces the rows.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the pull header with the current date and time, abbreviated, as the last
				// update before reloading.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				async_Data("top_list", "","");
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Load the next page unless the last page was reached
				if(currentPage >= 0 && is_loading_flag == false){
					// No next page is asked for while a request is in flight. Each call advances
					// currentPage before its request is sent.
					async_Data("top_list", "","add");
				}
			}
		});


		ListView actualListView 	= mPullRefreshListView.getRefreshableView();
		aq 							= new AQuery(getActivity(),view);
		array_list_model = new ArrayList<SongListModel>();
		
		mAdapter 			= new SongListAdapter(getActivity().getApplicationContext(),array_list_model);
		actualListView.setAdapter(mAdapter);


		
		// Initial load of page 0. The refresh button's listener is attached inside async_Data, so
		// the button reloads only after this call.
		async_Data("top_list", "","");
		return view;

	}

	/**
	 * Mode "" resets currentPage to 0 and replaces the list; any other mode advances currentPage
	 * and appends. For example, after page 0 the first scroll to the end sends pageno 1 and the
	 * next sends pageno 2. This continues until a reply sets currentPage to -1.
	 */
	protected void async_Data(String action, String searchKey, final String mode){
		pw.setVisibility(View.VISIBLE);
		// Set before the request goes out, so reaching the end of the list during any request,
		// including a pull reload, starts no further page.
		is_loading_flag = true;
		String    _url 		= Constant.getServer()+"/"+Constant.Module+"/"+action;
		ALog.i(_url);

		Map<String, Object> params = new HashMap<String, Object>();
		if(mode.equals("")){
			currentPage = 0;
		}else{
			currentPage++;
		}

		// Unlike the song list, the query carries the device UUID and no flag. The full map is
		// passed to Util.showMapParameter before sending.
		params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
		params.put("lang", Util.getLanguage());
		params.put("search_key", searchKey);
		params.put("pageno",currentPage);
		Util.showMapParameter(params);
		aq.ajax(_url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ALog.i("GameList jsonCallback !!");
				if (json != null) {
					try {
						// Any earlier message is hidden as soon as a JSON reply arrives.
						result_message.setVisibility(View.INVISIBLE);
						
						JSONObject header 			= json.getJSONObject("header");
						final int total_count 			= header.getInt("total_count");
						final int return_count 		= header.getInt("return_count");
						final int page_size 			= header.getInt("page_size");
						final int pageNo 			= header.getInt("pageNo");
						// Rows are cleared only when a reload's reply arrives, so the old rows
						// stay on screen in the meantime.
						if(mode.equals("")==true){
							array_list_model.clear();
						}
						
						if(return_count > 0){
							ALog.i("데이터가 있어요~! Top!");

                            JSONObject body = json.getJSONObject("body");
                            JSONArray items = body.optJSONArray("items");
                            if(items != null)
                            {
                                for(int i = 0; i < items.length(); i++)
                                {
                                    JSONObject json_buffer = items.getJSONObject(i);
                                    SongListModel chart_info = new SongListModel();
                                    // optString is used for logging, so an item without seq still
                                    // logs and reaches addModelObject.
                                    ALog.i("LOOP "+json_buffer.optString("seq"));
                                    addModelObject(json_buffer,chart_info);
                                }
                            }
						}else{
							// An empty reply ends paging. The no_data message appears only on a
							// reload, since after an empty later page the earlier rows are still
							// on screen.
							currentPage = -1;
                            if(mode.equals("")==true){
                                result_message.setVisibility(View.VISIBLE);
                                result_message_box.setText(getString(R.string.no_data));
                            }
						}
						// Paging also ends when Util.isLastPage accepts the header's total_count,
						// pageNo and page_size for this reply.
						if(Util.isLastPage(total_count,pageNo,page_size)==true){
							currentPage = -1;
						}
					} catch (JSONException e) {
						ALog.i("Favorite jsonExeption !!");
						e.printStackTrace();
					}
				}else{
					// With no JSON at all, the list area shows the no_favorite text.
					result_message.setVisibility(View.VISIBLE);
					result_message_box.setText(getString(R.string.no_favorite));
					ALog.i("Favorite json Error !!");
				}
				// Reached on every path through the callback, so the loading flag, spinner and
				// pull indicator are reset even after an error.
				is_loading_flag = false;
				pw.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				// Call onRefreshComplete when the list has been refreshed.
		          mPullRefreshListView.onRefreshComplete();
			}
		});

        // Attached each time async_Data runs, replacing the previous listener; a click reloads
        // from page 0 just as a pull does.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ALog.d("XXX-index Clicked");
                async_Data("top_list", "","");
            }
        });
	}//End Method
	/**
	 * Reads seven string fields, with no artist, and appends the model. A missing key throws
	 * before the add, so that item is left out and the caller's loop continues.
	 */
	public void addModelObject(JSONObject o,SongListModel chart_info){
		try{
            chart_info.setSeq(o.getString("seq"));
            chart_info.setTitle(o.getString("title"));
            chart_info.setTitle_en(o.getString("title_en"));
            chart_info.setAudio_file(o.getString("audio_file"));
            chart_info.setAudio_url(o.getString("audio_url"));
            chart_info.setImage_url(o.getString("image_url"));
            chart_info.setRanking(o.getString("ranking"));


			array_list_model.add(chart_info);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the string under Keyword, or an empty string whenever getString throws, as it does
	 * for a missing key.
	 */
	public String isJsonValueCheck(JSONObject json,String Keyword) {
		String return_string = "";
		try {
			return_string = json.getString(Keyword);
		} catch (JSONException e) {
			return "";
		}
		return return_string;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		///////////////// ORIENTATION ///////////////////////////////////////////
		if (savedInstanceState != null) {
			// Restores the fragment saved under mContent from the activity's fragment manager
			// before super.onCreate. position is then read from the arguments set by newInstance.
			mContent = getActivity().getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		super.onCreate(savedInstanceState);
		//////////////////////////////////////////////////////////////////////
		position 		= this.getArguments().getInt(ARG_POSITION);
	}
}
