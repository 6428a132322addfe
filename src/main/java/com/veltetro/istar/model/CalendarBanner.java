/*
 * Holds dated banner items parsed from JSON and shows the one active today in an ImageView.
 * parseString or parseJson builds the item maps. refreshBanner picks the item whose stime–etime
 * range holds today and passes it to showItem. showItem either loads an image URL through Picasso
 * or paints a solid colour. The view is kept in a field so the Picasso callback, which arrives
 * later, can put the bitmap on it.
 */
package com.veltetro.istar.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veltetro.istar.IStarApplication;
import com.veltetro.istar.util.DateHelper;
import com.veltetro.istar.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * banner
 */

public class CalendarBanner {
    /**
     * parseJson overwrites this with the JSON version, which is 0 when that key is absent.
     */
    public int version = 1;
    /**
     * Each map has type and url, plus stime and etime only when those were non-empty in the JSON.
     */
    public List<Map<String, String>> items = new ArrayList<>();

    public ImageView imageView;

    public void refreshBanner(ImageView imageView) {
        Logger.debug("IStarCalendarBanner", "cycle--->refreshBanner");
        // Returns before storing the view, so with no items an earlier view stays in the field.
        if (items.isEmpty()) {
            return;
        }
        this.imageView = imageView;

        // the last item whose date range covers today wins
        Map<String, String> activityItem = null;
        String today = DateHelper.getToday();
        for (Map<String, String> item : items) {
            // Missing bounds default to a far past and a far future day, so an item without them
            // covers any current day. Bounds are compared as strings, which follows date order
            // only when they share today's zero-padded layout.
            String st = "1907-01-01";
            if (item.containsKey("stime")) {
                st = item.get("stime");
            }
            String et = "3000-01-01";
            if (item.containsKey("etime")) {
                et = item.get("etime");
            }
            if ((st.compareTo(today) <= 0) && (et.compareTo(today) >= 0)) {
                activityItem = item;
            }
        }
        if (activityItem != null) {
            showItem(activityItem);
        }
    }

    public void showItem(Map<String, String> item) {
        String type = item.get("type");
        String url = item.get("url");

        // An item whose url carries query parameter v equal to "30" is skipped, and nothing
        // changes on screen.
        if (!TextUtils.isEmpty(url) && "30".equals(Uri.parse(url).getQueryParameter("v"))) {
            return;
        }
        Logger.debug("IStarCalendarBanner", "setViewByItem type=" + type + " url=" + url);
        Context context = IStarApplication.getContext();
        switch (type) {
        case "url":
            Picasso.with(context).load(url).into(loadCallback);
            break;
        case "color":
            // For colour items, url holds the colour string, for example "#FF0000". The bitmap is
            // cleared first so the background shows. Color.parseColor throws
            // IllegalArgumentException for a string it cannot read.
            imageView.setImageBitmap(null);
            imageView.setBackgroundColor(Color.parseColor(url));
            break;
        default:
            break;
        }
    }

    /**
     * Held in a field so the Target stays strongly reachable during the load, since Picasso keeps
     * only a weak reference to it. Failures and the placeholder step are ignored, which leaves the
     * view as it was.
     */
    private Target loadCallback = new Target() {
        @Override
        public void onBitmapFailed(Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Logger.debug("IStarCalendarBanner", "onBitmapLoaded");
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    public static CalendarBanner parseString(String json) {
        CalendarBanner banner = null;
        try {
            // Returns null for text that is not a JSON object, as well as in every case where
            // parseJson returns null.
            JSONObject jObj = new JSONObject(json);
            banner = parseJson(jObj);
        } catch (JSONException e) {
        }
        return banner;
    }

    public static CalendarBanner parseJson(JSONObject jObj) {
        Logger.debug("IStarCalendarBanner", "cycle--->parserHoliday");
        CalendarBanner banner = null;
        if (jObj != null) {
            banner = new CalendarBanner();
            try {
                banner.version = jObj.optInt("version");
                // Without a list array, or when any entry is not an object, the whole banner is
                // discarded and the method returns null.
                JSONArray jList = jObj.optJSONArray("list");
                if (jList != null) {
                    int length = jList.length();
                    for (int i = 0; i < length; ++i) {
                        Map<String, String> item = new HashMap<>();
                        JSONObject jItem =jList.getJSONObject(i);
                        item.put("type", jItem.optString("type"));
                        item.put("url", jItem.optString("url"));
                        String st = jItem.optString("stime");
                        if (st != null && !"".equals(st)) {
                            item.put("stime", st);
                        }
                        String et = jItem.optString("etime");
                        if (et != null && !"".equals(et)) {
                            item.put("etime", et);
                        }
                        banner.items.add(item);
                    }
                } else {
                    banner = null;
                }
            } catch (JSONException e){
                banner = null;
            }
        }
        return banner;
    }
}
