/*
 * Shows one book as swipeable chapter pages, one ChapterListFragment per chapter, with tabs
 * labelled 1 to N and a banner ad. onCreate reads the book and chapter count from the launching
 * intent and builds the chapter labels before the pager adapter is attached, because the adapter's
 * page count and titles come from those labels. When a page becomes current, or the first page
 * reports it is shown, the live fragment for that position is asked to fetch its reading audio,
 * unless the auto-audio setting is off. MusicService is started and bound in onStart and stopped
 * and unbound in onDestroy. Fragments report chapter ends and previous-chapter requests back here,
 * which move the pager or seek the service.
 */
package com.tellenia.line4love.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.music.MusicService;
import com.tellenia.util.ALog;
import com.tellenia.util.TinyDB;

import java.util.Arrays;

import me.dawson.applock.core.BaseActivity;

public class ReadBookActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener,
        ChapterListFragment.OnPlayReadyListener{

    /**
     * Log tag for this activity's messages.
     */
    public static String TAG = "ReadBookActivity";
    private AdView mAdView;
    /**
     * These defaults are replaced in onCreate by the intent extras; an absent extra leaves null,
     * not the empty string.
     */
    String zbookid = "";
    public String ztitle = "";
    String zshortname = "";
    String zvolume = "";

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;

    /**
     * Total chapter count, which sets how many labels and pages exist; each fragment also receives
     * it.
     */
    int chapter_number;
    /**
     * Tab labels "1" to "N"; the array's length is the adapter's page count.
     */
    String [] chapter_name;
    TinyDB tinydb;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onCheckMp3Playing checks it before
     * touching the play icon.
     */
    private Menu mOptionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Intent intent = getIntent();
        if(intent != null) {
            zbookid = intent.getStringExtra("zbookid");
            ztitle = intent.getStringExtra("ztitle");
            zshortname = intent.getStringExtra("zshortname");
            zvolume = intent.getStringExtra("zvolume");
            // With no count in the intent, the book shows a single chapter page.
            chapter_number = intent.getIntExtra("chapter_number", 1);
            // Must run before the adapter is attached below, since getCount and getPageTitle read
            // chapter_name.
            setup_chapter_name(chapter_number);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle(ztitle);

        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Created before the page listener and LoadADMOB, which both read stored settings from it.
        tinydb = new TinyDB(this);

        // Converts 4 dp to pixels for the current screen density; at a density of 2.0 this gives 8
        // px between pages.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        // Bound after the adapter is set so the strip can read the page titles.
        tabs.setViewPager(pager);

        changeColor(getResources().getColor(R.color.tab_indicator_color));

        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
                ALog.d("DEUBG", "____________onPageSelected  " + Integer.toString(position));

                // A page the pager has not instantiated yet has no registered fragment, and then
                // no audio is requested.
                ChapterListFragment f = (ChapterListFragment) adapter.getRegisteredFragment(position);

                if(f == null) return;

                // The auto-audio setting counts as on when it has never been stored.
                if(tinydb.getBoolean("chk_auto_audio", true) == false) {
                    return;
                }

                // play next chapter audio mp3
                f.getFromServerFromReadBookActivity("get_read_file");

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        // Registered through the tab strip that is bound to the pager above.
        tabs.setOnPageChangeListener(pageChangeListener);

        ALog.d(TAG, "____ Loading AD ____ ");
        LoadADMOB();
    }

    /**
     * Requests a banner only while the stored purchase flag is not "yes"; the listener is attached
     * either way.
     */
    public void LoadADMOB() {
        mAdView = findViewById(R.id.adView);

        // 구매하지 않았다면
        if( ! tinydb.getString("chk_buy_yn").equals("yes")) {
            AdRequest adRequest = new AdRequest.Builder().build();
            ALog.d(TAG, "____ Loading AD ____ ");
            mAdView.loadAd(adRequest);
        }


        // Each ad event is only logged.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ALog.d(TAG, "____ onAdLoaded ____ ");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ALog.d(TAG, "____ onAdFailedToLoad ____ ");
            }

            @Override
            public void onAdOpened() {
                ALog.d(TAG, "____ onAdOpened ____ ");
            }

            @Override
            public void onAdLeftApplication() {
                ALog.d(TAG, "____ onAdLeftApplication ____ ");
            }

            @Override
            public void onAdClosed() {
                ALog.d(TAG, "____ onAdClosed ____ ");
            }
        });

    }

    /**
     * Builds labels from 1 upward; for example, a count of 3 gives ["1", "2", "3"]. A count of 0
     * gives no pages, and a negative count throws NegativeArraySizeException.
     */
    public void setup_chapter_name(int chapter_number) {

        chapter_name = new String[chapter_number];
        for(int i = 0; i < chapter_number; i++) {
            chapter_name[i] = Integer.toString(i + 1);
        }

        ALog.d("__", Arrays.deepToString(chapter_name));

    }

    /**
     * Creates one fragment per chapter and keeps a position-to-fragment map, so the activity can
     * reach the fragment currently shown.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter{

        /**
         * Holds only the pages the pager currently keeps; entries are added on creation and
         * removed in destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>() ;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return chapter_name[position];
        }

        @Override
        public int getCount() {
            return chapter_name.length;
        }


        @Override
        public Fragment getItem(int position) {
                // Each fragment gets its position, the book id, its chapter label, the book title
                // and the total chapter count.
                Fragment fragment = ChapterListFragment.newInstance(position, zbookid, chapter_name[position], ztitle, chapter_number);
                registeredFragments.put(position, fragment);
                return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment restored from saved state comes back here without getItem running, so it
            // is registered again.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            ALog.d("** MyPagerAdapter ** ", "destroyItem");
            // Removed before the base class destroys the page, so lookups for this position return
            // null from now on.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged instead
            // of reusing the existing fragments.
            return POSITION_NONE;
        }


    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        ALog.d("submit : " + s);

        // Opens the search screen for this book with the submitted text.
        Intent intent = new Intent(ReadBookActivity.this, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("search_key", s);
        intent.putExtra("zbookid", zbookid);
        startActivity(intent);

        // Returning false leaves the SearchView's own submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        ALog.d("change : " + s);
        return false;
    }

    @Override
    public void onClick(View v) {}

    /**
     * The first page is shown without a page change, so onPageSelected never fires for it at
     * start. Its reading audio is requested from here instead, while that page is the one shown,
     * not when it is rebuilt beside another chapter.
     */
    @Override
    public void onFinishMp3AndLyrics(int position, String audio_url, String audio_file, boolean is_visible) {
        ChapterListFragment cf = (ChapterListFragment) adapter.getRegisteredFragment(position);

        if(cf == null) return;

        if (position == 0 && is_visible) {
            if(tinydb.getBoolean("chk_auto_audio", true) == false) {
                return;
            }

            cf.getFromServerFromReadBookActivity("get_read_file");

        }
    }

    @Override
    public void onFinishChapterReading(int position, boolean result) {

        // When a chapter ends, moves to the next page. The page change in turn triggers
        // onPageSelected, which starts that chapter's audio. For a book of 5 chapters, position 2
        // moves to 3 and position 4 wraps to 0. With a single chapter, position 0 stays at 0, so
        // no page change and no new audio request follow. A false result leaves the page where it
        // is.
        ALog.d(TAG, Integer.toString(tabs.getChildCount()));

        if(result == false) return;

        ALog.e(TAG, "CHAPTER LENGHT : " + Integer.toString(chapter_name.length));
        // after the last chapter, wrap around to the first one
        if(chapter_name.length == position + 1) {
            pager.setCurrentItem(0, true);
        } else {
            pager.setCurrentItem(position + 1, true);
        }


    }

    @Override
    public void onRequestPreviousChapter(int current_position) {

        // For example, a request at position 3 moves to page 2, while a request at position 0
        // restarts the current audio. Both branches clear the service's previous-chapter request
        // once it has been acted on.
        if(current_position - 1 >= 0) {
            ALog.e(TAG, "CHAPTER LENGHT : " + Integer.toString(chapter_name.length));
            pager.setCurrentItem(current_position - 1, true);
            musicSrv.setRequest_previous_chapter(false);

        } else {
            // already at the first chapter: restart it
            musicSrv.seek(0);
            musicSrv.setRequest_previous_chapter(false);
        }

    }

    @Override
    public void onCheckMp3Playing(boolean value) {

        // Item 0 of the inflated menu is the play button; its icon shows pause while audio plays
        // and play otherwise.
        if(mOptionsMenu != null && value) {
            mOptionsMenu.getItem(0).setIcon(R.drawable.ic_pause);
        } else if (mOptionsMenu != null) {
            mOptionsMenu.getItem(0).setIcon(R.drawable.ic_play);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept so fragment callbacks can update the play icon later.
        mOptionsMenu = menu;

        getMenuInflater().inflate(R.menu.menu_read, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                ALog.d("___ 닫힘!");
                // Both handlers only log; returning true lets the search view expand and collapse
                // normally.
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                ALog.d("___ 열림!");
                return true; // Return true to expand action view
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ALog.e("onConfigurationChanged");

        // Landscape hides the tabs and action bar and goes fullscreen, and portrait restores them.
        // Any other orientation value leaves the screen as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabs.setVisibility(View.GONE);

            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            tabs.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ALog.d("__onOptionsItemsSelected");

        switch (item.getItemId()) {

            case R.id.action_play:
                // play 선택시
                ALog.d("Play Button Cclick");
                // Nothing to play or pause until the service has connected.
                if (musicSrv == null) return true;

                // The icon is changed to match the state the service is being moved into, in the
                // same way onCheckMp3Playing sets it.
                if(musicSrv.isPlaying() == true) {
                    // pause
                    item.setIcon(R.drawable.ic_play);
                    musicSrv.pausePlayer();

                } else {
                    // play
                    item.setIcon(R.drawable.ic_pause);
                    musicSrv.go();
                }
                return true;

            case android.R.id.home:
                // The action bar's up arrow acts like the back button.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tints the tab strip's selection indicator.
     */
    private void changeColor(int newColor) {

        tabs.setIndicatorColor(newColor);

    }

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {

        // Fills musicSrv and musicBound once binding completes; before that, musicSrv stays null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each reader keeps its own reference, so closing one reader leaves another's intact.
            musicSrv = ((MusicService.MusicBinder)service).getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            musicBound = false;
        }
    };


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns null before the service connects and after clearService.
     */
    public MusicService getMusicService() {
        return musicSrv;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ALog.e(TAG, "____ ReadBookActivity Start____");

        //start and bind the service when the activity starts
        if(playIntent==null){
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
    }

    @Override
    public void onPause(){

        // The ad is paused before the base class pauses the activity, and resumed after it
        // resumes.
        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {

        ALog.e(TAG, "____ onDestroy Start____");

        // The service is released before the ad view is destroyed.
        clearService();

        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Android only destroys a started service once it is both stopped and unbound, so both calls
     * are needed here. The notification is cancelled first, while musicSrv is still set, if the
     * service has connected at all.
     */
    public void clearService() {

        if (musicSrv != null) musicSrv.cancelNotificationBar();

        // playIntent is the same intent used to start the service, so this stops that service.
        stopService(playIntent);

        unbindService(musicConnection);
        // Cleared so the field no longer points at the unbound service.
        musicSrv = null;
    }

    //intent used to start and bind the music service
    private Intent playIntent;

    //whether the music service is bound
    private boolean musicBound=false;
    //service
    public MusicService musicSrv;
}
