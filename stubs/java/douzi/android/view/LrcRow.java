// Stand-in for the LrcView library's LrcRow (douzi.android.view): one timed lyric row.
package douzi.android.view;

public class LrcRow implements Comparable<LrcRow> {

    /** The time tag as written, e.g. "00:05.20". */
    public String strTime;
    /** Start of the row in milliseconds. */
    public long time;
    public String content;

    public LrcRow(String strTime, long time, String content) {
        this.strTime = strTime;
        this.time = time;
        this.content = content;
    }

    @Override
    public int compareTo(LrcRow other) {
        return Long.compare(time, other.time);
    }

    @Override
    public String toString() {
        return "[" + strTime + "]" + content;
    }
}
