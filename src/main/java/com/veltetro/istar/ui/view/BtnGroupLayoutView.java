/*
 * Builds a three-tab bar in code, each tab a TextView inside its own equal-width FrameLayout cell.
 * Clicks go to onTabClick, which either selects a new tab and reports its position or, for a
 * re-tapped 日历 tab, calls onCalendarDouble. currentPos holds the selection that select keeps in
 * step with the tabs' selected state and colors. The 新 mark sits in the top-right corner of the 我的
 * cell and is shown or hidden only through setUpdateVisibility.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetro.zaerrstrear.R;

/**
 * The bottom tab bar: 日历, 发现 and 我的, the selected one set apart, and a small 新 mark on 我的
 * when an update is available.
 */
public class BtnGroupLayoutView extends LinearLayout {
    private static final String[] TABS = {"日历", "发现", "我的"};

    /**
     * Indexes match TABS, so position 0 is 日历, 1 is 发现 and 2 is 我的.
     */
    private final TextView[] tabs = new TextView[TABS.length];
    private final TextView updateMark;
    private OnBtnGroupCheckedListener listener;
    /**
     * Starts at 0, matching the select(0) call at the end of the constructor.
     */
    private int currentPos = 0;

    public interface OnBtnGroupCheckedListener {
        void onBtnGroupChecked(int position);

        /** the selected 日历 tab tapped again */
        void onCalendarDouble();
    }

    public BtnGroupLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.white_a));
        for (int i = 0; i < TABS.length; i++) {
            final int position = i;
            FrameLayout cell = new FrameLayout(context);
            tabs[i] = new TextView(context);
            tabs[i].setText(TABS[i]);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            cell.addView(tabs[i], new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position);
                }
            });
            // Width 0 with weight 1 gives the three cells equal thirds of the bar.
            addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        updateMark = new TextView(context);
        updateMark.setText("新");
        updateMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        updateMark.setTextColor(getResources().getColor(R.color.white_a));
        updateMark.setBackgroundColor(getResources().getColor(R.color.red_a));
        // Hidden until setUpdateVisibility shows it. Its parent, tabs[2].getParent(), is the 我的
        // cell built in the loop.
        updateMark.setVisibility(GONE);
        ((FrameLayout) tabs[2].getParent()).addView(updateMark, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        // Selects 日历 without notifying anyone, because no listener can be set yet.
        select(0);
    }

    public void setOnBtnGroupCheckedListener(OnBtnGroupCheckedListener listener) {
        this.listener = listener;
    }

    public void setUpdateVisibility(int visibility) {
        updateMark.setVisibility(visibility);
    }

    public int getCurrentPos() {
        return currentPos;
    }

    private void onTabClick(int position) {
        // A tap on the already selected tab never reselects it. Only 日历 reports the repeat tap; 发现
        // and 我的 ignore it.
        if (position == currentPos) {
            if (position == 0 && listener != null) {
                listener.onCalendarDouble();
            }
            return;
        }
        select(position);
        if (listener != null) {
            listener.onBtnGroupChecked(position);
        }
    }

    private void select(int position) {
        currentPos = position;
        for (int i = 0; i < tabs.length; i++) {
            // Selected state and text color change together: orange for the chosen tab and black
            // for the others.
            tabs[i].setSelected(i == position);
            tabs[i].setTextColor(getResources().getColor(i == position ? R.color.org_a : R.color.black));
        }
    }
}
