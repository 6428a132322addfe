/*
 * A RelativeLayout with no behaviour of its own beyond a Context constructor.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The content of a day cell: its day number and its tips text.
 */
public class DayCellLayout extends RelativeLayout {

    public DayCellLayout(Context context) {
        super(context);
    }
}
