/*
 * Feeds a staggered grid of books from ZBookListModel items kept in the ArrayAdapter's own
 * storage, which starts empty and is filled through ArrayAdapter's add methods. Each cell shows
 * the same bundled cover image, the book's short name on a dark badge and its title. The cover
 * height comes from a per-position ratio kept in a static cache shared by all instances. Tapping
 * the cover opens ReadBookActivity at chapter 1 with the book's id, title, short name, volume and
 * chapter count.
 */
package com.tellenia.line4love.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import babushkatext.BabushkaText;

import com.bumptech.glide.Glide;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.tellenia.line4love.R;
import com.tellenia.line4love.model.ZBookListModel;
import com.tellenia.line4love.ui.ReadBookActivity;
import com.serpro.library.String.MCrypt;

import java.util.ArrayList;
import java.util.Random;

public class ZBookListAdapter extends ArrayAdapter<ZBookListModel> {

    private static final String TAG = "ZBookListAdapter";
    private final LayoutInflater mLayoutInflater;
    private Context mContext;
    private final Random mRandom;
    MCrypt mcrypt;
    /**
     * Holds color resource ids, not color values, since setBackgroundResource reads them.
     */
    private final ArrayList<Integer> mBackgroundColors;
    /**
     * Static, so ratios found by one adapter instance are reused by the next.
     */
    private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<>();

      public ZBookListAdapter(Context context, int textViewResourceId) {
        // The resource id only reaches ArrayAdapter; getView is overridden and always inflates
        // list_item_book.
        super(context, textViewResourceId);
        mContext = context;
        mcrypt = new MCrypt();
        mLayoutInflater = LayoutInflater.from(context);
        mRandom = new Random();
        mBackgroundColors = new ArrayList<>();

        mBackgroundColors.add(R.color.grey);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder vh;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_book, parent, false);
            vh = new ViewHolder();
            vh.imgCover = convertView.findViewById(R.id.imgCover);
            vh.ztitle = convertView.findViewById(R.id.ztitle);
            vh.zshortname = convertView.findViewById(R.id.zshortname);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.zshortname.reset();
        vh.zshortname.addPiece(new BabushkaText.Piece.Builder(
                " "+getItem(position).getZshortname()+" ")
                .backgroundColor(Color.parseColor("#34495e"))
                .textColor(Color.WHITE)
                .textSizeRelative(0.9f)
                .build()
        );
        vh.zshortname.display();

        double positionHeight = getPositionRatio(position);
        // With one color in the list, position 5 gives 5 % 1 = 0, so every cell gets the grey
        // background.
        int backgroundIndex = position >= mBackgroundColors.size() ?
                position % mBackgroundColors.size() : position;
        convertView.setBackgroundResource(mBackgroundColors.get(backgroundIndex));
        vh.ztitle.setText(getItem(position).getZtitle());

        // Every cell loads the same bundled drawable, faded in by crossFade.
        Glide.with(mContext)
                .load(R.drawable.bookcover_320_audio)
                .crossFade()
                .into(vh.imgCover);

        // A ratio of 1.5 makes the cover one and a half times as tall as it is wide.
        vh.imgCover.setHeightRatio(positionHeight);

        vh.imgCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ReadBookActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("zbookid", getItem(position).getZbookid());
                intent.putExtra("ztitle", getItem(position).getZtitle());
                intent.putExtra("zshortname", getItem(position).getZshortname());
                intent.putExtra("zvolume", getItem(position).getZvolume());
                intent.putExtra("chapter", 1);
                intent.putExtra("chapter_number", getItem(position).getChapter_number());
                view.getContext().startActivity(intent);
            }
        });


        return convertView;
    }

    private double getPositionRatio(final int position) {
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done, stash a fixed height ratio for this position
        if (ratio == 0) {
            // Every position gets the same 1.5, so all covers are the same height and the cache
            // only spares the lookup on later binds.
            ratio = 1.5;
            sPositionHeightRatios.append(position, ratio);
            // Logs once per position, the first time it is shown.
            Log.d(TAG, "getPositionRatio:" + position + " ratio:" + ratio);
        }
        return ratio;
    }

    private double getRandomHeightRatio() {
        return (mRandom.nextDouble() / 2.0) + 1.0; // height will be 1.0 - 1.5 the width
    }

    /**
     * Package-private static class, so a holder keeps no reference to the adapter.
     */
    static class ViewHolder {
        DynamicHeightImageView imgCover;
        TextView ztitle;
        BabushkaText zshortname;
    }

}
