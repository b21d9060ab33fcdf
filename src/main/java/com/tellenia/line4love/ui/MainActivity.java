/*
 * Builds a four-page ViewPager whose titles and fragments come from MainPagerAdapter and ties the
 * tab strip to it. It then checks the stored agreement flag, and while that flag is not "y" it
 * starts AgreeActivity above the tabs on each create.
 */
package com.tellenia.line4love.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.tellenia.line4love.R;
import com.tellenia.util.TinyDB;

import me.dawson.applock.core.BaseActivity;

/**
 * Launcher. Shows the book grid, the song list, the top list and the favourites as tabs, and opens
 * AgreeActivity first while the user has not agreed.
 */
public class MainActivity extends BaseActivity {

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        // The adapter goes in before setViewPager because the strip builds its tabs from the
        // pager's adapter.
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(pager);
        tabs.setIndicatorColor(getResources().getColor(R.color.tab_indicator_color));

        // AgreeActivity stores "agree" = "y" once the user agrees.
        if (!new TinyDB(this).getString("agree").equals("y")) {
            startActivity(new Intent(this, AgreeActivity.class));
        }
    }

    public class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order here must match the cases in getItem: position 1 is both tab_song and
         * SongListFragment. getCount reads this length, so a new tab needs an entry here and a
         * case below.
         */
        private final int[] titles = {R.string.tab_book, R.string.tab_song, R.string.tab_top, R.string.tab_favorite};

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it holds no fragment for the position
            // yet; any position past 2 falls through to the favourites tab.
            switch (position) {
                case 0:
                    return NewCardFragment.newInstance(position, "1");
                case 1:
                    return SongListFragment.newInstance(position, "", "");
                case 2:
                    return TopListFragment.newInstance(position);
                default:
                    return FavoriteListFragment.newInstance(position, "", "");
            }
        }
    }
}
