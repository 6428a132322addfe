/*
 * A KeyedItem for one festival that adds a url and an int type.
 */
package com.veltetro.istar.model;

/**
 * 节日
 */

public class FestivalItem extends KeyedItem {
    /**
     * Stays 0 unless FestivalTable.parseJson finds a non-empty url, which sets it to 1.
     */
    private int type;
    private String url;

    public FestivalItem(String key, String name) {
        super(key, name);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "IStarFestival{" + "key='" + getKey() + '\'' + ", type=" + type + '}';
    }
}
