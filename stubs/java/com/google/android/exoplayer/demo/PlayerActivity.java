// Stand-in for the ExoPlayer demo's PlayerActivity: plays the Intent's data Uri in a plain VideoView.
package com.google.android.exoplayer.demo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayerActivity extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contentId = getIntent().getStringExtra("content_id");
        if (contentId != null) {
            setTitle(contentId);
        }

        FrameLayout root = new FrameLayout(this);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);

        // The demo also reads the content_type extra and plays through ExoPlayer. This stub
        // ignores that extra and plays the Uri in a VideoView.
        Uri uri = getIntent().getData();
        if (uri != null) {
            videoView.setVideoURI(uri);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
