/*
 * Shows paged search results for a query and book id passed in the launching intent. onCreate
 * requests page 0, and scrolling to the last item asks for the next page while paging is still
 * open and no request is running. Each JSON reply's header decides whether more pages exist;
 * currentPage is set to -1 when none remain. Parsed items are appended to the list that
 * SearchListAdapter displays. Submitting a new query replaces this screen with a fresh one.
 */
package com.tellenia.line4love.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.pierry.simpletoast.SimpleToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.adapter.SearchListAdapter;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.FavoriteListModel;
import com.tellenia.util.ALog;
import com.tellenia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.dawson.applock.core.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.roc.bounceprogressbar.BounceProgressBar;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener{

    private static final String ARG_POSITION = "position";
    /**
     * The same list instance is handed to the adapter, so results are changed in place and shown
     * by notifyDataSetChanged. It must not be reassigned.
     */
    private ArrayList<FavoriteListModel> array_list_model;
    private SearchListAdapter mAdapter;
    private PullToRefreshListView mPullRefreshListView;
    private AQuery aq;
    private BounceProgressBar pw;

    LinearLayout result_message;
    TextView result_message_box;

    String search_key = "";
    String zbookid = "";

    /**
     * The page last requested, counted from 0; -1 means no more pages and blocks further loading.
     */
    private int currentPage = 0;
    /**
     * True from the start of a request until its callback, so end-of-list events during a load do
     * not fire a second request.
     */
    boolean is_loading_flag=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null) {
            search_key = intent.getStringExtra("search_key");
            zbookid = intent.getStringExtra("zbookid");
        }

        setContentView(R.layout.list_search_layout);

        ALog.d("search_key " + search_key);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        pw = findViewById(R.id.progressbar);

        result_message = findViewById(R.id.result_message);
        result_message_box = findViewById(R.id.result_message_box);

        mPullRefreshListView = findViewById(R.id.pull_refresh_list);
        // Pull gestures are off; the list grows only through the last-item listener.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // load the next page when the end of the list is reached
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Skips loading once paging has ended, or while a request is still running.
                if (currentPage >= 0 && !is_loading_flag) {
                    async_Data("search", "add");
                }
            }
        });

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        aq = new AQuery(this);

        array_list_model = new ArrayList<FavoriteListModel>();

        this.mAdapter = new SearchListAdapter(this, getApplicationContext(), array_list_model);
        actualListView.setAdapter(mAdapter);

        // An empty mode starts the first page of a new search.
        async_Data("search", "");
    }

    /**
     * Sends one search request for the current key and book. An empty _mode resets to page 0; any
     * other mode advances one page. For example, after page 0, an "add" call requests page 1. If
     * that call fails, the counter drops back to 0, so the next end of the list asks for page 1
     * again.
     */
    protected void async_Data(final String _action, final String _mode) {
        pw.setVisibility(View.VISIBLE);
        is_loading_flag = true;

        String url = Constant.getServer() + "/" + Constant.Module + "/" + _action;

        Map<String, Object> params = new HashMap<String, Object>();
        // an empty mode starts a new search, any other mode loads the next page
        if (_mode.equals("")) {
            currentPage = 0;
        } else {
            currentPage++;
        }

        params.put("lang", Util.getLanguage());
        params.put("pageno", currentPage);
        params.put("search_key", search_key);
        params.put("zbookid", zbookid);

        Util.showMapParameter(params);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                ALog.i("FeatureListFragment jsonCallback !!");

                if (json != null) {

                    try {

                        // Hidden whenever a JSON reply arrives.
                        result_message.setVisibility(View.INVISIBLE);

                        JSONObject jsonObjHeader = json.getJSONObject("header");
                        final int totalCount = jsonObjHeader.getInt("total_count");
                        final int returnCount = jsonObjHeader.getInt("return_count");
                        final int pageSize = jsonObjHeader.getInt("page_size");
                        final int pageNo = jsonObjHeader.getInt("pageNo");

                        // For a new search the old results are cleared only now, after a reply has
                        // come, so they stay visible while the request runs.
                        if (_mode.equals("")) {
                            array_list_model.clear();
                        }

                        // No items in this reply ends paging. The message depends on whether this
                        // was the first page or a later one.
                        if(returnCount <= 0) {
                            // no result
                            currentPage = -1;

                            if (_mode.equals("")) {
                                SimpleToast.ok(getApplicationContext(), getString(R.string.no_search_result));
                            } else {
                                SimpleToast.ok(getApplicationContext(), getString(R.string.no_search_more_result));
                            }

                        } else {
                            JSONObject jsonObjectBody = json.getJSONObject("body");
                            // optJSONArray gives null when "items" is absent, and then nothing is
                            // added.
                            JSONArray jsonArrayItems = jsonObjectBody.optJSONArray("items");
                            if (jsonArrayItems != null) {
                                for (int i = 0; i < jsonArrayItems.length(); i++) {
                                    JSONObject jModel = jsonArrayItems.getJSONObject(i);
                                    FavoriteListModel tmp = new FavoriteListModel();
                                    ALog.i("LOOP " + jModel.optString("z_pk"));
                                    // addModelObject fills tmp and appends it to the shared list.
                                    addModelObject(jModel, tmp);
                                }
                            }
                        }

                        // Paging also ends when the header shows this page is the last one.
                        if (Util.isLastPage(totalCount, pageNo, pageSize)) {
                            currentPage = -1;
                        }


                    } catch (JSONException e ) {
                        e.printStackTrace();
                        // A reply missing header fields or an item lands here. For a next-page
                        // load, the counter is rolled back so the same page is asked for again.
                        if (!_mode.equals("")) currentPage--;

                        SimpleToast.error(getApplicationContext(), getString(R.string.error_normal));

                    }

                } else {
                    // A failed next page is asked for again at the next end of the list.
                    if (!_mode.equals("")) currentPage--;
                    SimpleToast.error(getApplicationContext(), getString(R.string.error_normal));

                }

                // Reset on every path, so later loads can start and the list shows whatever was
                // cleared or added.
                is_loading_flag = false;
                pw.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
                mPullRefreshListView.onRefreshComplete();
            }
        });
    }


    // fills the model from one result item and adds it to the list
    public void addModelObject(JSONObject jModel, FavoriteListModel favoriteListModel) {
        try {
            favoriteListModel.setZ_pk(jModel.getString("z_pk"));
            favoriteListModel.setZversedetail(jModel.getString("zversedetail"));
            favoriteListModel.setVerse(jModel.getString("verse"));
            favoriteListModel.setBooknum(jModel.getString("booknum"));
            favoriteListModel.setChapter(jModel.getString("chapter"));
            favoriteListModel.setZchapter(jModel.getString("zchapter"));
            favoriteListModel.setZversedetail_en(jModel.getString("zversedetail_en"));
            favoriteListModel.setAudio_file(jModel.getString("audio_file"));
            favoriteListModel.setSttm(jModel.getString("sttm"));
            favoriteListModel.setAudio_url(jModel.getString("audio_url"));
            favoriteListModel.setZtitle(jModel.getString("ztitle"));
            favoriteListModel.setZvolume(jModel.getString("zvolume"));
            favoriteListModel.setFavorite_seq(jModel.optString("favorite_seq"));

            array_list_model.add(favoriteListModel);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Pre-fills the box with the current query without submitting it.
        searchView.setQuery(search_key, false);

        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {

        Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("search_key", s);
        intent.putExtra("zbookid", zbookid);
        startActivity(intent);
        finish();

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }

}
