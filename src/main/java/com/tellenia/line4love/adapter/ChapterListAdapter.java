/*
 * Binds the verses of one chapter to list rows and adds a verse to the server's favorites when its
 * button is tapped. The chapter number given to the constructor is shared by every row. Each row's
 * verse label, Chinese text and English text are rebuilt as styled pieces on every bind, scaled by
 * a font factor read once from TinyDB. Rows whose model reports a highlight get a bold, larger
 * Chinese line, a different background and a fade animation. Tapping a row passes its position to
 * the owning ChapterListFragment, and the favorite button posts the verse's z_pk with the device
 * UUID and language.
 */
package com.tellenia.line4love.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import babushkatext.BabushkaText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.pierry.simpletoast.SimpleToast;
import com.tellenia.line4love.R;
import com.tellenia.line4love.config.Constant;
import com.tellenia.line4love.model.ChapterListModel;
import com.tellenia.line4love.ui.ChapterListFragment;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.TinyDB;
import com.tellenia.util.Util;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChapterListAdapter extends BaseAdapter {
    Context mContext;
    private static String TAG = "ChapterListAdapter";
    private ArrayList<ChapterListModel> listData;
    private LayoutInflater layoutInflater;
    private AQuery aq;
    /**
     * Shared across all rows and reassigned on every getView call, so outside getView it refers to
     * the row bound most recently.
     */
    ViewHolder holder;
    Activity activity;
    DeviceUuidFactory deviceUuidFactory;
    TinyDB tinydb;
    private String chapter = "";
    /**
     * Relative text-size factor that each piece multiplies by its own ratio, so at 1.0 the verse
     * label is drawn at 0.7 and a highlighted verse at 1.2 of the base size.
     */
    private float default_font_size = 1.0f;
    ChapterListFragment chapterListFragment;

    /**
     * The inflater, AQuery and device UUID factory are built on the application context, while
     * TinyDB and color lookups use the activity. The font factor comes from the stored spinner
     * index under font_size, which is 3 when unset, so a later change to that setting only shows
     * in a new adapter.
     */
    public ChapterListAdapter(Activity activity, ArrayList<ChapterListModel> listData, ChapterListFragment chapterListFragment, String chapter) {
        layoutInflater = LayoutInflater.from(activity.getApplicationContext());
        this.activity = activity;
        this.mContext = activity.getApplicationContext();
        this.chapterListFragment = chapterListFragment;
        aq = new AQuery(activity.getApplicationContext());
        this.listData = listData;
        this.chapter = chapter;
        deviceUuidFactory = new DeviceUuidFactory(activity.getApplicationContext());
        tinydb = new TinyDB(activity);

        int mFontSize = tinydb.getInt("font_size", 3);
        default_font_size = Util.getFontSettingFromSpinner(mFontSize);

    }

    /**
     * Only swaps the list reference, so the caller must call notifyDataSetChanged for the rows to
     * be rebound.
     */
    public void setListData(ArrayList<ChapterListModel> listData) {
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
        // The position doubles as the id, so ids change whenever items move in the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row caches its child views in a ViewHolder stored as the plain view tag, and a
        // recycled row reuses that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.chapter_list_row, parent, false);
            holder.chapter_list_row = convertView.findViewById(R.id.chapter_list_row);
            holder.verse = convertView.findViewById(R.id.verse);
            holder.zversedetail = convertView.findViewById(R.id.zversedetail);
            holder.zversedetail_en = convertView.findViewById(R.id.zversedetail_en);
            holder.btnFavorite = convertView.findViewById(R.id.btnFavorite);
            // 用Holder封存過, 快速取送
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Keeps the position under a second, keyed tag so the row click listener can read it back;
        // the layout id serves only as a unique resource key.
        convertView.setTag(R.layout.gamelist_row, position);

        // Every BabushkaText is reset before pieces are added, otherwise a recycled row would keep
        // the pieces of the verse it showed before.
        holder.verse.reset();

        // The label is padded with spaces on the colored background, so chapter 3, verse 16
        // renders as " 3:16 ".
        holder.verse.addPiece(new BabushkaText
                .Piece.Builder(" " + chapter + ":" + listData.get(position).getVerse() + " ")
                .backgroundColor(activity.getResources().getColor(R.color.read_chapter_background))
                .textColor(Color.WHITE)
                .textSizeRelative(default_font_size * 0.7f)
                .build());
        holder.verse.display();

        holder.zversedetail.reset();

        if (listData.get(position).getHighlight()) {

            holder.zversedetail
                    .addPiece(new BabushkaText.Piece.Builder(listData.get(position).getZversedetail())
                            .textColor(activity.getResources().getColor(R.color.read_chinese_highlight))
                            .style(Typeface.BOLD)
                            .textSizeRelative(default_font_size * 1.2f)
                            .build());
            // Highlighted rows start the fade set on every bind, so each notifyDataSetChanged
            // restarts it.
            runFadeOutAnimationOn(activity, holder.zversedetail);
            holder.chapter_list_row.setBackgroundColor(activity.getResources().getColor(R.color.read_chapter_background_highlight));
        } else {
            holder.zversedetail
                    .addPiece(new BabushkaText.Piece.Builder(listData.get(position).getZversedetail())
                            .textColor(activity.getResources().getColor(R.color.read_chinese_default))
                            .textSizeRelative(default_font_size * 1.0f)
                            .build());
            // Clearing here stops a fade that a recycled row may still carry from a highlighted
            // verse.
            stopAnimation(holder.zversedetail);
            holder.chapter_list_row.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }
        holder.zversedetail.display();

        // The preference is read again on every bind, and a recycled row is shown again when the
        // setting is back on.
        if (!tinydb.getBoolean("chk_cn_sub", true)) {
            holder.zversedetail.setVisibility(View.GONE);
        } else {
            holder.zversedetail.setVisibility(View.VISIBLE);
        }

        // Both subtitle switches default to true, so a missing preference shows the text. The
        // English line is only rebuilt when it is visible.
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


        // The listener reads the position from this tag at click time, and the tag is refreshed on
        // each bind so a recycled button points at its current verse.
        holder.btnFavorite.setTag(position);
        holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer position = (Integer) view.getTag();
                async_SendFavorite("add_favorite", listData.get(position));
                // This rebinds the list right away, before the server has answered.
                notifyDataSetChanged();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer position = (Integer) v.getTag(R.layout.gamelist_row);
                // The position comes from the keyed tag set during binding, so it matches the
                // verse this recycled row currently shows.
                chapterListFragment.seekLrc(position, true);
            }
        });
        return convertView;
    }


    private static class ViewHolder {
        RelativeLayout chapter_list_row;
        BabushkaText verse;
        BabushkaText zversedetail;
        BabushkaText zversedetail_en;
        Button btnFavorite;
    }

    // 使用 AQuery REST 範例
    protected void async_SendFavorite(String ajax_cmd, ChapterListModel chapterListModel) {
        // Posts uuid, lang and z_pk to the server path Module/ajax_cmd and reports the outcome
        // with a toast. AQuery hands the callback a null object when the request or JSON parsing
        // fails, which gives the error toast. A reply whose result is anything but ok is reported
        // as already a favorite, and that includes a missing field, since optString then returns
        // an empty string.
        final String url = Constant.getServer() + "/" + Constant.Module + "/" + ajax_cmd;
        ALog.i(url);
        Map params = new HashMap<>();
        String uuid = deviceUuidFactory.getDeviceUuid().toString();
        params.put("uuid", uuid);
        params.put("lang", Util.getLanguage());
        params.put("z_pk", chapterListModel.getZ_pk());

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


    // 漸消動畫工具
    public void runFadeOutAnimationOn(Activity activity, View view) {
        // Loads the fadeout and fadein resources into one set that shares its interpolator and
        // starts both on the view together; their timings come from the animation resources.
        AnimationSet set = new AnimationSet(true);
        Animation fadeout = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
        set.addAnimation(fadeout);
        Animation fadein = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        set.addAnimation(fadein);
        view.startAnimation(set);
    }


    /**
     * Acts on the shared holder, which is the row getView bound most recently.
     */
    public void changeRowStyle(int position) {
        holder.zversedetail.setTextColor(Color.GREEN);
    }

    /**
     * Prepares a layout animation in which each child fades in over 50 ms while sliding down from
     * one own height above over 100 ms. The set's duration is that of its longest child, 100 ms,
     * and the 0.5 delay staggers children by half of it, so the third child starts at 100 ms. Only
     * the controller is set here; it plays when the view next runs its layout animation.
     */
    public void runAnimation(RelativeLayout view) { // 由上到下滑動 效果
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.5f);
        view.setLayoutAnimation(controller);
    }

    public void runScaleAnimation(Activity activity, View view) {
        // Resetting the loaded animation and clearing any running one makes the scale restart from
        // its beginning even if the view is mid-animation.
        Animation mAmin = AnimationUtils.loadAnimation(activity, R.anim.scale);
        mAmin.reset();
        view.clearAnimation();
        view.startAnimation(mAmin);
    }

    public void stopAnimation(View view) {
        view.clearAnimation();
    }


}
