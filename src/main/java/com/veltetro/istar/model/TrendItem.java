/*
 * Parses the server's trend answer into one TrendItem per list entry, copying the answer-level
 * city id and update time into every item. The getters expose the parsed values, and there are no
 * setters.
 */
package com.veltetro.istar.model;

import com.veltetro.istar.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One column of the weather trend chart, from the server's trend answer
 * {"city_id","ut":"yyyy-MM-dd HH:mm:ss","list":[{"date","temp","rain","des"}]}. date carries the
 * column's weather code, whose icon the chart draws; des is its label, '*' splitting two lines.
 */
public class TrendItem {
    private String cityId;
    private String updateTime;
    private String date;
    private float temp;
    private float rain;
    private String description;

    /**
     * Null when the answer is not such JSON.
     */
    public static List<TrendItem> parseList(Object data) {
        try {
            // String.valueOf turns a null data into "null", which is not a JSON object, so the
            // parse fails and returns null.
            JSONObject answer = new JSONObject(String.valueOf(data));
            // getJSONArray throws when list is missing, so the whole parse returns null rather
            // than an empty list.
            JSONArray list = answer.getJSONArray("list");
            List<TrendItem> items = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                // An entry that is not an object throws, which fails the whole list.
                JSONObject column = list.getJSONObject(i);
                TrendItem item = new TrendItem();
                item.cityId = answer.optString("city_id");
                item.updateTime = answer.optString("ut");
                item.date = column.optString("date");
                // optDouble without a fallback gives NaN when temp is missing or not a number, and
                // the cast keeps NaN.
                item.temp = (float) column.optDouble("temp");
                // A missing rain value becomes 0.
                item.rain = (float) column.optDouble("rain", 0);
                item.description = column.optString("des");
                items.add(item);
            }
            return items;
        } catch (JSONException e) {
            Logger.debug("TrendItem", "trend--->parse failed " + e.getMessage());
            return null;
        }
    }

    public String getCityId() {
        return cityId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getDate() {
        return date;
    }

    public float getTemp() {
        return temp;
    }

    public float getRain() {
        return rain;
    }

    public String getDescription() {
        return description;
    }
}
