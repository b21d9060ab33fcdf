/*
 * Static helpers build lists for the book grid: one makes a fixed number of placeholder strings,
 * and the other turns a JSON array of book objects into ZBookListModel items in array order.
 */
package com.tellenia.line4love.adapter;

import com.tellenia.line4love.model.ZBookListModel;
import com.tellenia.util.ALog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZBookListData {

        /**
         * Count of placeholders generateSampleData returns.
         */
        public static final int SAMPLE_DATA_ITEM_COUNT = 5;

        /**
         * Generate a set of "sample" data items
         *
         * @return a list of sample items
         */
        public static ArrayList<String> generateSampleData() {
            // Sized up front to the count, so no resize happens while filling.
            ArrayList<String> list = new ArrayList<String>(SAMPLE_DATA_ITEM_COUNT);
            for (int i = 0; i < SAMPLE_DATA_ITEM_COUNT; i++) {
                // Every placeholder holds the same text; the index only goes to the log.
                list.add("SAMPLE #");
                ALog.d("_______________ "+i);
            }
            return list;
        }

        public static ArrayList<ZBookListModel> generateBooks(JSONArray j) {

            ArrayList<ZBookListModel> list = new ArrayList<ZBookListModel>();
            ZBookListModel book;

            // An empty array gives an empty list, never null.
            for (int i = 0; i < j.length(); i++) {
                try {
                // A JSONException on one element skips only that element, so five objects with one
                // missing "zvolume" yield four books.
                JSONObject jsonObject = j.getJSONObject(i);
                book = new ZBookListModel();
                book.setZbookid(jsonObject.getString("zbookid"));
                book.setZtitle(jsonObject.getString("ztitle"));
                book.setZshortname(jsonObject.getString("zshortname"));
                book.setZvolume(jsonObject.getString("zvolume"));
                // org.json getInt also accepts a numeric string such as "12", but anything else
                // throws and drops the book.
                book.setChapter_number(jsonObject.getInt("chapter_number"));
                list.add(book);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

}
