/*
 * Builds the 我的 page in code: a vertical layout with a version line read from CommonParams and an
 * update-check button. Tapping the button sends MSG_CHECK_UPDATE with a null payload to the
 * ServiceActivity set through setListener, and if no listener was set the tap does nothing.
 */
package com.veltetro.istar.ui.home;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetro.istar.ui.base.BaseFragment;
import com.veltetro.istar.ui.base.ServiceActivity;
import com.veltetro.istar.util.CommonParams;

/**
 * The 我的 tab: the app's version and the update check.
 */
public class MineFragment extends BaseFragment {
    /** the message that asks the service for an update check */
    public static final int MSG_CHECK_UPDATE = 5;

    /**
     * Target of the update-check message. It is null until setListener is called.
     */
    private ServiceActivity listener;

    /**
     * Attaches an empty Bundle, so getArguments is non-null for this fragment.
     */
    public static MineFragment newInstance() {
        MineFragment fragment = new MineFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setListener(ServiceActivity listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        // Converts 24dp to pixels for the current screen density, used as padding on all four
        // sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        page.setPadding(padding, padding, padding, padding);

        TextView version = new TextView(getContext());
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        version.setText("当前版本 " + CommonParams.getVersionName(getContext()));
        page.addView(version);

        Button check = new Button(getContext());
        check.setText("检查更新");
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMessage(MSG_CHECK_UPDATE, null);
                }
            }
        });
        page.addView(check);
        return page;
    }
}
