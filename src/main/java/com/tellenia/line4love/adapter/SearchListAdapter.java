/*
 * Binds search results to list rows. Each row shows the result's own chapter and verse label, its
 * title in brackets, the Chinese text always in the bold enlarged style, and the English text when
 * enabled. The font factor and the two subtitle switches come from TinyDB: the factor once at
 * construction, the switches on every bind. The favorite button posts the result's z_pk with the
 * device UUID and language and reports the reply as a toast.
 */
package com.tellenia.line4love.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import babushkatext.BabushkaText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.pierry.simpletoast.SimpleToast;
import com.tellenia.line4love.R;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.FavoriteListModel;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.TinyDB;
import com.tellenia.util.Util;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SearchListAdapter extends BaseAdapter {
    Context mContext;
    private static String TAG = "SearchListAdapter";
    private ArrayList<FavoriteListModel> listData;
    private LayoutInflater layoutInflater;
    private AQuery aq;
    Activity activity;
    DeviceUuidFactory deviceUuidFactory;
    TinyDB tinydb;
    private float default_font_size = 1.0f;

    /**
     * The inflater, AQuery and UUID factory use the passed context, while TinyDB and color lookups
     * use the activity. The font factor is read from font_size, which is 3 when unset, so a
     * changed setting appears only in a new adapter.
     */
    public SearchListAdapter(Activity activity, Context mContext, ArrayList<FavoriteListModel> listData) {
        layoutInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.activity = activity;

        aq = new AQuery(mContext);
        this.listData = listData;
        deviceUuidFactory = new DeviceUuidFactory(mContext);
        tinydb = new TinyDB(activity);

        int mFontSize = tinydb.getInt("font_size", 3);
        default_font_size = Util.getFontSettingFromSpinner(mFontSize);
    }

    /**
     * Replaces only the reference, so notifyDataSetChanged must follow for the rows to refresh.
     */
    public void setListData(ArrayList<FavoriteListModel> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The holder is local to each call, so nothing from one bind is left in a field for later
        // calls.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.search_list_row, parent, false);
            holder.verse = convertView.findViewById(R.id.verse);
            holder.zversedetail = convertView.findViewById(R.id.zversedetail);
            holder.zversedetail_en = convertView.findViewById(R.id.zversedetail_en);
            holder.ztitle = convertView.findViewById(R.id.ztitle);
            holder.btnFavorite = convertView.findViewById(R.id.btnFavorite);
            // 用Holder封存過, 快速取送
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stores the position under a keyed tag, using the layout id as a unique resource key.
        convertView.setTag(R.layout.search_list_row, position);

        // Each BabushkaText is reset first so a recycled row drops the pieces of its previous
        // result.
        holder.verse.reset();
        // Chapter and verse come from each item, so chapter 5, verse 2 reads " 5:2 ".
        holder.verse.addPiece(new BabushkaText
                .Piece.Builder(" " + listData.get(position).getChapter() + ":" + listData.get(position).getVerse() + " ")
                .backgroundColor(activity.getResources().getColor(R.color.read_chapter_background))
                .textColor(Color.WHITE)
                .textSizeRelative(default_font_size * 0.7f)
                .build());
        holder.verse.display();

        holder.zversedetail.reset();
        holder.zversedetail
                .addPiece(new BabushkaText.Piece.Builder(listData.get(position).getZversedetail())
                        .textColor(activity.getResources().getColor(R.color.read_chinese_highlight))
                        .style(Typeface.BOLD)
                        .textSizeRelative(default_font_size * 1.2f)
                        .build());
        holder.zversedetail.display();

        holder.ztitle.reset();
        // The title is wrapped in brackets, so Title becomes [Title].
        holder.ztitle
                .addPiece(new BabushkaText.Piece.Builder("[" + listData.get(position).getZtitle() + "]")
                        .textColor(activity.getResources().getColor(R.color.read_chinese_highlight))
                        .style(Typeface.BOLD)
                        .textSizeRelative(default_font_size * 1.2f)
                        .build());
        holder.ztitle.display();

        // A recycled row is shown again when the setting is back on.
        if (!tinydb.getBoolean("chk_cn_sub", true)) {
            holder.zversedetail.setVisibility(View.GONE);
        } else {
            holder.zversedetail.setVisibility(View.VISIBLE);
        }

        // Both switches default to true, and the English line is only rebuilt when it is shown.
        if (tinydb.getBoolean("chk_eng_sub", true)) {
            holder.zversedetail_en.setVisibility(View.VISIBLE);
            holder.zversedetail_en.reset();
            holder.zversedetail_en.addPiece(new BabushkaText
                    .Piece.Builder(listData.get(position).getZversedetail_en())
                    .textColor(activity.getResources().getColor(R.color.read_english_default))
                    .textSizeRelative(default_font_size * 0.9f)
                    .build());

            holder.zversedetail_en.display();
        } else {
            holder.zversedetail_en.setVisibility(View.GONE);
        }

        // The listener reads the position from the button tag at click time, and the tag is
        // refreshed on each bind so a recycled button points at its current result.
        holder.btnFavorite.setTag(position);
        holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer position = (Integer) view.getTag();
                // No notifyDataSetChanged follows, so the list is not rebound after the request.
                async_SendFavorite("add_favorite", listData.get(position), position);
            }
        });

        return convertView;
    }


    private static class ViewHolder {
        BabushkaText verse;
        BabushkaText zversedetail;
        BabushkaText zversedetail_en;
        BabushkaText ztitle;
        Button btnFavorite;
    }

    // 使用 AQuery REST 範例
    protected void async_SendFavorite(String ajax_cmd, FavoriteListModel favoriteListModel, final int position) {
        // Posts uuid, lang and z_pk to Module/ajax_cmd on the configured server. A null reply
        // object, which AQuery gives on a failed request or parse, shows the error toast. A result
        // of ok shows the success toast, and any other result, including none, shows the
        // already-a-favorite toast.
        String url = Constant.getServer() + "/" + Constant.Module + "/" + ajax_cmd;
        ALog.i(url);
        Map params = new HashMap<>();
        String uuid = deviceUuidFactory.getDeviceUuid().toString();
        params.put("uuid", uuid);
        params.put("lang", Util.getLanguage());
        params.put("z_pk", favoriteListModel.getZ_pk());
        Util.showMapParameter(params);
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (object == null) {
                    SimpleToast.error(mContext, mContext.getString(R.string.error_normal));
                    return;
                }
                Logger.json(object.toString());
                if (object.optString("result").equals("ok")) {
                    SimpleToast.ok(mContext, mContext.getString(R.string.favorite_ok));
                } else {
                    SimpleToast.info(mContext, mContext.getString(R.string.favorite_already));
                }
            }
        });

    }
}
