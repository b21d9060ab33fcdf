/*
 * Feeds a staggered grid of text cells. Each cell gets a height ratio drawn at random between 1.0
 * and 1.5 of its width, a background that cycles through five colors by position, and a button
 * that toasts its position. Ratios are cached per position in a static SparseArray, so a cell
 * keeps its height across rebinds and across every instance of this adapter.
 */
package com.tellenia.line4love.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.etsy.android.grid.util.DynamicHeightTextView;
import com.tellenia.line4love.R;

import java.util.ArrayList;
import java.util.Random;

public class SampleAdapter extends ArrayAdapter<String> {

    private static final String TAG = "SampleAdapter";
    /**
     * Static, so the ratios outlive the adapter and stay keyed by position even if the items
     * change.
     */
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
    private final LayoutInflater mLayoutInflater;
    private final Random mRandom;
    /**
     * Holds color resource ids, not color values, since they are passed to setBackgroundResource.
     */
    private final ArrayList<Integer> mBackgroundColors;

    public SampleAdapter(final Context context, final int textViewResourceId) {
        super(context, textViewResourceId);
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();
        mBackgroundColors = new ArrayList<>();
        mBackgroundColors.add(R.color.orange);
        mBackgroundColors.add(R.color.green);
        mBackgroundColors.add(R.color.blue);
        mBackgroundColors.add(R.color.yellow);
        mBackgroundColors.add(R.color.grey);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View currentConvertView;
        ViewHolder holder;
        if (convertView == null) {
            currentConvertView = mLayoutInflater.inflate(R.layout.list_item_new, parent, false);
            holder = new ViewHolder();
            holder.txtLineOne = currentConvertView.findViewById(R.id.txt_line1);
            holder.btnGo = currentConvertView.findViewById(R.id.btn_go);
            currentConvertView.setTag(holder);

        } else {
            currentConvertView = convertView;
            holder = (ViewHolder) currentConvertView.getTag();
        }

        final double positionHeight = getPositionRatio(position);

        //modulo mBackgroundColors
        int backgroundIndex;
        // Gives the same result as position % size for any non-negative position: position 7 with
        // five colors gives index 2, which is blue.
        if (position >= mBackgroundColors.size()) {
            backgroundIndex = position % mBackgroundColors.size();
        } else {
            backgroundIndex = position;
        }

        currentConvertView.setBackgroundResource(mBackgroundColors.get(backgroundIndex));

        Log.d(TAG, "getView position:" + position + " h:" + positionHeight);
        holder.txtLineOne.setHeightRatio(positionHeight);
        // The empty string forces string concatenation, so item "Cell" at position 3 shows
        // "Cell3".
        holder.txtLineOne.setText(getItem(position) + "" + position);

        // A new listener is set on each bind and captures the final position parameter.
        holder.btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "Button Clicked Position " +
                        position, Toast.LENGTH_SHORT).show();
            }
        });

        return currentConvertView;
    }

    private double getPositionRatio(final int position) {
        // Zero marks a position that has no ratio yet; a generated ratio is never zero because it
        // is at least 1.0.
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done generate and stash the columns height
        if (ratio == 0) {
            ratio = getRandomHeightRatio();
            sPositionHeightRatios.append(position, ratio);
            Log.d(TAG, "getPositionRatio:" + position + " ratio:" + ratio);
        }
        return ratio;
    }

    private double getRandomHeightRatio() {

        // nextDouble lies in [0, 1), so halving it and adding 1 gives a ratio in [1.0, 1.5); for
        // example, 0.6 becomes 1.3.
        return (mRandom.nextDouble() / 2.0) + 1.0; // height will be 1.0 - 1.5 the width
    }


    static class ViewHolder {
        DynamicHeightTextView txtLineOne;
        Button btnGo;
    }
}
