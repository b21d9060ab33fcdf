/*
 * Lists one chapter's verses and plays its audio, highlighting the verse that matches the playback
 * position. onCreateView calls getFromServer("read"), which fills array_list_model and turns each
 * listed item's sttm and zversedetail into a lyric row, then hands the audio fields to the host
 * through OnPlayReadyListener. getFromServerFromReadBookActivity fetches the same data and calls
 * beginLrcPlay, which reuses or downloads the file and starts the host's MusicService. A polling
 * timer waits until the service plays, then LrcTask runs each second to map the service position
 * to a row, highlight it and scroll to it. stopLrcPlay cancels both timers; the host must be a
 * ReadBookActivity that implements OnPlayReadyListener.
 */
package com.tellenia.line4love.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.adapter.ChapterListAdapter;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.ChapterListModel;
import com.tellenia.line4love.music.MusicService;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.Util;

import douzi.android.view.DefaultLrcBuilder;
import douzi.android.view.ILrcView;
import douzi.android.view.LrcRow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.roc.bounceprogressbar.BounceProgressBar;

public class ChapterListFragment extends ListFragment implements ILrcView {

	/**
	 * 본문 목록을 Fragment로 만들었습니다.
	 */
	DeviceUuidFactory deviceUuidFactory;
	/**
	 * Set in onAttach; every callback passes back the position read from the arguments in
	 * onCreate.
	 */
	OnPlayReadyListener mCallback;
	int position;
	private PullToRefreshListView mPullRefreshListView;
	private static final String ARG_POSITION = "position";
	private Fragment mContent;
	private int currentPage = 0;
	private ChapterListAdapter mAdapter;

	private BounceProgressBar pw;
	private AQuery aq;

	private ArrayList<ChapterListModel> array_list_model;
	LinearLayout result_message;
	TextView result_message_box;
	String audio_url = "";
	String audio_file = "";
	/**
	 * Mirrors setUserVisibleHint and is passed to the host with the audio fields, so the host can
	 * tell whether this page is on screen.
	 */
	boolean is_visible = false;
	/**
	 * Non-null only while an LrcTask is scheduled; stopLrcPlay sets it back to null so a later
	 * playback start can schedule a new task.
	 */
	private Timer mTimer;
	private TimerTask mTask;
	private List<LrcRow> mLrcRows;
	/**
	 * Period of LrcTask in milliseconds, so the highlight and scroll are updated once a second.
	 */
	private int mPlayTimerDuration = 1000;
	// constant
	public static final int DISPLAY_MODE_NORMAL = 0;
	public static final int DISPLAY_MODE_TOUCHING = 1;
	/**
	 * Switched to DISPLAY_MODE_TOUCHING on every onScroll and back to DISPLAY_MODE_NORMAL on each
	 * scroll state change.
	 */
	private int mDisplayMode = DISPLAY_MODE_NORMAL;
	public static final String TAG = "ChapterListFragment";
	Button btnRefresh;

	private LrcViewListener mLrcViewListener;
	public MusicService musicSrv;

	Context mContext;

	/**
	 * Index shared by mLrcRows and array_list_model; seekLrc sets it and LrcTask highlights and
	 * scrolls to that list row.
	 */
	private int mHighlightRow = 0;
	// The latest check for the start of playback, cancelled by stopLrcPlay.
	private Timer mCheckTimer;

	@Override
	public void setLrc(List<LrcRow> lrcRows) {
		mLrcRows = lrcRows;
	}

