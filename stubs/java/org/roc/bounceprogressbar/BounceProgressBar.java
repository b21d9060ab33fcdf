// Stand-in for the BounceProgressBar library: an indeterminate progress view for layouts.
package org.roc.bounceprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BounceProgressBar extends ProgressBar {

    public BounceProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public BounceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public BounceProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIndeterminate(true);
    }
}
