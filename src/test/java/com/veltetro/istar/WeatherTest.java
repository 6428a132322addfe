/*
 * Tests the weather header and the city flow against the fake server: a saved city's weather and
 * forecast cells, the FileCache file at CACHE reused when the server fails, location fixes that
 * pick and save a city, the city search activity and its history order, error toasts and the
 * refresh button, retries for a city whose data is not ready, CommonParams.request's error codes,
 * WeatherInfo's expiry, and the rain and snow view. Helpers read texts by id, count /weather
 * requests and build "yyyy-MM-dd HH:mm:ss" times a number of milliseconds before now.
 */
package com.veltetro.istar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.veltetro.istar.exception.ApiException;
import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.model.IStarCityLst;
import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.ui.SearchLocationActivity;
import com.veltetro.istar.ui.view.CalendarDayView;
import com.veltetro.istar.ui.view.WeatherAnimateParentView;
import com.veltetro.istar.util.CommonParams;
import com.veltetro.istar.util.FileCache;
import com.veltetro.istar.util.PreferenceStore;
import com.veltetro.zaerrstrear.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class WeatherTest extends AppTestBase {
    private static final String SH = "101020100", CACHE = "/istar-file/weather_cache_abcd";
    /** Shanghai's forecast in the server's data, from today on. */
    private static final String[] SH_DAYS = {"14/21°", "15/20°", "13/18°", "12/19°", "13/22°", "14/23°", "15/21°"};

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int weatherAsks() {
        return server.requestsTo("/weather").size();
    }

    private static void pauseAndResume(Activity activity) {
        // Pause then resume through Instrumentation runs onPause and onResume as on a real return
        // to the app; settle lets any request this starts finish.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        settle();
    }

    private static String time(long millisAgo) {
        // A negative millisAgo gives a time in the future, which the expiry test uses.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millisAgo));
    }

    @Test
    public void savedCityShowsItsWeatherAndCachesIt() {
        saveCity(SH, "上海");
        IStartActivity activity = startApp();
        assertEquals(1, weatherAsks());
        assertTrue(server.requestsTo("/weather").get(0).contains("c=" + SH));
        assertEquals("18", text(activity, R.id.tv_weather_tem));
        assertEquals("14/21°", text(activity, R.id.tv_weather_range));
        assertEquals("多云", text(activity, R.id.tv_weather_des));
        assertEquals("上海", text(activity, R.id.tv_location));
        assertEquals("shanghai", text(activity, R.id.tv_location_en));
        assertEquals("空气质量:优", text(activity, R.id.tv_air_des));
        Spanned aqi = (Spanned) ((TextView) activity.findViewById(R.id.tv_aqi_pm)).getText();
        // The AQI and PM2.5 values are each colored by one span, both in the same green.
        assertEquals("AQI:45 PM2.5:28", aqi.toString());
        ForegroundColorSpan[] spans = aqi.getSpans(0, aqi.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        for (ForegroundColorSpan span : spans) {
            assertEquals(Color.rgb(0x66, 0xcc, 0x00), span.getForegroundColor());
        }
        assertForecastCells(activity);
        // The saved cache holds the answer together with its city id.
        assertTrue(FileCache.read(CACHE).contains("\"city_id\":\"" + SH + "\""));

        server.failStatus = 500;
        IStartActivity next = startApp();
        // The count stays at 1 while the server fails, so the second start asked nothing and drew
        // everything from the cache.
        assertEquals(1, weatherAsks());
        assertEquals("18", text(next, R.id.tv_weather_tem));
        assertEquals("多云", text(next, R.id.tv_weather_des));
        assertForecastCells(next);
    }

    private static void assertForecastCells(IStartActivity activity) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> expected = new HashMap<String, String>();
        Calendar c = Calendar.getInstance();
        // Builds a date-to-range map for seven days from today, keyed in the cells' "yyyy-MM-dd"
        // form.
        for (String range : SH_DAYS) {
            expected.put(day.format(c.getTime()), range);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        int shown = 0;
        for (CalendarDayView cell : findAll(activity.calendarFragment.calendarAdapter.getCurrentPage(),
                CalendarDayView.class)) {
            String range = expected.get(cell.getCalendarCache().date);
            if (range != null) {
                assertEquals(range, ((TextView) cell.findViewWithTag("cmth")).getText().toString());
                shown++;
            }
        }
        // Near the month's end fewer than seven of those dates are on the current page, so only
        // one match is required.
        assertTrue(shown >= 1);
    }

    @Test
    public void withoutSavedCityTheLocationGivesTheWeather() throws Exception {
        startApp();
        // With no saved city and no fix, the start ends with the "定位失败" toast.
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());

        setLocationFix(39.90, 116.40, "北京市", "北京市", "东城区");
        IStartActivity activity = startApp();
        Map<String, String> ask = lastWeatherAsk();
        // The fix goes out as given, and Double's text form drops the trailing zero: 39.90 is sent
        // as "39.9".
        assertEquals("39.9", ask.get("la"));
        assertEquals("116.4", ask.get("lo"));
        assertEquals("北京市", ask.get("p"));
        assertEquals("北京市", ask.get("city"));
        assertEquals("东城区", ask.get("d"));
        assertEquals("北京", text(activity, R.id.tv_location));
        IStarCity saved = (IStarCity) PreferenceStore.getObject(app(), "city_obj");
        assertEquals("101010100", saved.getCityID());
        // The saved label joins the province, city and district names with underscores.
        assertEquals("北京市_北京市_东城区", saved.getLabel());
        ShadowToast.reset();
        activity.onReceiveLocation(null); // the location SDK's answer to a fix that failed outright
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());

        // the next start finds the user elsewhere: the weather follows the fix, not the saved city
        resetSingletons();
        app().onCreate();
        setLocationFix(31.23, 121.47, "上海市", "上海市", "黄浦区");
        activity = startApp();
        ask = lastWeatherAsk();
        assertEquals("31.23", ask.get("la"));
        assertEquals("121.47", ask.get("lo"));
        assertEquals("上海市", ask.get("city"));
        assertEquals("上海", text(activity, R.id.tv_location));
        assertEquals("18", text(activity, R.id.tv_weather_tem));
        saved = (IStarCity) PreferenceStore.getObject(app(), "city_obj");
        assertEquals("上海市_上海市_黄浦区", saved.getLabel());
        // The new fix wins over the city saved at the earlier start, so the current city becomes
        // Shanghai.
        assertEquals(SH, WeatherService.getInstance().getCurrentCity().getCityID());
    }

    /** The parameters of the latest weather request, decoded. */
    private static Map<String, String> lastWeatherAsk() {
        List<Map<String, String>> asks = server.queriesTo("/weather");
        return asks.get(asks.size() - 1);
    }

    @Test
    public void searchedCityBecomesTheCurrentCity() {
        saveCity("101010100", "北京");
        IStarCityLst history = new IStarCityLst();
        history.setCitys(new ArrayList<IStarCity>());
        for (String[] c : new String[][]{{"101280101", "广州"}, {SH, "上海"}}) {
            IStarCity city = new IStarCity();
            city.setCityID(c[0]);
            city.setName(c[1]);
            history.getCitys().add(city);
        }
        // The history is saved before the start; the search page then lists the current city
        // followed by this history: 北京, 广州, 上海.
        PreferenceStore.putObject(app(), "cities", history);
        IStartActivity activity = startApp();
        assertEquals("北京", text(activity, R.id.tv_location));

        activity.findViewById(R.id.ly_location_container).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchLocationActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The location click opens SearchLocationActivity for a result with request code 2.
        assertEquals(2, opened.requestCode);
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, opened.intent)
                .setup().get();
        View page = search.getWindow().getDecorView();
        final ListView list = findAll(page, ListView.class).get(0);
        assertEquals(Arrays.asList("北京", "广州", "上海"), items(list));
        EditText keyword = findAll(page, EditText.class).get(0);
        Button searchButton = button(page, "搜索");
        searchButton.performClick();
        settle();
        assertEquals("请输入城市名称", ShadowToast.getTextOfLatestToast());
        // An empty keyword only shows "请输入城市名称" and sends no search request.
        assertTrue(server.requestsTo("/weather/search").isEmpty());

        keyword.setText("上海");
        searchButton.performClick();
        // The search answers on another thread, so the test waits until the list holds exactly the
        // one result.
        waitFor("search result", () -> items(list).equals(Collections.singletonList("上海")));
        list.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        int before = weatherAsks();
        // Hands the search's result back to the main activity as a real return from it would.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        settle();
        List<String> asks = server.requestsTo("/weather");
        assertEquals(before + 1, asks.size());
        // Exactly one new weather request is sent, and it is for the chosen city.
        assertTrue(asks.get(before).contains("c=" + SH));
        assertEquals("上海", text(activity, R.id.tv_location));
        assertEquals("18", text(activity, R.id.tv_weather_tem));
        assertEquals(SH, WeatherService.getInstance().getCurrentCity().getCityID());
        IStarCity saved = (IStarCity) PreferenceStore.getObject(app(), "city_obj");
        assertEquals(SH, saved.getCityID());
        // A city picked from search is saved with the label "search".
        assertEquals("search", saved.getLabel());
        IStarCityLst now = (IStarCityLst) PreferenceStore.getObject(app(), "cities");
        List<String> names = new ArrayList<String>();
        for (IStarCity city : now.getCitys()) names.add(city.getName());
        // The chosen city moves to the front of the history and is not added a second time.
        assertEquals(Arrays.asList("上海", "北京", "广州"), names);
    }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static Button button(View root, String label) {
        // contentEquals compares the label with the button's CharSequence text without converting
        // it first.
        for (Button b : findAll(root, Button.class)) if (label.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + label);
    }

    @Test
    public void serverErrorsShowAndRefreshAndStaleWeatherAskAgain() throws Exception {
        saveCity(SH, "上海");
        // The server's real answer is fetched and then aged: g_time two hours back in seconds,
        // "ut" two hours back and the temperature set to "5".
        JSONObject answer = new JSONObject(CommonParams.request("http://app-server.example/weather",
                new HashMap<String, String>(Collections.singletonMap("c", SH))));
        answer.put("g_time", (int) (System.currentTimeMillis() / 1000L) - 7200);
        answer.getJSONObject("weather").put("ut", time(7200 * 1000L)).put("tp", "5");
        // Written as the cache, it lets the start show "5" at once while its age makes the app ask
        // again.
        FileCache.write(CACHE, answer.toString());
        server.requests.clear();
        server.failStatus = 500;

        IStartActivity activity = startApp();
        assertEquals(1, weatherAsks());
        assertEquals("5", text(activity, R.id.tv_weather_tem));
        // A 500 answer shows "请求失败" and the refresh button.
        assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
        View refresh = activity.findViewById(R.id.btn_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        settle();
        assertEquals(2, weatherAsks());
        // Each failed refresh asks again and shows one more toast, and the button stays.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        String port = System.getProperty("http.proxyPort");
        // A port with no listener makes the connection itself fail; the finally block restores the
        // old value so later requests work again.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        try {
            refresh.performClick();
            settle();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // A failed connection shows "连接服务器失败", not the toast for an error status.
        assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());

        server.failStatus = 0;
        pauseAndResume(activity);
        assertEquals(3, weatherAsks());
        assertEquals("18", text(activity, R.id.tv_weather_tem));
        // Once the server answers, resuming asks again because the shown weather is stale, shows
        // the fresh "18" and hides the button.
        assertEquals(View.GONE, refresh.getVisibility());
        pauseAndResume(activity);
        // The second resume asks nothing because the weather is now fresh.
        assertEquals(3, weatherAsks());
    }

    @Test
    public void notReadyCityIsAskedThreeMoreTimesThenFails() {
        // The fake server answers for Shanghai as not ready.
        server.notReadyCities.add(SH);
        saveCity(SH, "上海");
        IStartActivity activity = startApp();
        final int started = weatherAsks();
        // When startApp returns, between one and three asks have happened, depending on timing.
        assertTrue(started >= 1 && started < 4);
        waitFor("the next ask", () -> {
            // Each check moves the clock 50 ms so the next retry can come due.
            idleFor(50);
            return weatherAsks() > started;
        });
        settle();
        for (int asks = started + 1; asks < 4; asks++) {
            assertEquals(View.GONE, activity.findViewById(R.id.btn_refresh).getVisibility());
            // No ask after 1900 ms but one after 2000 ms: retries come two seconds apart, up to
            // four asks in all.
            idleFor(1900);
            settle();
            assertEquals(asks, weatherAsks());
            idleFor(100);
            settle();
            assertEquals(asks + 1, weatherAsks());
        }
        idleFor(5000);
        settle();
        assertEquals(4, weatherAsks());
        // After three retries no fifth ask is sent, and the refresh button appears for the user to
        // try again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_refresh).getVisibility());
    }

    @Test
    public void requestMapsFailuresToCodesAndUpdateTimeExpires() throws Exception {
        try {
            CommonParams.request("http://app-server.example/nothing");
            fail();
        } catch (ApiException e) {
            // An unknown path ends in an ApiException carrying the HTTP status, 404.
            assertEquals(404, e.getCode());
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        try {
            CommonParams.request("http://app-server.example/weather");
            fail();
        } catch (ApiException e) {
            // A failed connection is reported as code 405.
            assertEquals(405, e.getCode());
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }

        // The limit is in seconds: a time exactly 3600 s old is expired, 3590 s is not, and a
        // future time is not.
        assertTrue(WeatherInfo.isExpired(time(3600 * 1000L), 3600));
        assertFalse(WeatherInfo.isExpired(time(3590 * 1000L), 3600));
        assertFalse(WeatherInfo.isExpired(time(-600 * 1000L), 3600));
        assertTrue(WeatherInfo.isExpired("", 3600));
        // A time that cannot be parsed, such as "yesterday", counts as expired.
        assertTrue(WeatherInfo.isExpired("yesterday", 3600));

        // A weather object with only city and wt still parses, with the city name kept.
        WeatherInfo noColours = WeatherInfo.parseObject("{\"city_code\":0,\"city_id\":\"" + SH
                + "\",\"weather\":{\"city\":\"上海\",\"wt\":\"01\"}}");
        assertNotNull(noColours);
        assertEquals("上海", noColours.getCity());
    }

    /** The header's rain and snow: on screen, at most five splash flowers, and stopped with their timer. */
    @Test
    public void rainAndSnowScenesStayOnScreenAndStopWithTheirTimer() {
        IStartActivity activity = startApp();
        WeatherAnimateParentView sky = new WeatherAnimateParentView(activity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        sky.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(332, View.MeasureSpec.EXACTLY));
        sky.layout(0, 0, width, 332);
        // The view is never attached, so it is measured, laid out and given its height by hand
        // before any drop is spawned.
        sky.updateHeight(332);
        for (int i = 0; i < 40; i++) {
            sky.spawnRainDrop();
            sky.spawnSnow();
        }
        // Views whose fall has ended are removed, so only running drops are found here.
        List<View> drops = findAll(sky, View.class); // an ended fall removes its view
        int moving = 0;
        for (View child : drops) {
            Animation fall = child.getAnimation();
            if (fall == null) continue;
            int left = ((RelativeLayout.LayoutParams) child.getLayoutParams()).leftMargin;
            // Initialized with the full width and 332 px of height as the parent size, like the
            // drop's own box.
            fall.initialize(1, 1, width, 332);
            fall.setStartTime(0);
            for (long at : new long[]{0, fall.getDuration()}) {
                Transformation t = new Transformation();
                fall.getTransformation(at, t);
                float[] m = new float[9];
                t.getMatrix().getValues(m);
                // The on-screen x is the drop's left margin plus the animation's translation,
                // checked at the start and the end of the fall.
                float x = left + m[Matrix.MTRANS_X];
                assertTrue("x " + x + " of " + width, x >= 0 && x <= width);
            }
            moving++;
        }
        // More than 40 of the 80 spawned drops must still be falling.
        assertTrue(moving > 40);

        for (int i = 0; i < 10; i++) sky.addFlower(100, 300);
        sky.removeExpiredFlowers(5);
        sky.addFlower(100, 300);
        int flowers = 0;
        for (ImageView view : findAll(sky, ImageView.class)) {
            flowers += view.getDrawable() instanceof AnimationDrawable ? 1 : 0;
        }
        // After ten flowers, the removal call and one more flower, exactly five flowers with an
        // AnimationDrawable are left.
        assertEquals(5, flowers);

        sky.startRainTimer(10);
        sleep(1400);
        // The timer keeps message 2 pending on the view's handler after 1400 ms of real time.
        assertTrue(sky.handler.hasMessages(2));
        sky.stopAnimations();
        sleep(600);
        // stopAnimations removes it, and 600 ms later no message 2 is pending.
        assertFalse(sky.handler.hasMessages(2));
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket at once leaves that port
        // with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
