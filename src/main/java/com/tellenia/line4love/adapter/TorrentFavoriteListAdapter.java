/*
 * Binds FavoriteListModel items to rows that show a chapter:verse badge, the verse text, an
 * optional English line and a bracketed title, all scaled by the user's font setting. The font
 * scale is read from TinyDB once in the constructor, while the two line toggles are read again on
 * each bind. Rows are recycled through a ViewHolder, and the favorite button sends the item's
 * favorite_seq to the server's "del_favorite" action. On an "ok" reply the callback removes that
 * item from the list it was given and refreshes the view, so the caller's list changes as well.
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

public class TorrentFavoriteListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    Context mContext;
    private static String TAG ="TorrentFavoriteListAdapter";
    private AQuery aq;
    private ArrayList<FavoriteListModel> listData;
    DeviceUuidFactory deviceUuidFactory;
    /**
     * Used for color resources in getView and to open TinyDB.
     */
    Activity activity;
    TinyDB tinydb;
    /**
     * Multiplier applied to every piece's relative text size; the constructor always replaces this
     * initial 1f.
     */
    private float default_font_size =1f;

    public TorrentFavoriteListAdapter(Activity a ,Context aContext, ArrayList<FavoriteListModel> list) {
        layoutInflater = LayoutInflater.from(aContext);
        mContext = aContext;
        activity =a;
        aq = new AQuery(aContext);
        listData = list;
        deviceUuidFactory = new DeviceUuidFactory(mContext);

        tinydb = new TinyDB(a);
        // The stored spinner index, 3 when nothing has been saved, is turned into a multiplier by
        // Util.getFontSettingFromSpinner; since it is read only here, a font change shows up only
        // in adapters created afterwards.
        final int g_font_size = tinydb.getInt("font_size", 3);
        default_font_size = Util.getFontSettingFromSpinner(g_font_size);
    }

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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.favorite_list_row, parent, false);

            holder.verse = convertView.findViewById(R.id.verse);
            holder.zversedetail = convertView.findViewById(R.id.zversedetail);
            holder.zversedetail_en = convertView.findViewById(R.id.zversedetail_en);
            holder.ztitle = convertView.findViewById(R.id.ztitle);
            holder.btnFavorite = convertView.findViewById(R.id.btnFavorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position is refreshed on every bind, so the keyed tag always matches the row's
        // current item.
        convertView.setTag(R.layout.favorite_list_row, position);

        holder.verse.reset();
        // Chapter 3, verse 16 is drawn as " 3:16 "; with a multiplier of 1.2 its size is 0.7 × 1.2
        // = 0.84 of the base size.
        holder.verse.addPiece(new BabushkaText.Piece.Builder(
                " "+listData.get(position).getChapter()+":"+listData.get(position).getVerse()+" ")
                .backgroundColor(activity.getResources().getColor(R.color.read_chapter_background))
                .textColor(Color.WHITE)
                .textSizeRelative(0.7f*default_font_size)
                .build()
        );
        holder.verse.display();

        // reset comes before each rebuild so a recycled row does not append the new text to the
        // old.
        holder.zversedetail.reset();
        holder.zversedetail.addPiece(new BabushkaText.Piece.Builder(
                listData.get(position).getZversedetail())
                .textColor(activity.getResources().getColor(R.color.read_chinese_highlight))
                .style(Typeface.BOLD)
                .textSizeRelative(1.2f*default_font_size)
                .build()
        );
        holder.zversedetail.display();

        holder.ztitle.reset();
        holder.ztitle.addPiece(new BabushkaText.Piece.Builder(
                "["+listData.get(position).getZtitle()+"]")
                .textColor(activity.getResources().getColor(R.color.read_chinese_highlight))
                .style(Typeface.BOLD)
                .textSizeRelative(1.2f*default_font_size)
                .build()
        );
        holder.ztitle.display();
        // The verse line is rebuilt even when hidden, and only its visibility follows
        // "chk_cn_sub", which counts as on when never saved; both branches set visibility so a
        // recycled row never keeps another row's state.
        if(!tinydb.getBoolean( "chk_cn_sub",true)){
            holder.zversedetail.setVisibility(View.GONE);
        }else{
            holder.zversedetail.setVisibility(View.VISIBLE);
        }

        // The English line is rebuilt and shown only when it is on. When it is off, the view is
        // just hidden.
        if (tinydb.getBoolean( "chk_eng_sub",true)) {
            holder.zversedetail_en.setVisibility(View.VISIBLE);
            holder.zversedetail_en.reset();
            holder.zversedetail_en.addPiece(new BabushkaText.Piece.Builder(
                    listData.get(position).getZversedetail_en())
                    .textColor(activity.getResources().getColor(R.color.read_english_default))
                    .textSizeRelative(0.9f*default_font_size)
                    .build()
            );
            holder.zversedetail_en.display();
        }else{
            holder.zversedetail_en.setVisibility(View.GONE);
        }

        // After a removal, notifyDataSetChanged rebinds the rows, so this tag moves to each item's
        // new position.
        holder.btnFavorite.setTag(position);
        holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i =(Integer) view.getTag();
                // The row's item is passed along so the row can be dropped locally once the server
                // confirms.
                async_SendFavorite("del_favorite", listData.get(i),i);
            }
        });

        return convertView;
    }


    /**
     * Builds "<server>/<module>/del_favorite" from the action and sends uuid, lang and
     * favorite_seq; the removal in the callback finds the item by object, not by position.
     */
    protected void async_SendFavorite(String action,FavoriteListModel aData,final int index){


        String url = Constant.getServer() + "/" + Constant.Module + "/" + action ;

        ALog.i(url);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
        params.put("lang", Util.getLanguage());

        // The favorite's own seq identifies the record, not the verse's chapter or number.
        params.put("favorite_seq", aData.getFavorite_seq());

        Util.showMapParameter(params);
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A null json means the request failed or the reply was not JSON; the list is left
                // as it was.
                if (json == null) {
                    SimpleToast.error(mContext, mContext.getString(R.string.error_normal));
                    return;
                }
                Logger.json(json.toString());
                // A missing "result" yields "", which takes the else branch, so the item stays in
                // the list.
                String result = json.optString("result");

                // On success the item sent is removed, wherever earlier removals have moved it, and
                // the list redrawn, so no reload is needed.
                if(result.equals("ok")) {
                    SimpleToast.ok(mContext, mContext.getString(R.string.favorite_ok));
                    listData.remove(aData);
                    // Redraws every row, which also resets the button tags to the shifted
                    // positions.
                    notifyDataSetChanged();
                }else{
                    SimpleToast.info(mContext, mContext.getString(R.string.favorite_already));
                }

            }
        });
    }
    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {

        BabushkaText verse;
        BabushkaText zversedetail;
        BabushkaText zversedetail_en;
        BabushkaText ztitle;
        Button btnFavorite;

    }

    @Override
    public int getViewTypeCount() {

        // With a single row layout, any recycled view fits any position.
        return 1;
    }

}
