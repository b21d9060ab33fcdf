// Stand-in for the LrcView library's ILrcView (douzi.android.view): a view that follows timed lyric rows.
package douzi.android.view;

import java.util.List;

public interface ILrcView {

    /** Sets the rows to follow, in time order. */
    void setLrc(List<LrcRow> lrcRows);

    /** Moves to the row being sung at this time (ms). */
    void seekLrcToTime(long time);

    interface LrcViewListener {
        /** The user moved to the row at newPosition. */
        void onLrcSeeked(int newPosition, LrcRow row);
    }
}
