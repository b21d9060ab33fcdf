// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): a view that loads no ad and
// tells its listener the load failed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /** The error code reported for every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;
    private boolean loadFailed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Loads nothing: the listener hears onAdFailedToLoad, now or, if set later, when it is set. */
    public void loadAd(AdRequest request) {
        loadFailed = true;
        reportFailure();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
        reportFailure();
    }

    private void reportFailure() {
        if (loadFailed && adListener != null) {
            loadFailed = false;
            adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
