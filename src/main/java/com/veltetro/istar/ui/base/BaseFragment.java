/*
 * Base fragment that reports page start and end to Analytics while it is resumed, and stores the
 * WeatherService.getInstance() result in onCreate. It reads two optional string arguments in
 * onCreate. It shows a placeholder TextView unless a subclass supplies its own view. Both TAG and
 * pageName come from the runtime class, so each subclass reports under its own simple name.
 */
package com.veltetro.istar.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltetro.istar.navigation.Analytics;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.zaerrstrear.R;

public class BaseFragment extends Fragment {
    /**
     * getClass() resolves to the subclass at runtime, so each subclass gets its own tag rather
     * than "BaseFragment".
     */
    public final String TAG = getClass().getSimpleName();

    public WeatherService serviceManager;

    /**
     * 页面名称，统计使用
     */
    public String pageName;

    public BaseFragment() {
        // pageName is public and read only in onResume and onPause, so a subclass can replace it
        // before then to report a different page.
        pageName = this.getClass().getSimpleName();
        // The returned instance is discarded; a reference is stored later, in onCreate.
        WeatherService.getInstance();
    }

    public interface Callback {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both params stay null when getArguments() returns null.
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
        serviceManager = WeatherService.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses that do not override onCreateView show only this TextView with the
        // hello_blank_fragment text.
        TextView tv = new TextView(getContext());
        tv.setText(R.string.hello_blank_fragment);
        return tv;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    private BaseFragment.Callback callback;

    @Override
    public void onResume() {
        super.onResume();
        // The same pageName goes to onPageStart here and to onPageEnd in onPause(), so each start/end
        // pair matches per page.
        Analytics.onPageStart(getActivity(), pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(getActivity(), pageName);
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;
}
