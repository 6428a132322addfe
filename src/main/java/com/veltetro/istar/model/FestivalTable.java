/*
 * Maps date keys to FestivalItem entries parsed from JSON and answers lookups by year, month and
 * day. parseJson fills the map from the fes array, and the getFestival family rebuilds the same
 * key from numbers.
 */
package com.veltetro.istar.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 节日
 */

public class FestivalTable {
    private int version;
    private Map<String, FestivalItem> festivals;

    public FestivalTable() {
        festivals = new HashMap<>();
    }

    public int getVersion() {
        return version;
    }

    public void addFestival(String key, FestivalItem item) {
        this.festivals.put(key, item);
    }

    public FestivalItem getFestival(int year, int month, int day) {
        String key = String.valueOf(year);
        // Month and day are zero-padded to two digits but the year is not, so 2024, 3, 5 gives
        // "20240305". Entries match only if their JSON key uses this form.
        String monthStr = month < 10 ? "0" + month : String.valueOf(month);
        key += monthStr;
        String dayStr = day < 10 ? "0" + day : String.valueOf(day);
        key += dayStr;
        return festivals.containsKey(key) ? festivals.get(key) : null;
    }

    public String getFestivalName(int year, int month, int day) {
        FestivalItem item = getFestival(year, month, day);
        return (null != item) ? item.name : null;
    }

    public String getFestivalUrl(int year, int month, int day) {
        FestivalItem item = getFestival(year, month, day);
        return (null != item) ? item.getUrl() : null;
    }

    public int getFestivalType(int year, int month, int day) {
        FestivalItem item = getFestival(year, month, day);
        // Returns 0 when no festival exists for the date, the same value as an item without a url.
        return (null != item) ? item.getType() : 0;
    }

    public static FestivalTable parseJson(JSONObject jObj) throws JSONException {
        FestivalTable table = null;
        JSONArray jFestivals = jObj.optJSONArray("fes");
        // A missing or empty fes array yields null rather than an empty table.
        if (null == jFestivals || 0 == jFestivals.length()) {
        } else {
            int version = jObj.optInt("version", 0);
            table = new FestivalTable();
            table.version = version;

            for (int i = 0; i < jFestivals.length(); i++) {
                // A non-object entry throws JSONException out of parseJson, and parseString turns
                // that into null. A repeated key keeps the later item.
                JSONObject jItem = jFestivals.getJSONObject(i);
                String key = jItem.optString("key");
                String name = jItem.optString("name");
                String url = jItem.optString("url");
                FestivalItem item = new FestivalItem(key, name);
                if (!TextUtils.isEmpty(url)) {
                    item.setUrl(url);
                    item.setType(1);
                }
                table.addFestival(key, item);
            }
        }
        return table;
    }

    public static FestivalTable parseString(String json) {
        // Returns null for unreadable JSON as well as whenever parseJson does.
        FestivalTable table = null;
        try {
            JSONObject jObj = new JSONObject(json);
            table = parseJson(jObj);
        } catch (JSONException e) {
        }
        return table;
    }
}