	/**
	 * Picks the row whose time is at or after its own start and before the next row's start; the
	 * last row matches only when time is strictly greater. With rows at 0, 5000 and 9000 ms, 6200
	 * selects row 1 and 9500 selects row 2, while exactly 9000 matches nothing and the highlight
	 * stays where it was.
	 */
	@Override
	public void seekLrcToTime(long time) {
		if (null == mLrcRows || mLrcRows.size() == 0) {
			return;
		}
		// The finish path stops the timers and tells the host the chapter is done, but the search
		// below still runs for this tick.
		if (musicSrv.isFinishMusic()) {
			ALog.d(TAG, "____  드뎌 끝났습니다 !");
			this.stopLrcPlay();
			this.readingFinishCallBack();
		}
		ALog.d(TAG, "seekLrcToTime:" + time);
		for (int i = 0; i < mLrcRows.size(); i++) {
			LrcRow current = mLrcRows.get(i);
			LrcRow next = null;
			if (i + 1 == mLrcRows.size()) {
				next = null;
			} else {
				next = mLrcRows.get(i + 1);
			}
			if ((time >= current.time && next != null && time < next.time) || (time > current.time && next == null)) {

				seekLrc(i, false);
				return;
			}
		}
	}

	/**
	 * Positions outside the row list are ignored. Timer-driven calls only record the highlight
	 * row, and only user seeks move playback, through onLrcSeeked.
	 */
	public void seekLrc(int position, boolean fromUser) {
		if (fromUser) {
			ALog.e(TAG, "seekLrc:" + position);
		}
		if (mLrcRows == null || position < 0 || position >= mLrcRows.size()) {
			return;
		}
		LrcRow bean = mLrcRows.get(position);
		mHighlightRow = position;
		ALog.d(TAG, "position :" + position);
		if (fromUser) {
			onLrcSeeked(position, bean);
		}
	}

	public void onLrcSeeked(int newPosition, LrcRow row) {
		if (musicSrv != null) {
			ALog.d(TAG, "onLrcSeeked:" + row.time);
			// The row's start time, in milliseconds, is narrowed to int for the service's seek.
			musicSrv.seek((int) row.time);
		}
	}

	public void setListener(ILrcView.LrcViewListener l) {
		mLrcViewListener = l;
	}

	/**
	 * The argument keys are read back later: zbookid and chapter in both requests and in LrcTask,
	 * ztitle and chapter_number when playback starts, position in onCreate.
	 */
	public static ChapterListFragment newInstance(int position, String book_id, String chapter, String title, int chapter_number) {
		ChapterListFragment f = new ChapterListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putString("zbookid", book_id);
		b.putString("chapter", chapter);
		b.putString("ztitle", title);
		b.putInt("chapter_number", chapter_number);
		f.setArguments(b);

		return f;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			is_visible = true;
		} else {
			is_visible = false;
			// Leaving the page cancels the highlight and polling timers; the music service itself
			// is not told to stop here.
			this.stopLrcPlay();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cancels both timers before teardown so neither keeps firing after the fragment is gone.
		stopLrcPlay();
		super.onDestroy();

	}

	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		ALog.d("ONACTIVITY_____________", getArguments().getString("chapter"));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set before the DeviceUuidFactory below, which is built from it.
		mContext = getActivity();

		deviceUuidFactory = new DeviceUuidFactory(mContext);
		mDisplayMode = DISPLAY_MODE_NORMAL;

		View view = inflater.inflate(R.layout.list_default_layout, container, false);
		pw = view.findViewById(R.id.progressbar);
		result_message = view.findViewById(R.id.result_message);
		result_message_box = view.findViewById(R.id.result_message_box);
		mPullRefreshListView = view.findViewById(R.id.pull_refresh_list);
		// Pull-to-refresh is off, so the list only scrolls, and the scroll listener below tracks
		// that.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				// IDLE : 0 , SCROLL_STATE_TOUCH_SCROLL : 1 , SCROLL : 2
				ALog.d("onScrollStateChanged : " + scrollState);

				mDisplayMode = DISPLAY_MODE_NORMAL;
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				ALog.d("onScroll");
				mDisplayMode = DISPLAY_MODE_TOUCHING;
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		aq = new AQuery(getActivity(), view);
		array_list_model = new ArrayList<ChapterListModel>();

		// The adapter holds the same list object, so rows added in the fetch callback appear after
		// notifyDataSetChanged.
		mAdapter = new ChapterListAdapter(getActivity(), array_list_model, this, getArguments().getString("chapter"));

