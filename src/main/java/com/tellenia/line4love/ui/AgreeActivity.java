/*
 * Shows the agreement screen and records the user's answer. The agree button stores "agree" as "y"
 * through TinyDB and closes the screen. The disagree button and the back key both send the task to
 * the back, finish and then kill the app's own process. Tapping the view with id top opens
 * AppLockActivity.
 */
package com.tellenia.line4love.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.adapter.TorrentFavoriteListAdapter;
import com.tellenia.line4love.model.SongListModel;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.TinyDB;

import java.util.ArrayList;

import me.dawson.applock.core.AppLockActivity;
import me.dawson.applock.core.BaseActivity;

import org.roc.bounceprogressbar.BounceProgressBar;

public class AgreeActivity extends BaseActivity {
	DeviceUuidFactory deviceUuidFactory;
	private int position;
	private PullToRefreshListView mPullRefreshListView;
	private static final String ARG_POSITION = "position";
	private Fragment mContent;
	private int currentPage = 0;
	private TorrentFavoriteListAdapter favoriteAdapter;

	private BounceProgressBar pw;
	private AQuery aq;

	private ArrayList<SongListModel> array_list_model;
	LinearLayout result_message;
	TextView result_message_box;
	BootstrapButton btn_disagree, btn_agree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_agree);
		
		// Kept as a local rather than a field; the agree listener below captures it, so it must
		// stay effectively final.
		TinyDB tinydb = new TinyDB(this);
		btn_disagree = findViewById(R.id.btn_disagree);
		btn_agree = findViewById(R.id.btn_agree);

		btn_disagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ALog.d("btn_down", "pressed button 1");
				// Moving the task back and finishing first hides the screen, then killProcess ends
				// the whole process, not only this activity.
				moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		});

		btn_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ALog.d("btn_up", "pressed button 1");
				// 동의 여부 저장
				tinydb.putString("agree", "y");
				// Only this screen closes here and the process keeps running, unlike the disagree
				// path.
				finish();
			}

		});
		
		findViewById(R.id.top).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent lock_function = new Intent(AgreeActivity.this, AppLockActivity.class);
				startActivity(lock_function);				
			}
		});	
	}

	public void onPause() {
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Replaces the default back behaviour, so leaving with back is handled exactly like pressing
	 * disagree.
	 */
	public void onBackPressed() {
		moveTaskToBack(true);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
