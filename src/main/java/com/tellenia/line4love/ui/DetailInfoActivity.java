/*
 * Shows the detail screen for one item, identified by the "seq" extra. onCreate binds the views
 * and styles the download button from the "status" extra. It then requests the item, and the first
 * returned item fills in the text, the blurred cover and the button handlers. The download, copy
 * and direct-view buttons each ask the server first ("downtorrent" or "checkdirectview") and use
 * the item's link only when the result is "vip", "al" or "ok". Every request sends the same uuid,
 * lang and seq parameters through the shared AQuery instance. NoticeDialogFragment reports its
 * button presses back through the listener methods at the end.
 */
package com.tellenia.line4love.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.bumptech.glide.Glide;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.github.pierry.simpletoast.SimpleToast;
import com.google.android.exoplayer.demo.PlayerActivity;
import com.tellenia.line4love.R;
import com.tellenia.line4love.config.Constant;
import com.tellenia.util.ALog;
import com.tellenia.util.DeviceUuidFactory;
import com.tellenia.util.TinyDB;
import com.tellenia.util.Util;
import com.orhanobut.logger.Logger;
import com.serpro.library.String.MCrypt;

import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;

import me.dawson.applock.core.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.roc.bounceprogressbar.BounceProgressBar;

/**
 * Implements NoticeDialogListener so that the dialog opened by DialogUpdateTorrent can call back
 * into onDialogPositiveClick and onDialogNegativeClick.
 */
