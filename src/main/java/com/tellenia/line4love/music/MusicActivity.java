package com.tellenia.line4love.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.tellenia.line4love.R;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.ui.ChapterListFragment;
import com.tellenia.util.ALog;

import java.io.File;

import me.dawson.applock.core.BaseActivity;

/**
 * Song player. Shows the song chosen in SongListAdapter and plays its audio through MusicService,
 * downloading it into the download folder first when it is not there yet.
 */
public class MusicActivity extends BaseActivity {

    public static final String TAG = "MusicActivity";

    private String seq = "";
    private String title = "";

    private Intent playIntent;
    private boolean bindRequested = false;
    private MusicService musicSrv;
    // the audio file once it is on disk
    private File readyFile;
    private boolean started = false;

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicSrv = ((MusicService.MusicBinder) service).getService();
            playWhenReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicSrv = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        Intent intent = getIntent();
        seq = intent.getStringExtra("seq");
        String audio_file = intent.getStringExtra("audio_file");
        String audio_url = intent.getStringExtra("audio_url");
        // the key is spelled "titlle" by SongListAdapter
        title = intent.getStringExtra("titlle");

        ((TextView) findViewById(R.id.textTitle)).setText(title);
        ((TextView) findViewById(R.id.textArtist)).setText(intent.getStringExtra("artist"));

        // start and bind the service like ReadBookActivity
        playIntent = new Intent(this, MusicService.class);
        bindRequested = bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        startService(playIntent);

        prepareFile(audio_url, audio_file);
    }

    /** Uses the downloaded file, or downloads it first (as ChapterListFragment.beginLrcPlay). */
    private void prepareFile(String audio_url, String audio_file) {
        File folder = new File(Environment.getExternalStorageDirectory(), Constant.default_download_local_folder);
        File filename = new File(Environment.getExternalStorageDirectory(),
                Constant.default_download_local_folder + audio_file);
        // the file must stay inside the download folder: "../x" is rejected
        if (!ChapterListFragment.isInsideFolder(folder, filename)) {
            ALog.d(TAG, "Invalid audio file name : " + audio_file);
            return;
        }
        if (filename.exists()) {
            readyFile = filename;
            playWhenReady();
        } else {
            // AQuery writes a temp file next to the target, so the folder must exist
            filename.getParentFile().mkdirs();
            new AQuery(this).download(audio_url, filename, new AjaxCallback<File>() {
                @Override
                public void callback(String url, File file, AjaxStatus status) {
                    if (file != null) {
                        readyFile = file;
                        playWhenReady();
                    } else {
                        ALog.d(TAG, "Download failed " + status.getCode() + " " + status.getMessage());
                    }
                }
            });
        }
    }

    /** Plays once both the service is bound and the file is on disk, whichever comes last. */
    private void playWhenReady() {
        if (started || musicSrv == null || readyFile == null || isFinishing()) return;
        started = true;
        musicSrv.playSong(readyFile, title, seq, "", 0);
    }

    @Override
    protected void onDestroy() {
        if (musicSrv != null) {
            musicSrv.cancelNotificationBar();
        }
        stopService(playIntent);
        if (bindRequested) {
            unbindService(musicConnection);
            bindRequested = false;
        }
        musicSrv = null;
        super.onDestroy();
    }
}