		actualListView.setAdapter(mAdapter);

		// The first fetch starts at once, with currentPage still 0.
		getFromServer("read");

		return view;
	}

	public void getFromServer(final String qtype) {
		// Parameter
		String bookid = getArguments().getString("zbookid");
		String chapter = getArguments().getString("chapter");

		pw.setVisibility(View.VISIBLE);

		// With qtype "read" this becomes the server address, then "/", the module name, "/read".
		final String _custom_url = Constant.getServer() + "/" + Constant.Module + "/" + qtype;

		
		ALog.i(_custom_url);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
		params.put("lang", Util.getLanguage());
		params.put("booknum", bookid);
		params.put("pageno", currentPage);
		params.put("chapter", chapter);
		
		//json
		aq.ajax(_custom_url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			String ret = "";

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						// header 항목이 모두 있는지 확인
						JSONObject header = json.getJSONObject("header");
						header.getInt("total_count");
						header.getInt("return_count");
						header.getInt("page_size");
						header.getInt("pageNo");

						// main form; a reply without them ends in the JSONException handler
						JSONObject body = json.getJSONObject("body");

						JSONArray items = body.getJSONArray("items");


						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);

							// 음성과 글 정리
							audio_file = item.optString("audio_file");
							audio_url = item.optString("audio_url");

							ChapterListModel _rmodel = new ChapterListModel();
							addModelObject(item, _rmodel);
							// Each listed verse becomes one lyric line, so lyric row i is list row i:
							// sttm "X" with text "Y" gives "[X]Y\r\n".
							if (array_list_model.contains(_rmodel)) {
								ret += "[" + item.optString("sttm") + "]" + item.optString("zversedetail") + "\r\n";
							}
						}
						//Lrc 따로 저장....
						DefaultLrcBuilder _builder = new DefaultLrcBuilder();
						// Rows are built from the text of only the items that were added to the
						// list, so their order follows the list.
						List<LrcRow> _lcrRows = _builder.getLrcRows(ret);
						setLrc(_lcrRows);
						
						
						// Call back
						mCallback.onFinishMp3AndLyrics(position, audio_url, audio_file, is_visible);

					} catch (JSONException e) {
						ALog.i("Favorite jsonExeption !!");
						e.printStackTrace();
					}
				} else {
					ALog.i("Favorite json Error !!");
				}

				// Runs after every outcome, null reply or parse error included, so the progress
				// view is always hidden.
				pw.setVisibility(View.GONE);

				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();

			}
		});		
	}

	//ReadBookActiviyt 에서 실행
	public void getFromServerFromReadBookActivity(final String qtype) {
		// Parameter
		String bookid = getArguments().getString("zbookid");
		String chapter = getArguments().getString("chapter");
		
		final String _custom_url = Constant.getServer() + "/" + Constant.Module + "/" + qtype;

		ALog.d(TAG, _custom_url);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
		params.put("lang", Util.getLanguage());
		params.put("booknum", bookid);
		params.put("pageno", currentPage);
		params.put("chapter", chapter);
		
		//json
		aq.ajax(_custom_url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			String ret = "";

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						// A reply with no header throws here, which skips playback.
						json.getJSONObject("header");

						JSONArray items = json.getJSONObject("body").getJSONArray("items");

						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);

							audio_file = item.optString("audio_file");
							audio_url = item.optString("audio_url");
						}
						
						// With no items the fields keep whatever an earlier fetch stored, or the
						// empty defaults.
						beginLrcPlay(audio_url,audio_file);

					} catch (JSONException e) {
						ALog.i("Favorite jsonExeption !!");
						e.printStackTrace();
					}
				} else {
					ALog.i("Favorite json Error !!");
				}
			}
		});
	
		
		
	}

	// 음악시작
	public void beginLrcPlay(String audio_url, String audio_file) {
		// The file path is the external storage root joined with the download folder constant and
		// the audio_file value.
		File sdcard = Environment.getExternalStorageDirectory();
		File filename = new File(sdcard, Constant.default_download_local_folder + audio_file);
		// A name that resolves outside the download folder, such as "../a.mp3", is refused before
		// anything is read or downloaded.
		if (!isInsideFolder(new File(sdcard, Constant.default_download_local_folder), filename)) {
			ALog.d(TAG, "Invalid audio file name : " + audio_file);
			return;
		}
		if (filename.exists()) {
			this.startMusicPlayByService(filename);
		} else {
			// Creates the download folder if needed so the download has a place to write.
			filename.getParentFile().mkdirs();
			aq.download(audio_url, filename, new AjaxCallback<File>() {
				@Override
				public void callback(String url, File file, AjaxStatus status) {
					// A failed download hands back null and is only logged; no playback starts.
					if (file != null) {

						startMusicPlayByService(file);

					} else {
						ALog.d("Failed", status.toString());
					}
				}
			});
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
	 * so that for base /sd/music a file /sd/music2/a fails, since it starts with "/sd/music" but
	 * not "/sd/music/". An IOException counts as outside.
	 */
	public static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public void startMusicPlayByService(File file) {
		// The cast requires the host to be ReadBookActivity; the service reference is kept for
		// LrcTask and the seek methods.
		musicSrv = ((ReadBookActivity) getActivity()).getMusicService();
		
		//chapter number 변환
		int chapter_number= getArguments().getInt("chapter_number",1);
		
		musicSrv.playSong(file, getArguments().getString("ztitle"), getArguments().getString("zbookid"), getArguments().getString("chapter"),chapter_number);

		// 재생 준비가 될 때까지 확인한 뒤 가사 타이머 시작
		Timer musicPlayingCheckTimer = new Timer();
		// Only the newest check timer is kept, and it is the one stopLrcPlay cancels.
		mCheckTimer = musicPlayingCheckTimer;
		// Polls every 50 ms, starting after 1 ms, until the service reports it is playing or
		// stopLrcPlay cancels it (the page is left or the fragment destroyed). The
		// Handler is created on the thread that calls this method, so the check runs there rather
		// than on the Timer thread.
		musicPlayingCheckTimer.scheduleAtFixedRate(new TimerTask() {

			int execute_count = 0;
			private Handler updateUI = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					execute_count++;
					try {

						if (musicSrv.isPlaying() == true) {
							ALog.d(TAG, "** 음악을 재생해도 좋다는 신호를 받았습니다.");

							// The null check keeps a second LrcTask from starting while one is
							// already scheduled.
							if (mTimer == null) {
								mTimer = new Timer();
								mTask = new LrcTask();
								mTimer.scheduleAtFixedRate(mTask, 0, mPlayTimerDuration);
							}

							// Polling stops once playback is confirmed, so the check runs only
							// until the first successful tick.
							musicPlayingCheckTimer.cancel();
						} else {
							ALog.d(TAG, "** 음악 Ready가 되지 않았습니다.");
						}

					} catch (Exception e) {
						// Any failure, for example a missing service, also ends the polling.
						musicPlayingCheckTimer.cancel();
					}

				}
			};

			@Override
			public void run() {
				try {
					// The Timer thread only posts a message; the playback check itself runs in the
					// Handler's dispatchMessage.
					updateUI.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}, 1, 50);
	}

	public void startMusicPlay(File file){
		
	}
	

	
	public void addModelObject(JSONObject item, ChapterListModel _rmodel) {
		try {
			_rmodel.setZ_pk(item.getString("z_pk"));
			_rmodel.setZversedetail(item.getString("zversedetail"));
			_rmodel.setVerse(item.getString("verse"));
			_rmodel.setBooknum(item.getString("booknum"));
			_rmodel.setChapter(item.getString("chapter"));
			_rmodel.setZchapter(item.getString("zchapter"));
			_rmodel.setZversedetail_en(item.getString("zversedetail_en"));
			_rmodel.setAudio_file(item.getString("audio_file"));
			_rmodel.setSttm(item.getString("sttm"));
			_rmodel.setAudio_url(item.getString("audio_url"));

			// An item is added only if all ten keys are present. The caller adds its lyric line
			// only then, so the list and the lyric rows stay the same length.
			array_list_model.add(_rmodel);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		if (savedInstanceState != null) {
			// Restores the saved fragment reference through the activity's fragment manager before
			// the base onCreate runs.
			mContent = getActivity().getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
	}

	/**
	 * Stopping the timers leaves the music itself playing.
	 */
	public void stopLrcPlay() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mCheckTimer != null) {
			// mCheckTimer is not cleared, and cancelling a Timer that is already cancelled has no
			// further effect.
			mCheckTimer.cancel();
		}
	}
	
	/**
	 * onFinishMp3AndLyrics follows a successful list load, onCheckMp3Playing is sent on every
	 * LrcTask tick, onFinishChapterReading when playback ends, and onRequestPreviousChapter when
	 * the service asks for it.
	 */
	public interface OnPlayReadyListener {
		public void onFinishMp3AndLyrics(int position, String audio_url, String audio_file, boolean is_visible);	 
		public void onCheckMp3Playing(boolean isPlaying);
		public void onFinishChapterReading(int position, boolean result);
		public void onRequestPreviousChapter(int position);
	}
	
	public void readingFinishCallBack() {
		mCallback.onFinishChapterReading(position, true);
	}
	
	public void onRequestPreviousChapter() {
		mCallback.onRequestPreviousChapter(position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time, with a message naming the host, if the activity does not
			// implement the listener.
			mCallback = (OnPlayReadyListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPlayReadyListener");
		}
	}

	
	/**
	 * Runs on the Timer thread, reads the service position there, then does all view and list work
	 * on the UI thread.
	 */
	class LrcTask extends TimerTask {

		long beginTime = -1;

		@Override
		public void run() {

			if (-1 == beginTime) {
				beginTime = System.currentTimeMillis();
			}

			if (musicSrv == null) {
				return;
			}
			final long timePassed = musicSrv.getPosition();

			// After the fragment is detached there is no activity, so the tick is skipped.
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// A position past the duration counts as the end; the rest of the tick
						// still runs.
						if (timePassed > musicSrv.getDuration()) {
							ALog.d(TAG, "____  지나간 시간이 크기 때문에 넘깁니다 !");
							stopLrcPlay();
							readingFinishCallBack();
						}

						if (musicSrv.service_finish_flag == true) {
							stopLrcPlay();
						}
						
						//현재 chapter 저장 
						musicSrv.setChapter(getArguments().getString("chapter"));
						
						//이전 챕터 불러오기 처리
						if (musicSrv.isRequest_previous_chapter()){
							ALog.d(TAG, "____  전 챕터를 실행하세요!");
						
							onRequestPreviousChapter();
						}
						
						
						mCallback.onCheckMp3Playing(musicSrv.isPlaying());

						// 위치 결정 및 seek 만들기
						seekLrcToTime(timePassed);
						ALog.d(TAG, " position : " + mHighlightRow + "/" + array_list_model.size());
						ALog.d(TAG, " duration : " + timePassed + "/" + musicSrv.getDuration());
						ALog.d(TAG, " mDisplayMode : " + mDisplayMode);

						if (array_list_model.size() > 0) {
							// boolean 정리하기
							for (int i = 0; i< array_list_model.size(); i++){
								// All flags are cleared first so only one row is highlighted at a
								// time.
								array_list_model.get(i).setHighlight(false);
							}
							// mHighlightRow must be below the list size, or this get throws and
							// the exception is caught and printed below, which skips the scroll
							// and refresh.
							array_list_model.get(mHighlightRow).setHighlight(true);
						}

						// 현재 보는 곳 #
						if (musicSrv.isPlaying() == true) {
							ListView listView = mPullRefreshListView.getRefreshableView();

							listView.smoothScrollToPositionFromTop(mHighlightRow, 1, 1000);
						}

						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.onRefreshComplete();

					} catch (Exception e) {
						e.printStackTrace();
					}

				};
			});
		}
	};

}
