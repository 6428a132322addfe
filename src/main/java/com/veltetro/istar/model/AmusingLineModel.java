/*
 * Holds one row's mode string and its list of tiles.
 */
package com.veltetro.istar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the 发现 tab: its layout mode (the JSON gives it as a string such as " 2") and its
 * blocks.
 */
public class AmusingLineModel {
    public String mode;
    public List<AmusingBlockModel> lst = new ArrayList<AmusingBlockModel>();

    public int getMode() {
        // Trims before parsing, so " 2" gives 2; a null mode throws NullPointerException and a
        // non-number throws NumberFormatException.
        return Integer.parseInt(mode.trim());
    }

    public List<AmusingBlockModel> getLst() {
        return lst;
    }
}
