/*
 * Plain data holder for one tile: every field is public and each getter returns its field
 * unchanged, while type has no getter and is read through its field.
 */
package com.veltetro.istar.model;

/**
 * One tile of the 发现 tab: bg names its default drawable, bgUrl an optional picture to load.
 */
public class AmusingBlockModel {
    public String title;
    public String bg;
    public String bgUrl;
    public String type;
    public String url;
    public boolean hiddenTitle;

    public String getTitle() {
        return title;
    }

    public String getBg() {
        return bg;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean getHiddenTitle() {
        return hiddenTitle;
    }
}
