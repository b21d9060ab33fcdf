/*
 * Binds a list of SongListModel items to list rows that each show a blurred cover image, a green
 * rank badge, a bracketed title and the artist. Rows are recycled through a ViewHolder kept in the
 * row's plain tag, and the row's current position goes in a second tag keyed by the layout id so
 * click handlers can find the item. Tapping a row opens MusicActivity with the song's fields and
 * the whole list. Tapping the favorite button posts the song's seq to the server through AQuery
 * and reports the reply in a toast.
 */
package com.tellenia.line4love.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import babushkatext.BabushkaText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.github.pierry.simpletoast.SimpleToast;
import com.tellenia.line4love.R;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.SongListModel;
import com.tellenia.line4love.music.MusicActivity;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.Util;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONObject;

/**
 * Keeps a reference to the caller's list rather than a copy, so changes the caller makes to that
 * list appear here once the view is refreshed.
 */
public class SongListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    Context mContext;
    private static String TAG ="SongListAdapter";
    /**
     * One AQuery bound to the adapter's context serves every favorite request, and its callbacks
     * use mContext to show their toasts.
     */
    private AQuery aq;
    private ArrayList<SongListModel> listData;
    /**
     * Supplies the per-device id sent as "uuid" with each favorite request.
     */
    DeviceUuidFactory deviceUuidFactory;

    public SongListAdapter(Context aContext, ArrayList<SongListModel> list) {
        layoutInflater = LayoutInflater.from(aContext);
        mContext = aContext;
        aq = new AQuery(aContext);
        listData = list;
        deviceUuidFactory = new DeviceUuidFactory(mContext);
    }

    /**
     * Only swaps the reference and does not redraw, so callers must call notifyDataSetChanged for
     * the new list to appear.
     */
    public void setListData(ArrayList<SongListModel> listData) {
        this.listData = listData;
    }
    @Override
    public int getCount() {
        // The list must be non-null because size() is called on it directly.
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // while leaving it to the ListView to attach the row.
            convertView = layoutInflater.inflate(R.layout.list_song, parent, false);

            holder.imgLogo = convertView.findViewById(R.id.imgLogo);
            holder.textRank = convertView.findViewById(R.id.textRank);
            holder.textTitle = convertView.findViewById(R.id.textTitle);
            holder.textPublisher = convertView.findViewById(R.id.textPublisher);
            holder.btnFavorite = convertView.findViewById(R.id.btnFavorite);

            // The holder takes the row's plain tag, which is why the position has to go in a keyed
            // tag instead.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // This is set on every bind, recycled or not, so the row click reads the position the row
        // shows now and not the one it was first inflated for.
        convertView.setTag(R.layout.list_song, position);

        // Each bind starts a new Glide load into the same ImageView, which takes the place of any
        // load still pending for the row's previous item; Constant.blur_effect_number sets how
        // strong the blur is.
        Glide.with(mContext)
                .load(listData.get(position).getImage_url())
                .bitmapTransform(new BlurTransformation(mContext, Glide.get(mContext).getBitmapPool(), Constant.blur_effect_number))
                .into(holder.imgLogo);

        // reset clears the pieces from the previous bind; without it a recycled row would append
        // the new text to the old.
        holder.textRank.reset();
        // The spaces around the rank pad the green background, so rank 3 is drawn as " 3 " at 0.7
        // of the base size.
        holder.textRank.addPiece(new BabushkaText.Piece.Builder(
                " "+listData.get(position).getRanking()+" ")
                .backgroundColor(Color.parseColor("#57ac0f"))
                .textColor(Color.WHITE)
                .textSizeRelative(0.7f)
                .build()
        );
        holder.textRank.display();

        holder.textTitle.reset();
        holder.textTitle.addPiece(new BabushkaText.Piece.Builder(
                "["+listData.get(position).getTitle()+"] ")
                .textColor(mContext.getResources().getColor(R.color.read_chinese_default))
                .style(Typeface.BOLD)
                .textSizeRelative(1.1f)
                .build()
        );
        holder.textTitle.display();

        holder.textPublisher.reset();
        holder.textPublisher.addPiece(new BabushkaText.Piece.Builder(
                listData.get(position).getArtist())
                .textColor(mContext.getResources().getColor(R.color.darkpurple))
                .textSizeRelative(0.8f)
                .build()
        );
        holder.textPublisher.display();

        // The tag and the listener are both replaced on every bind, so a recycled button always
        // acts on the item shown now.
        holder.btnFavorite.setTag(position);
        holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the tag at click time because the non-final position
                // parameter cannot be captured by the listener.
                int i =(Integer) view.getTag();
                async_SendFavorite("add_song_favorite", listData.get(i));
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = (Integer) view.getTag(R.layout.list_song);
                Intent intent = new Intent(view.getContext(), MusicActivity.class);
                // The flag lets startActivity succeed even when the row's context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("seq", listData.get(i).getSeq());
                intent.putExtra("audio_file", listData.get(i).getAudio_file());
                intent.putExtra("audio_url", listData.get(i).getAudio_url());
                intent.putExtra("titlle", listData.get(i).getTitle());
                intent.putExtra("artist", listData.get(i).getArtist());
                // The whole list goes in as a Serializable extra, so every SongListModel in it
                // must be serializable for the intent to be delivered.
                intent.putExtra("listData", listData);
                view.getContext().startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Builds the URL as server, module and action joined by "/", so "add_song_favorite" becomes
     * "<server>/<module>/add_song_favorite", and sends uuid, lang and song_seq as parameters.
     */
    protected void async_SendFavorite(String action,SongListModel aData){


        String url = Constant.getServer() + "/" + Constant.Module + "/" + action ;

        ALog.i(url);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
        params.put("lang", Util.getLanguage());

        //Song
        params.put("song_seq", aData.getSeq());

        Util.showMapParameter(params);
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A null json covers both a failed request and a reply that could not be parsed as
                // JSON, and only the error toast is shown.
                if (json == null) {
                    SimpleToast.error(mContext, mContext.getString(R.string.error_normal));
                    return;
                }
                Logger.json(json.toString());
                // optString returns "" when "result" is absent, so a reply without it falls to the
                // else branch and shows the already-a-favorite message.
                String result = json.optString("result");

                if(result.equals("ok")) {
                    SimpleToast.ok(mContext, mContext.getString(R.string.favorite_ok));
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

        ImageView imgLogo;
        BabushkaText textRank;
        BabushkaText textTitle;
        BabushkaText textPublisher;
        Button btnFavorite;

    }

    @Override
    public int getViewTypeCount() {

        // With a single row layout, any recycled view fits any position.
        return 1;
    }

}