public class DetailInfoActivity extends BaseActivity implements NoticeDialogFragment.NoticeDialogListener {
    /**
     * The initial values of seq, no and status are replaced in onCreate by the intent extras, and
     * getStringExtra returns null for a missing key. seq goes into every request, and no feeds the
     * search link and the notice dialog.
     */
    String seq = "";
    String no = "";
    String status = "0";
    BootstrapButton btnSearch;
    BootstrapButton btnDown;
    BootstrapButton btnCopyClipboard;
    TextView textNo, textActor, textRelease, textTitle;
    DynamicHeightImageView imgCover;
    private AQuery aq;
    private BounceProgressBar pw;
    /**
     * Decrypts magnet_url values just before they are opened or copied; the server hands them over
     * in encrypted form.
     */
    MCrypt mcrypt;
    DeviceUuidFactory deviceUuidFactory;
    /**
     * Only read in the item callback, where member_grade is logged and not otherwise used.
     */
    TinyDB tinydb;
    /**
     * btn_up and btn_down are the rating buttons, separate from btnDown, which is the download
     * button.
     */
    BootstrapButton btn_up, btn_down, btn_favorite, btn_directview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mcrypt = new MCrypt();
        Intent i = getIntent();
        if (i != null)
        {
            // These extras come from the launching screen. status sets only the first look of
            // btnDown; the click handlers are chosen later from the status the server returns.
            seq     = i.getStringExtra("seq");
            no      = i.getStringExtra("no");
            status      = i.getStringExtra("status");
        }
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_detail);
        ALog.d("___SEQ " + this.seq);
        ALog.d("___no " + this.no);
        ALog.d("___status " + this.status);


        // The up arrow this enables is handled in onOptionsItemSelected, which maps it to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        pw = findViewById(R.id.progressbar);
        imgCover  = findViewById(R.id.imgCover);
        textNo = findViewById(R.id.textNo);
        textActor = findViewById(R.id.textActor);
        textRelease = findViewById(R.id.textRelease);
        textTitle = findViewById(R.id.textTitle);
        btnSearch = findViewById(R.id.btnSearch);
        btnDown = findViewById(R.id.btnDown);
        btnCopyClipboard = findViewById(R.id.btnCopyClipboard);
        btn_down = findViewById(R.id.btn_down);
        btn_up = findViewById(R.id.btn_up);
        btn_favorite= findViewById(R.id.btn_favorite);
        btn_directview= findViewById(R.id.btnDirectView);

        btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ALog.d("btn_down", "pressed button 1");
                // "m" is sent as the rating type for the down button, and btn_up sends "p".
                async_Data("rating", deviceUuidFactory.getDeviceUuid().toString(), "m");
            }
        });
        btn_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ALog.d("btn_up", "pressed button 1");
                async_Data("rating", deviceUuidFactory.getDeviceUuid().toString(), "p");
            }
        });
        btn_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ALog.d("btn_favorite", "pressed button 1");
                // The favorite call sends no type parameter; the endpoint name alone tells the
                // server what is being recorded.
                async_Data_favorite("add_favorite", deviceUuidFactory.getDeviceUuid().toString());
            }
        });

        aq = new AQuery(this);
        deviceUuidFactory = new DeviceUuidFactory(getApplicationContext());
        async_Data("t_list", deviceUuidFactory.getDeviceUuid().toString());
        tinydb = new TinyDB(getApplicationContext());

        btnSearch.setOnClickListener(new View.OnClickListener(){
                                         @Override
                                         public void onClick(View v) {
                                             // Builds a web search for the item number from the
                                             // extra plus the word torrent. For example, no
                                             // "ABC-123" gives a query ending in
                                             // "q=ABC-123+torrent", which ACTION_VIEW hands to a
                                             // browser.
                                             String searchLink = "https://www.google.com/?gfe_rd=cr&gws_rd=cr#newwindow=1&q=" + no + "+torrent";
                                             Intent intent = new Intent(Intent.ACTION_VIEW);
                                             intent.setData(Uri.parse(searchLink));
                                             startActivity(intent);
                                         }
                                     }

        );


        // "1" disables the download button. "2" also enables the copy button. "0" and "3" share
        // the DANGER brand but have different labels. Any other value leaves the look defined in
        // the layout.
        switch (status)
        {
            case "0":
                btnDown.setEnabled(true);
                btnDown.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
                btnDown.setText(R.string.status_0);
                break;
            case "1":
                btnDown.setEnabled(false);
                btnDown.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                btnDown.setText(R.string.status_1);
                break;
            case "2":
                btnDown.setEnabled(true);
                btnDown.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                btnDown.setText(R.string.status_2);
                btnCopyClipboard.setEnabled(true);
                break;
            case "3":
                btnDown.setEnabled(true);
                btnDown.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
                btnDown.setText(R.string.status_3);
                break;
        }
    }
    /**
     * Sends a rating for this seq. Any result other than "ok" shows the already-rated toast; no
     * reply shows the error toast.
     */
    protected void async_Data(String api,String deviceID,String favor) {
        // Endpoint path is the server, then the module, then the api name. The rating buttons pass
        // "rating", which gives something like <server>/<module>/rating.
        String API_URL_JSON = Constant.getServer() +"/" + Constant.Module + "/" + api;
        ALog.i(API_URL_JSON);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", deviceID);
        params.put("lang", Util.getLanguage());
        params.put("seq", this.seq);
        // The type is "p" or "m" depending on which rating button was pressed.
        params.put("type", favor);
        Util.showMapParameter(params);
        aq.ajax(API_URL_JSON, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json == null) {
                    SimpleToast.error(DetailInfoActivity.this, getString(R.string.error_normal));
                    return;
                }
                Logger.json(json.toString());
                // optString returns an empty string when "result" is absent, so a reply without it
                // falls into the already-rated branch.
                if (json.optString("result").equals("ok"))
                {
                    SimpleToast.ok(DetailInfoActivity.this, getString(R.string.rating_ok));

                }
                else{
                    SimpleToast.info(DetailInfoActivity.this, getString(R.string.rating_already));
                }


            }


        });
    }
    /**
     * Same request as the rating call but without a type. Any result other than "ok" shows the
     * already-favorited toast; no reply shows the error toast.
     */
    protected void async_Data_favorite(String api,String deviceID) {
        String API_URL_JSON = Constant.getServer() +"/" + Constant.Module + "/" + api;
        ALog.i(API_URL_JSON);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", deviceID);
        params.put("lang", Util.getLanguage());
        params.put("seq", this.seq);
        Util.showMapParameter(params);
        aq.ajax(API_URL_JSON, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json == null) {
                    SimpleToast.error(DetailInfoActivity.this, getString(R.string.error_normal));
                    return;
                }
                Logger.json(json.toString());
                // As with ratings, a missing or non-"ok" result shows the already-favorited toast.
                if (json.optString("result").equals("ok"))
                {
                    SimpleToast.ok(DetailInfoActivity.this, getString(R.string.favorite_ok));

                }
                else{
                    SimpleToast.info(DetailInfoActivity.this, getString(R.string.favorite_already));
                }


            }


        });
    }

    /**
     * Loads the item for seq (called with "t_list" from onCreate). It shows the progress bar, and
     * the callback hides it again after a null reply, after a JSONException, or once rendering is
     * done.
     */
    protected void async_Data(String api,String deviceID) {
        pw.setVisibility(View.VISIBLE);
        String API_URL_JSON = Constant.getServer() +"/" + Constant.Module + "/" + api;

        ALog.i(API_URL_JSON);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", deviceID);
        params.put("lang", Util.getLanguage());
        params.put("seq", this.seq);
        ALog.i("uuid"+deviceID);
        Util.showMapParameter(params);
        aq.ajax(API_URL_JSON, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                ALog.i("call back " + url);
                ALog.i("Favorite jsonCallback !!");
                if (json != null) {
                    try {
                        // The header counts are read but never stored. getInt throws JSONException
                        // if any of them is missing, and that skips all rendering below while
                        // still hiding the progress bar.
                        JSONObject header = json.getJSONObject("header");
                        header.getInt("total_count");
                        header.getInt("return_count");
                        header.getInt("page_size");
                        header.getInt("pageNo");
                        JSONObject body = json.getJSONObject("body");
                        // A missing "items" array leaves the screen unfilled. An empty array makes
                        // getJSONObject(0) throw, and the catch handles it. Only the first item is
                        // ever used.
                        JSONArray arrItems = body.optJSONArray("items");
                        if (arrItems != null) {
                                final JSONObject insideObject = arrItems.getJSONObject(0);

                                ALog.d(" image url " + insideObject.getString("img_url"));


                                // The cover is blurred with a strength of
                                // Constant.blur_effect_number before it is shown.
                                Glide.with(DetailInfoActivity.this)
                                        .load(insideObject.getString("img_url"))
                                        .bitmapTransform(new BlurTransformation(getApplicationContext(), Glide.get(getApplicationContext()).getBitmapPool(), Constant.blur_effect_number))
                                        .into(imgCover);
                                // Sets the image height to 0.8 of its width; for example, a 500px
                                // wide cover is drawn 400px tall.
                                imgCover.setHeightRatio(0.8);
                            // This local no comes from the server and shadows the field. It is
                            // passed as content_id to the player, while the field still feeds the
                            // search link and DialogUpdateTorrent.
                            final String no = insideObject.getString("no");
                            textNo.setText(" - " + no);
                            textActor.setText(" - " + insideObject.getString("actor"));
                            textRelease.setText(" - " + insideObject.getString("release_date"));
                            textTitle.setText(insideObject.getString("title"));

                            // The server's status, not the extra, decides the handlers. Only "2"
                            // wires download and copy to the encrypted magnet_url, and any other
                            // status makes download open the request dialog and gives the copy
                            // button no handler here.
                            if (insideObject.getString("status").equals("2")) // download Link
                            {
                                btnDown.setOnClickListener(new View.OnClickListener()
                                                             {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     try
                                                                     {
                                                                         // insideObject is captured by the listener, and
                                                                         // magnet_url is read from it only at click time.
                                                                         // StartTorrentDownload checks with the server before
                                                                         // anything is opened.
                                                                         StartTorrentDownload(insideObject.getString("magnet_url"));
                                                                     }
                                                                     catch (ActivityNotFoundException anfe)
                                                                     {
                                                                         DialogINoTorrent();
                                                                     } catch (Exception e) {
                                                                         e.printStackTrace();
                                                                     }
                                                                 }
                                                             }
                                );
                                btnCopyClipboard.setOnClickListener(new View.OnClickListener(){
                                        @Override
                                        public void onClick(View v) {
                                            try
                                            {
                                                // copy_code runs the same server check as a download
                                                // before anything reaches the clipboard.
                                                copy_code(insideObject.getString("magnet_url"));
                                            }
                                            catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                );


                            }
                            else
                            {
                                btnDown.setOnClickListener(new View.OnClickListener()
                                                             {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     DialogUpdateTorrent();
                                                                 }
                                                             }
                                );
                            }



                            String member_grade=tinydb.getString("member_grade");
                            final String video_url = insideObject.getString("video_url");
                          ALog.d("member_grade",member_grade);
                           ALog.d("video_url",video_url);
                            // The button is shown in both branches. Only a video_url longer than 5
                            // characters enables it, and that length guarantee is what lets
                            // viewDirectVideo safely take the last 3 characters.
                            if (video_url.length() > 5  )
                            {
                                btn_directview.setVisibility(View.VISIBLE);
                                btn_directview.setEnabled(true);
                                btn_directview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Passes the server's item number as the content id,
                                        // together with the video URL.
                                        checkVideoYN(video_url,no);
                                    }
                                });
                            }
                            else
                            {
                                btn_directview.setVisibility(View.VISIBLE);
                                btn_directview.setEnabled(false);
                            }
                        }

                    } catch (JSONException e) {
                        ALog.i("Favorite jsonExeption !!");
                        e.printStackTrace();
                    }


                } else {
                    ALog.i("Favorite json Error !!");
                    ALog.i(String.valueOf(json));
                }

                pw.setVisibility(View.GONE);
            }


        });
    }
    private void DialogUpdateTorrent()
    {
        // Passes seq and the no extra to the dialog. The result comes back through
        // onDialogPositiveClick or onDialogNegativeClick.
        DialogFragment newFragment = NoticeDialogFragment.newInstance(this.seq,this.no);
        newFragment.show(getSupportFragmentManager(), "NoticeDialogFragment");
    }

    /**
     * Offers to open the store page for appName. It is shown when no app can open the download
     * link (ActivityNotFoundException in torrentDown).
     */
    private void DialogINoTorrent()
    {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailInfoActivity.this);
        // Package id used to build both store links below.
        final String appName = "com.utorrent.client";

        builder.setMessage(R.string.no_torrent_app)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            try
                            {
                                // Tries the market: scheme first. If no app on the device handles
                                // it, the catch opens the same listing as a web page.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                            }
                            catch (ActivityNotFoundException anfe) {

                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                            }
                    }
                })
                .setNegativeButton(R.string.no_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Get the AlertDialog from create()
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.confirm_title);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
    }
    /**
     * Asks the server whether this device may play the video. "vip" shows the vip_view toast and
     * plays, "al" plays without a toast, and "ok" shows vip_down formatted with product_price,
     * then plays. Any other result only warns. A null reply throws inside the try and is only
     * logged.
     */
    private void checkVideoYN(final String video_url,final String content_id) {
        // server check url
        try
        {
            // The request goes to the fixed "checkdirectview" endpoint with the same uuid, lang
            // and seq parameters.
            String API_URL_JSON = Constant.getServer() +"/" + Constant.Module + "/" + "checkdirectview";
            ALog.i(API_URL_JSON);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
            params.put("lang", Util.getLanguage());
            params.put("seq", this.seq);
            aq.ajax(API_URL_JSON, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    try {
                        String result = json.optString("result");
                        if (result.equals("vip")) {
                            SimpleToast.ok(DetailInfoActivity.this, getString(R.string.vip_view));
                            viewDirectVideo(video_url, content_id);
                        }
                        else if (result.equals("al")) {
                            viewDirectVideo(video_url, content_id);
                        }
                        else if (result.equals("ok")) {
                            SimpleToast.ok(DetailInfoActivity.this, String.format(getString(R.string.vip_down), json.optString("product_price")));
                            viewDirectVideo(video_url, content_id);
                        }
                        else {
                            SimpleToast.warning(DetailInfoActivity.this, getString(R.string.fail_view));
                        }
                    } catch (Exception e) {
                        ALog.i("Favorite jsonExeption !!");


                        e.printStackTrace();
                    }
                }


            });
            }
            catch (Exception e)
            {

            }
    }



    private void viewDirectVideo(final String video_url,final String content_id) {
        ALog.d("video_url",video_url);
        //code for get the file extension
        String video_extend = video_url.substring(video_url.length() - 3, video_url.length());
        ALog.d("____file extend___",video_extend );


        // The player gets the URL as intent data and the item number as the content_id extra.
        Intent mediaIntent = new Intent(this, PlayerActivity.class).setData(Uri.parse(video_url)).putExtra("content_id",content_id);
        if (video_extend.equals("mp4"))
            mediaIntent.putExtra("content_type",3);
        else if (video_extend.equals("ebm"))
            mediaIntent.putExtra("content_type",6);
        else
            mediaIntent.putExtra("content_type",0);
        startActivity(mediaIntent);
    }

    /**
     * Same server check as copy_code, on the "downtorrent" endpoint. "vip" shows vip_down, "ok"
     * shows normal_down with product_price, and both then open the link, as does "al" without a
     * toast. The callback's own URL parameter is named url_server, so url here still means the
     * encrypted magnet link.
     */
    private void StartTorrentDownload(final String url) {
        // server check url
        try
        {
        String API_URL_JSON = Constant.getServer() +"/" + Constant.Module + "/" + "downtorrent";
        ALog.i(API_URL_JSON);

        Map<String, Object> params = new HashMap<String, Object>();
            params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
            params.put("lang", Util.getLanguage());
            params.put("seq", this.seq);
            aq.ajax(API_URL_JSON, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url_server, JSONObject json, AjaxStatus status) {
                    try {
                        String result = json.optString("result");
                        if (result.equals("vip")) {
                            SimpleToast.ok(DetailInfoActivity.this, getString(R.string.vip_down));
                            // Opening is deferred to torrentDown, which decrypts the link and
                            // offers a torrent app if nothing can open it.
                            torrentDown(url);
                        }
                        else if (result.equals("al")) {
                            torrentDown(url);
                        }
                        else if (result.equals("ok")) {
                            SimpleToast.ok(DetailInfoActivity.this, String.format(getString(R.string.normal_down), json.optString("product_price")));
                            torrentDown(url);
                        }
                        else {
                            SimpleToast.warning(DetailInfoActivity.this, getString(R.string.fail_down));
                        }
                    }catch (Exception e) {
                        ALog.i("Favorite jsonExeption !!");
                        e.printStackTrace();
                    }
                }


            });
        }
        catch (Exception e) {

        }
    }
        /**
         * Decrypts the link and puts it on the clipboard. If decryption fails, the catch leaves
         * decrypt_url null, and that null is still copied and the copied toast still shown.
         */
        public  void copy_clipboard(String url)
        {

            String decrypt_url = null;
            try {
                decrypt_url = new String(mcrypt.decrypt(url));
            } catch (Exception e) {

            }
            // Devices before Honeycomb only have the older text ClipboardManager. Newer ones use
            // ClipData with the label "Copied Text".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(decrypt_url);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", decrypt_url);
                clipboard.setPrimaryClip(clip);
            }
            SimpleToast.info(DetailInfoActivity.this, getApplicationContext().getString(R.string.copied_message));
        }

    /**
     * Runs the "downtorrent" permission check, then copies on "vip", "al" or "ok" with no price
     * toast. Any other result shows the fail_down warning.
     */
    private void copy_code(final String url) {
        // server check url
        try
        {
            String API_URL_JSON = Constant.getServer() +"/" + Constant.Module + "/" + "downtorrent";
            ALog.i(API_URL_JSON);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
            params.put("lang", Util.getLanguage());
            params.put("seq", this.seq);
            aq.ajax(API_URL_JSON, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url_server, JSONObject json, AjaxStatus status) {
                    try {
                        String result = json.optString("result");
                        if (result.equals("vip")) {
                            copy_clipboard(url);
                        }
                        else if (result.equals("al")) {
                            copy_clipboard(url);
                        }
                        else if (result.equals("ok")) {
                            copy_clipboard(url);

                        }
                        else {
                            SimpleToast.warning(DetailInfoActivity.this, getString(R.string.fail_down));
                        }
                    }catch (Exception e) {
                        ALog.i("Favorite jsonExeption !!");
                        e.printStackTrace();
                    }
                }


            });
        }
        catch (Exception e) {

        }
    }

    /**
     * Decrypts the stored link and opens it with ACTION_VIEW. A missing handler offers a torrent
     * app; decryption errors are caught here and only printed.
     */
    private void torrentDown(final String url) {
        try {
            // The decrypted text is parsed as a URI. ACTION_VIEW then goes to whatever installed
            // app handles its scheme, and if none does, the catch below runs.
            Uri u = Uri.parse(new String(mcrypt.decrypt(url)));
            Intent intent = new Intent(Intent.ACTION_VIEW, u);
            startActivity(intent);
        }
        catch (ActivityNotFoundException anfe) {
            DialogINoTorrent();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home item is handled here; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * onPause and onResume only delegate to BaseActivity.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only shows the submit_ok_message toast; this method itself sends no request.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        ALog.d("___onDialogPositive");
        SimpleToast.ok(DetailInfoActivity.this, getString(R.string.submit_ok_message));
    }

    /**
     * Only logs; closing the dialog needs nothing else from the activity.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button
        ALog.d("____");
    }
}
