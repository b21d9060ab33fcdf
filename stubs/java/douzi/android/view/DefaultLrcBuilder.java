// Stand-in for the LrcView library's DefaultLrcBuilder (douzi.android.view): parses LRC text into rows.
package douzi.android.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultLrcBuilder {

    /** mm:ss with an optional fraction of any number of digits (".5" tenths, ".52" hundredths, ".520" thousandths). */
    private static final Pattern TIME = Pattern.compile("(\\d{1,6}):(\\d{1,2})(?:[.:](\\d+))?");

    /**
     * Reads lines (separated by \r\n or \n) such as "[00:05.20]text" or "[00:01.00][00:05.20]text",
     * one row per time tag, sorted by time. Lines without a leading tag, or with a tag that is not a
     * time ("[ti:Title]", "[]"), are skipped. Null or empty input gives an empty list.
     */
    public List<LrcRow> getLrcRows(String rawLrc) {
        List<LrcRow> rows = new ArrayList<LrcRow>();
        if (rawLrc == null || rawLrc.length() == 0) {
            return rows;
        }
        for (String line : rawLrc.split("\r?\n")) {
            parseLine(line, rows);
        }
        Collections.sort(rows);
        return rows;
    }

    private void parseLine(String line, List<LrcRow> rows) {
        List<String> tags = new ArrayList<String>();
        List<Long> times = new ArrayList<Long>();
        int pos = 0;
        while (pos < line.length() && line.charAt(pos) == '[') {
            int close = line.indexOf(']', pos);
            if (close < 0) {
                return;
            }
            String tag = line.substring(pos + 1, close).trim();
            Matcher m = TIME.matcher(tag);
            if (!m.matches()) {
                return;
            }
            tags.add(tag);
            times.add(toMillis(m));
            pos = close + 1;
        }
        String content = line.substring(pos);
        for (int i = 0; i < tags.size(); i++) {
            rows.add(new LrcRow(tags.get(i), times.get(i), content));
        }
    }

    private static long toMillis(Matcher m) {
        long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
        String fraction = m.group(3);
        if (fraction != null) {
            String three = (fraction + "00").substring(0, 3);
            ms += Long.parseLong(three);
        }
        return ms;
    }
}
