/*
 * Builds a placeholder card entirely in code: a full-size FrameLayout with a centered TextView
 * that shows the card's one-based position, given through newInstance.
 */
package com.tellenia.line4love.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tellenia.line4love.R;

public class NormalCardFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    private int position;


    public static NormalCardFragment newInstance(int position) {
        NormalCardFragment f = new NormalCardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate reads the position from the arguments, so the fragment must be created with
        // newInstance.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        final FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(lp);

        // Converts 8dp to pixels for the display; at a density of 2.0, this gives 16 pixels.
        final int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        final TextView v = new TextView(getActivity());
        // The same 8dp margin on every side insets the card from the edges of the frame.
        lp.setMargins(margin, margin, margin, margin);
        v.setLayoutParams(lp);

        v.setGravity(Gravity.CENTER);
        v.setBackgroundResource(R.drawable.background_card);
        // Position 0 is shown as "CARD 1".
        v.setText("CARD " + (position + 1));

        fl.addView(v);
        return fl;

    }
}
