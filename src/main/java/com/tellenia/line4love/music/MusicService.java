package com.tellenia.line4love.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.tellenia.line4love.R;
import com.tellenia.util.ALog;

import java.io.File;

/**
 * Plays one audio file at a time (a chapter's reading or a song) with a single MediaPlayer. It is
 * started and bound by ReadBookActivity and MusicActivity, and shows a playback notification whose
 * "previous" action asks the reader to go back one chapter.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String TAG = "MusicService";

    /** Intent action sent by the notification's previous button. */
    public static final String ACTION_PREVIOUS = "com.tellenia.line4love.music.ACTION_PREVIOUS";
    public static final String CHANNEL_ID = "line4love_playback";
    public static final int NOTIFY_ID = 1;

    private final IBinder musicBind = new MusicBinder();
    private MediaPlayer player;

    // true between onPrepared and the next reset/release: position, duration and seek are valid
    private boolean prepared = false;
    // the song ran to its end; cleared by playSong and go
    private boolean finishMusic = false;
    // set by the notification's previous action, read by ChapterListFragment
    private boolean request_previous_chapter = false;
    private boolean notificationShown = false;

    /** Playback was stopped for good (the service is going away): the lyric timer stops. */
    public boolean service_finish_flag = false;

    private String title = "";
    private String chapter = "";

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback",
                    NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PREVIOUS.equals(intent.getAction())) {
            ALog.d(TAG, "previous chapter requested");
            request_previous_chapter = true;
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the file from the start. The notification names the title and the chapter.
     */
    public void playSong(File file, String title, String bookid, String chapter, int chapter_number) {
        this.title = title == null ? "" : title;
        this.chapter = chapter == null ? "" : chapter;
        finishMusic = false;
        service_finish_flag = false;
        prepared = false;

        if (player == null) return;
        player.reset();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
        } catch (Exception e) {
            ALog.e(TAG, "Error setting data source " + file + " : " + e);
            player.reset();
            return;
        }
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ALog.d(TAG, "onPrepared, duration " + mp.getDuration());
        prepared = true;
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        ALog.d(TAG, "onCompletion");
        finishMusic = true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ALog.e(TAG, "MediaPlayer error " + what + "/" + extra);
        // handled here, so onCompletion is not called and the chapter is not skipped
        prepared = false;
        mp.reset();
        return true;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getPosition() {
        // called from the lyric Timer thread, so the player may be released meanwhile
        MediaPlayer p = player;
        try {
            return prepared && p != null ? p.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seek(int ms) {
        if (prepared) player.seekTo(ms);
    }

    public void pausePlayer() {
        if (prepared && player.isPlaying()) player.pause();
    }

    public void go() {
        if (!prepared) return;
        // start after the end plays the file again
        finishMusic = false;
        player.start();
    }

    public boolean isFinishMusic() {
        return finishMusic;
    }

    public void setChapter(String chapter) {
        if (chapter == null || chapter.equals(this.chapter)) return;
        this.chapter = chapter;
        if (notificationShown) showNotification();
    }

    public boolean isRequest_previous_chapter() {
        return request_previous_chapter;
    }

    public void setRequest_previous_chapter(boolean request_previous_chapter) {
        this.request_previous_chapter = request_previous_chapter;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showNotification() {
        Intent previous = new Intent(this, MusicService.class).setAction(ACTION_PREVIOUS);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent previousIntent = PendingIntent.getService(this, 0, previous, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(title)
                .setContentText((title + " " + chapter).trim())
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, "previous", previousIntent);

        getNotificationManager().notify(NOTIFY_ID, builder.build());
        notificationShown = true;
    }

    public void cancelNotificationBar() {
        getNotificationManager().cancel(NOTIFY_ID);
        notificationShown = false;
    }

    @Override
    public void onDestroy() {
        ALog.d(TAG, "onDestroy");
        service_finish_flag = true;
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        cancelNotificationBar();
        super.onDestroy();
    }
}
