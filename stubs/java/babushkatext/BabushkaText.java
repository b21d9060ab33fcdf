// Stand-in for the BabushkaText library: a TextView that joins styled pieces into one text.
package babushkatext;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BabushkaText extends TextView {

    private final List<Piece> pieces = new ArrayList<Piece>();

    public BabushkaText(Context context) {
        super(context);
    }

    public BabushkaText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BabushkaText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Removes all pieces; the shown text stays until display() is called. */
    public void reset() {
        pieces.clear();
    }

    public void addPiece(Piece piece) {
        pieces.add(piece);
    }

    /** Shows the pieces, in the order added, as one styled text. */
    public void display() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Piece piece : pieces) {
            int start = builder.length();
            builder.append(piece.text);
            int end = builder.length();
            int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            if (piece.hasBackgroundColor) {
                builder.setSpan(new BackgroundColorSpan(piece.backgroundColor), start, end, flags);
            }
            if (piece.hasTextColor) {
                builder.setSpan(new ForegroundColorSpan(piece.textColor), start, end, flags);
            }
            builder.setSpan(new RelativeSizeSpan(piece.textSizeRelative), start, end, flags);
            builder.setSpan(new StyleSpan(piece.style), start, end, flags);
        }
        setText(builder);
    }

    public static class Piece {
        private final String text;
        private final boolean hasBackgroundColor;
        private final int backgroundColor;
        private final boolean hasTextColor;
        private final int textColor;
        private final float textSizeRelative;
        private final int style;

        private Piece(Builder b) {
            text = b.text;
            hasBackgroundColor = b.hasBackgroundColor;
            backgroundColor = b.backgroundColor;
            hasTextColor = b.hasTextColor;
            textColor = b.textColor;
            textSizeRelative = b.textSizeRelative;
            style = b.style;
        }

        public static class Builder {
            private final String text;
            private boolean hasBackgroundColor;
            private int backgroundColor;
            private boolean hasTextColor;
            private int textColor;
            private float textSizeRelative = 1f;
            private int style = android.graphics.Typeface.NORMAL;

            /** A null text counts as empty. */
            public Builder(String text) {
                this.text = text == null ? "" : text;
            }

            public Builder backgroundColor(int color) {
                backgroundColor = color;
                hasBackgroundColor = true;
                return this;
            }

            public Builder textColor(int color) {
                textColor = color;
                hasTextColor = true;
                return this;
            }

            public Builder textSizeRelative(float size) {
                textSizeRelative = size;
                return this;
            }

            /** A android.graphics.Typeface style, e.g. Typeface.BOLD. */
            public Builder style(int style) {
                this.style = style;
                return this;
            }

            public Piece build() {
                return new Piece(this);
            }
        }
    }
}
