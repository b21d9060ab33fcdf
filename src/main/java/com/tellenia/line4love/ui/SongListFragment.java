/*
 * Shows a paged song list: when the view is created it asks the server's song_list action for page
 * 0, and each time the last row becomes visible it asks for the next page and appends it. Replies
 * are parsed into array_list_model, and then the adapter is told to redraw. currentPage holds the
 * page of the latest request, and -1 means there are no further pages. is_loading_flag stops a
 * second next-page request from starting while one is in flight. The fragment must be built with
 * newInstance, because onCreate and async_Data read its arguments.
 */
package com.tellenia.line4love.ui;

import android.content.Intent;
import android.os.Bundle;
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
import com.github.pierry.simpletoast.SimpleToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.adapter.SongListAdapter;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.SongListModel;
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

public class SongListFragment extends ListFragment {
	private static final String ARG_POSITION = "position";
	private int position;
	/**
	 * The page of the latest request. It is 0 after a reload and goes up by one for each next-page
	 * request. It becomes -1 once the server signals no more data, which stops onLastItemVisible
	 * from asking for more.
	 */
	private int currentPage = 0;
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
	/**
	 * Set to true by the end-of-list listener just before it calls async_Data, and cleared on
	 * every path through the reply callback.
	 */
	boolean is_loading_flag = false;
	TinyDB tinydb;
	/**
	 * Packs position, flag and member_access into the arguments. flag is sent with every request,
	 * and position is read back in onCreate.
	 */
	public static SongListFragment newInstance(int position,String flag,String member_access) {
		SongListFragment f = new SongListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putString("flag", flag);
		b.putString("member_access", member_access);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		deviceUuidFactory = new DeviceUuidFactory(activity);
		tinydb = new TinyDB(activity);

		String member_grade = tinydb.getString("member_grade");

		final View view = inflater.inflate(R.layout.list_default_layout, container, false);
		pw 							= view.findViewById(R.id.progressbar);
		result_message 				= view.findViewById(R.id.result_message);
		result_message_box 			= view.findViewById(R.id.result_message_box);
		btnRefresh 					= view.findViewById(R.id.btnRefresh);
		ALog.d("____"+member_grade+"_____");
		String member_access = getArguments().getString("member_access");

		mPullRefreshListView 		= view.findViewById(R.id.pull_refresh_list);
		// Pulling is disabled, so scrolling to the end is the only way to fetch more rows; there
		// is no pull-to-reload.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Load the next page unless the last page was reached or a request is running
				if(currentPage >= 0){
					if(is_loading_flag == false){
						is_loading_flag = true;
						async_Data("song_list", "","add");
					}
				}
			}
		});


		ListView actualListView 	= mPullRefreshListView.getRefreshableView();
		aq 							= new AQuery(getActivity(),view);
		array_list_model = new ArrayList<SongListModel>();
		
		// The reply callback fills array_list_model in place and then calls notifyDataSetChanged
		// on this adapter.
		mAdapter 			= new SongListAdapter(getActivity().getApplicationContext(),array_list_model);
		actualListView.setAdapter(mAdapter);


        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ALog.d("XXX-index Clicked");
                Intent intent = new Intent(getActivity(), GoogleInAppActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Opens GoogleInAppActivity for a result with request code 10. Because the
                // fragment starts it, the result is delivered to this fragment's onActivityResult.
                startActivityForResult(intent, 10);
            }
        });
		// First load: mode "" resets currentPage to 0 and replaces any rows.
		async_Data("song_list", "","");

		return view;

	}

	/**
	 * Sends one page request and handles its reply. Mode "" means reload from page 0 and replace
	 * the list; any other mode advances currentPage and appends. For example, with currentPage at
	 * 2, mode "add" sends pageno 3. If that reply fails, currentPage drops back to 2, so page 3 is
	 * asked for again.
	 */
	protected void async_Data(String action, String searchKey, final String mode){
		pw.setVisibility(View.VISIBLE);
		// The URL is the server, Module and action joined with slashes.
		String    _url 		= Constant.getServer()+"/"+Constant.Module+"/"+action;
		ALog.i(_url);

		Map<String, Object> params = new HashMap<String, Object>();
		if(mode.equals("")){
			currentPage = 0;
		}else{
			currentPage++;
		}

		params.put("lang", Util.getLanguage());
		params.put("search_key", searchKey);
		params.put("pageno",currentPage);
		params.put("flag",getArguments().getString("flag"));
		// AQuery sends params and calls back on completion with the parsed JSONObject, or with
		// null when the request fails.
		aq.ajax(_url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ALog.i("FeatureListFragment jsonCallback !!");
				if (json != null) {
					try {
						// Any earlier message is hidden as soon as a JSON reply arrives.
						result_message.setVisibility(View.INVISIBLE);

						JSONObject header = json.getJSONObject("header");
						final int total_count = header.getInt("total_count");

						final int return_count = header.getInt("return_count");
						final int page_size = header.getInt("page_size");
						final int pageNo = header.getInt("pageNo");

						// On a reload the old rows are cleared only once the reply has arrived, so
						// they stay visible while loading.
						if(mode.equals("")==true){
							array_list_model.clear();
						}

						// An item that lacks any expected field is dropped by addModelObject; the
						// others are appended in server order.
						if(return_count > 0){
							ALog.i("데이터가 있어요~!");

                            JSONObject body = json.getJSONObject("body");
                            JSONArray items = body.optJSONArray("items");
                            if(items != null)
                            {
                                for(int i = 0; i < items.length(); i++) {
                                    JSONObject json_buffer = items.getJSONObject(i);

                                    SongListModel chart_info = new SongListModel();
                                    addModelObject(json_buffer,chart_info);
                                }
                            }
						}else{
							// With no rows, paging stops until a reload sets currentPage back to
							// 0.
							currentPage = -1;
							SimpleToast.ok(getActivity(),getString(R.string.no_data));
						}

						// Paging also ends when Util.isLastPage accepts the header's total_count,
						// pageNo and page_size, even if rows were returned.
						if(Util.isLastPage(total_count,pageNo,page_size)==true){
							currentPage = -1;
						}
					} catch (JSONException e) {
						ALog.i("Favorite jsonExeption !!");
						if(mode.equals("add")) currentPage--;
						SimpleToast.ok(getActivity(),getString(R.string.error_normal));
						e.printStackTrace();
					}
				}else{
					// A failed next page is asked for again on the next scroll.
					if(mode.equals("add")) currentPage--;
					SimpleToast.ok(getActivity(),getString(R.string.error_normal));
				}
				// This runs after success and after both failure paths, so the loading flag,
				// spinner and pull indicator are always reset.
				is_loading_flag = false;
				pw.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				// Call onRefreshComplete when the list has been refreshed.
		          mPullRefreshListView.onRefreshComplete();
			}
		});
	}//End Method
	
	/**
	 * Copies eight string fields into chart_info and appends it. getString throws when a key is
	 * missing, so the add is skipped and the item is dropped, while the caller's loop goes on to
	 * the next item.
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
			chart_info.setArtist(o.getString("artist"));

			array_list_model.add(chart_info);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		///////////////// ORIENTATION ///////////////////////////////////////////
		if (savedInstanceState != null) {
			// Reads back a fragment saved under the key mContent, before super.onCreate runs.
			mContent = getActivity().getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		super.onCreate(savedInstanceState);
		//////////////////////////////////////////////////////////////////////
		position 		= this.getArguments().getInt(ARG_POSITION);
	}
}
