/*
 * Checks the weather trend panel opened from the calendar header. openTrend taps the header's
 * weather area, panel finds the WeatherTrendLayout in the window, and its parent FrameLayout is
 * the dimmed area laid over the app. Trend answers are saved in a FileCache file with the city id
 * and an update time; the tests check that file or pre-fill it to show no request is sent. Charts
 * are drawn into bitmaps so pixels of the point color can be counted.
 */
package com.veltetro.istar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.ui.view.ViewWeatherTrend;
import com.veltetro.istar.ui.view.WeatherTopLayout;
import com.veltetro.istar.ui.view.WeatherTrendLayout;
import com.veltetro.istar.ui.view.WthAnimSurfaceView;
import com.veltetro.istar.util.FileCache;
import com.veltetro.zaerrstrear.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics make Canvas draw real pixels, which the pixel scans below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendTest extends AppTestBase {

    private static IStartActivity startWithCity() {
        // The trend request is expected to carry this id as c=101270101.
        saveCity("101270101", "成都");
        return startApp();
    }

    private static WeatherTopLayout header(IStartActivity activity) {
        return findAll(activity.calendarFragment.getView(), WeatherTopLayout.class).get(0);
    }

    /** Taps the weather area of the header, as the user opens the trend panel. */
    private static void openTrend(IStartActivity activity) {
        header(activity).findViewById(R.id.ly_wth_container).performClick();
        settle();
    }

    private static FrameLayout dimArea(IStartActivity activity) {
        return (FrameLayout) panel(activity).getParent();
    }

    private static WeatherTrendLayout panel(IStartActivity activity) {
        return findAll(activity.getWindow().getDecorView(), WeatherTrendLayout.class).get(0);
    }

    private static boolean headerAnimating(IStartActivity activity) {
        // The header's animation is stopped while the panel is open and restarted on close, as the
        // second test asserts.
        return findAll(header(activity), WthAnimSurfaceView.class).get(0).isAnimating();
    }

    @Test
    public void weatherTapShowsTheCityTrendAndReusesItWithinFiveMinutes() {
        IStartActivity activity = startWithCity();
        openTrend(activity);
        assertEquals(1, server.requestsTo("/weather/queryTrend").size());
        assertTrue(server.requestsTo("/weather/queryTrend").get(0).contains("c=101270101"));
        // The answer is saved to the trend cache file together with the city id.
        assertTrue(FileCache.read("/istar-file/config_cache_trend").contains("101270101"));
        assertTrue(panel(activity).isShowing() && dimArea(activity).isShown());

        // drawn as the window draws it, from the dimmed area over the app down to the chart
        View screen = dimArea(activity);
        // Drawing the dim area paints everything under it down to the chart, as the window would.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int points = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                // Only pixels exactly equal to the point color count; any count above zero passes.
                points += drawn.getPixel(x, y) == 0xFF336699 ? 1 : 0;
            }
        }
        assertTrue("the trend points are drawn on the screen", points > 0);

        activity.onClose();
        idleFor(500);
        openTrend(activity);
        // Reopening after closing sends no second request because the saved answer is recent.
        assertEquals(1, server.requestsTo("/weather/queryTrend").size());
    }

    @Test
    public void closeBackOrDimTapHideThePanelAndRestartTheHeader() {
        IStartActivity activity = startWithCity();
        openTrend(activity);
        assertFalse(headerAnimating(activity));
        panel(activity).findViewById(R.id.btn_close).performClick();
        assertTrue(headerAnimating(activity));
        idleFor(500);
        // 500 ms after the close click the dim area is GONE.
        assertEquals(View.GONE, dimArea(activity).getVisibility());

        openTrend(activity);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With the panel open, back closes it and restarts the header instead of showing the exit
        // tip.
        assertFalse(panel(activity).isShowing());
        assertTrue(headerAnimating(activity));

        openTrend(activity);
        dimArea(activity).performClick();
        assertFalse(panel(activity).isShowing());

        ShadowToast.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Once the panel is closed, back reaches the activity again: the exit tip shows and
        // nothing finishes.
        assertEquals(app().getString(R.string.back_app_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSpanUnderOneDegreeKeepsEveryPointInTheChart() {
        // "ut" is set to now so the saved trend counts as fresh and no request is sent, as
        // asserted below.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Temperatures 10, 10.5 and 10 give a span of only half a degree; each of the three points
        // must still fall between scopeTop and zeroLine.
        FileCache.write("/istar-file/config_cache_trend", "{\"city_id\":\"101270101\",\"ut\":\"" + now
                + "\",\"list\":[{\"date\":\"00\",\"temp\":10},{\"date\":\"01\",\"temp\":10.5},"
                + "{\"date\":\"00\",\"temp\":10}]}");
        IStartActivity activity = startWithCity();
        openTrend(activity);
        assertEquals(0, server.requestsTo("/weather/queryTrend").size());
        ViewWeatherTrend chart = findAll(panel(activity), ViewWeatherTrend.class).get(0);
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        int top = ReflectionHelpers.getField(chart, "scopeTop");
        int zero = ReflectionHelpers.getField(chart, "zeroLine");
        float left = ReflectionHelpers.<Integer>getField(chart, "marginLeft");
        // These private layout values are read by reflection to locate each column's center.
        float column = ReflectionHelpers.getField(chart, "columnWidth");
        for (int i = 0; i < 3; i++) {
            // Column centers are marginLeft + i·columnWidth + columnWidth/2, e.g. marginLeft 40
            // and columnWidth 100 give 90, 190 and 290.
            int x = (int) (left + i * column + column / 2);
            boolean point = false;
            for (int dx = -10; dx <= 10; dx++) {
                // The search box is 10 px either side of the center and from 10 px above the top
                // to 10 px below the zero line; Math.max keeps y from going below 0.
                for (int y = Math.max(0, top - 10); y <= zero + 10; y++) {
                    point |= drawn.getPixel(x + dx, y) == 0xFF336699;
                }
            }
            assertTrue("point " + i + " between the chart's top and its zero line", point);
        }
    }

    @Test
    public void withoutACityTheTrendAsksNothing() {
        IStartActivity activity = startApp();
        openTrend(activity);
        assertEquals(app().getString(R.string.no_city_tips), ShadowToast.getTextOfLatestToast());
        // Without a saved city the panel shows no_city_tips and sends no trend request.
        assertEquals(0, server.requestsTo("/weather/queryTrend").size());
    }
}
