package com.veltetro.istar.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltetro.istar.navigation.Analytics;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.zaerrstrear.R;

public class BaseFragment extends l {
    /**
     * getClass() resolves to the runtime subclass, so TAG and pageName carry the subclass name.
     */
    public final String TAG = getClass().getSimpleName();

    public WeatherService serviceManager;

    /**
     * 页面名称，统计使用
     */
    public String pageName;

    public BaseFragment() {
        pageName = this.getClass().getSimpleName();
        // The returned instance is discarded; a reference is stored later, in a(Bundle).
        WeatherService.getInstance();
    }

    public interface Callback {
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Both params stay null when h() returns null.
        if (h() != null) {
            param1 = h().getString(ARG_PARAM1);
            param2 = h().getString(ARG_PARAM2);
        }
        serviceManager = WeatherService.getInstance();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a placeholder TextView built from the hello_blank_fragment string.
        TextView tv = new TextView(j());
        tv.setText(R.string.hello_blank_fragment);
        return tv;
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void b() {
        super.b();
        callback = null;
    }

    private BaseFragment.Callback callback;

    @Override
    public void t() {
        super.t();
        // The same pageName goes to onPageStart here and to onPageEnd in u(), so each start/end
        // pair matches per page.
        Analytics.onPageStart(i(), pageName);
    }

    @Override
    public void u() {
        super.u();
        Analytics.onPageEnd(i(), pageName);
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;
}
