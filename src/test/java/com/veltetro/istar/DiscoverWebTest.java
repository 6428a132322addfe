/*
 * Robolectric tests of the discover tab and of WebActivity. open builds the activity from an
 * intent, either only created or set up through resume. web reaches its view through
 * ShadowWebView, which records loaded urls, extra headers, reloads, back steps and the
 * WebViewClient. The tests check the built-in tiles shown when the server sends no layout, and how
 * the title and title bar follow the url's query or the intent extras. They also check which
 * headers go with a load, the error panel under onReceivedError with and without a network, the
 * back key, and that an ad answered after release leaves its slot empty.
 */
package com.veltetro.istar;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.veltetro.istar.ads.TxNativeAd;
import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.ui.WebActivity;
import com.veltetro.zaerrstrear.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiscoverWebTest extends AppTestBase {

    private static WebActivity open(String url, boolean resume) {
        Intent intent = new Intent(app(), WebActivity.class);
        // Without the extra the activity falls back to its bundled default page, which the test
        // checks later.
        if (url != null) intent.putExtra("url", url);
        // setup drives the activity through resume, which the back-key test relies on, while
        // create stops after onCreate.
        return resume ? Robolectric.buildActivity(WebActivity.class, intent).setup().get()
                : Robolectric.buildActivity(WebActivity.class, intent).create().get();
    }

    private static ShadowWebView web(WebActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.web_istar));
    }

    private static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is read as no connection.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Back as Android sends it: down, then up. */
    private static void back(WebActivity page, KeyEvent.DispatcherState state) {
        // Both events share one DispatcherState, so the up is paired with its down and counts as a
        // whole back press.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(page, state, page);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(page, state, page);
    }

    @Test
    public void discoverTabShowsTheBuiltInRowsAndOpensATappedTile() throws Exception {
        ServerConfigTest.startAnswered();
        // The layout is removed from both the server config and its file cache before a new start,
        // so neither source can supply it.
        server.config.remove("amusing");
        new File(app().getFilesDir(), "istar-file/config_cache_amusing").delete();
        ServerConfigTest.newProcess(); // a start whose server sends no 发现 layout
        IStartActivity activity = startApp();
        // The second bottom tab opens the discover page.
        activity.bottomContainer.getChildAt(1).performClick();
        settle();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.ly_container);
        // The expected default tiles row by row: two tiles in the first row, then one in each of
        // three rows.
        int[][] pictures = {{R.drawable.ic_news_def, R.drawable.ic_game_def}, {R.drawable.ic_aqi_def},
                {R.drawable.ic_direct_def}, {R.drawable.ic_ticket_def}};
        assertEquals(pictures.length, rows.getChildCount());
        for (int i = 0; i < pictures.length; i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            assertEquals(pictures[i].length, row.getChildCount());
            for (int j = 0; j < pictures[i].length; j++) {
                ImageView tile = (ImageView) row.getChildAt(j);
                assertEquals(pictures[i][j], shadowOf(tile.getDrawable()).getCreatedFromResId());
            }
        }
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        List<String> events = new ArrayList<String>();
        // The tap is checked through the StatService log tag, where the click is written as event
        // mof followed by the tile's title.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) events.add(item.msg);
        assertTrue(events.toString(), events.contains("event mof 资讯速览"));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://portal.example/plugins/news/front", intent.getStringExtra("url"));
        assertEquals("资讯速览", intent.getStringExtra("title"));
        // The default here is true, so false proves the extra was set explicitly.
        assertFalse(intent.getBooleanExtra("hidden", true));
    }

    @Test
    public void webPageTakesTitleAndHeadersShowsLoadErrorsAndStepsBack() throws Exception {
        setLocationFix(39.90, 116.40);
        startApp(); // 北京 becomes the current city
        // title and hidden in the query set the page title and hide the title bar.
        String url = "http://m.service.example/weather?title=天气&hidden=true";
        WebActivity page = open(url, false);
        assertEquals("天气", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.ly_title).getVisibility());
        assertEquals(url, web(page).getLastLoadedUrl());
        // With a current city known, c carries its id next to the fixed channel, jv and os values
        // and the app's version name v.
        Map<String, String> headers = web(page).getLastAdditionalHttpHeaders();
        assertEquals("101010100", headers.get("c"));
        assertEquals("bd", headers.get("channel"));
        assertEquals("2", headers.get("jv"));
        assertEquals("android", headers.get("os"));
        assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName, headers.get("v"));

        assertEquals("file:///android_asset/jstest/index.html", web(open(null, false)).getLastLoadedUrl());

        WebView view = (WebView) page.findViewById(R.id.web_istar);
        View errorPanel = page.findViewById(R.id.rl_error_container);
        TextView errorText = (TextView) page.findViewById(R.id.btn_error_back);
        // Without a network the error text is loading_failed2, and with one it is loading_failed.
        setNetwork(false);
        web(page).getWebViewClient().onReceivedError(view, -2, "net::ERR", url);
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(page.getString(R.string.loading_failed2), errorText.getText().toString());
        setNetwork(true);
        web(page).getWebViewClient().onReceivedError(view, -2, "net::ERR", url);
        assertEquals(page.getString(R.string.loading_failed), errorText.getText().toString());
        // A tap on the error panel reloads once and brings the web view back in place of the
        // panel.
        errorPanel.performClick();
        assertEquals(1, web(page).getReloadInvocations());
        assertEquals(View.GONE, errorPanel.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        // The request proxy returns false for isForMainFrame and null for everything else, so this
        // error is for a subresource.
        web(page).getWebViewClient().onReceivedError(view, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null), null);
        assertEquals(View.GONE, errorPanel.getVisibility()); // one image failed, the page stays

        WebActivity shown = open(url, true);
        // With two history entries the first back press steps back inside the page. The second
        // finds no history left and finishes the activity.
        web(shown).pushEntryToHistory("http://m.service.example/a");
        web(shown).pushEntryToHistory("http://m.service.example/b");
        KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState();
        back(shown, keys);
        assertEquals(1, web(shown).getGoBackInvocations());
        assertFalse(shown.isFinishing());
        back(shown, keys);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void commonParamsGoOnlyToTheOwnSiteAndTheCityOnlyOnceKnown() {
        // The own host matches in any letter case, with or without the m. prefix. Hosts that only
        // contain or extend the name count as other sites.
        String[] own = {"http://service.example/a", "https://M.Service.Example/b?x=1"};
        String[] other = {"http://xservice.example/a", "http://service.example.other.example/", "http://portal.example/news"};
        for (String[] urls : new String[][]{own, other}) {
            for (String url : urls) {
                Map<String, String> headers = web(open(url, false)).getLastAdditionalHttpHeaders();
                // os and v go only to the own site, while channel goes to every url.
                assertEquals(url, urls == own, headers.containsKey("os") && headers.containsKey("v"));
                assertEquals("bd", headers.get("channel"));
                // No app start ran here, so no city is known and c is never sent.
                assertFalse(url, headers.containsKey("c"));
            }
        }
    }

    @Test
    public void theUrlsTitleWinsAndOnlyTrueHidesTheTitleBar() {
        // The url's title beats the intent's title, and hidden=1 is not true, so the bar stays
        // visible.
        Intent intent = new Intent(app(), WebActivity.class).putExtra("title", "资讯")
                .putExtra("url", "http://m.service.example/x?title=天气&hidden=1");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).create().get();
        assertEquals("天气", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ly_title).getVisibility());
        // With no query parameters, the intent's title and its hidden extra apply.
        page = Robolectric.buildActivity(WebActivity.class, intent.putExtra("hidden", true)
                .putExtra("url", "http://m.service.example/x")).create().get();
        assertEquals("资讯", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.ly_title).getVisibility());
        // The url's hidden=true overrides the intent's false, and the bare stb parameter leaves
        // the others readable.
        page = Robolectric.buildActivity(WebActivity.class, intent.putExtra("hidden", false)
                .putExtra("url", "http://m.service.example/x?stb&title=天气&hidden=true")).create().get();
        assertEquals("天气", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.ly_title).getVisibility());
    }

    @Test
    public void anAdAnsweredAfterItsSlotIsReleasedIsNotShown() {
        FrameLayout slot = new FrameLayout(app());
        TxNativeAd ad = new TxNativeAd();
        ad.loadAd(app(), slot, 0);
        // Releasing before the answer arrives must make the later onADLoaded, here fed a proxy
        // item whose methods all return null, add nothing to the slot.
        ad.release();
        ad.onADLoaded(Collections.singletonList((NativeADDataRef) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{NativeADDataRef.class}, (proxy, method, args) -> null)));
        assertEquals(0, slot.getChildCount());
    }
}
