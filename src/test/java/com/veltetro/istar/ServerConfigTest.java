/*
 * Checks how the server's /config answers reach the screen and persist across process starts.
 * Holidays are fetched per year and cached in a file named after the year, and a refresh sends the
 * app's part versions and applies the newer banner, festival and tile-layout parts. Tests edit the
 * fake server's config JSON through newerParts or directly, then simulate a later start with
 * newProcess. configQueries reads what the server received, telling refreshes from holiday fetches
 * only by the "first" key. The splash test follows the loading image from download to its
 * MD5-named cache file and its time on screen at the next start.
 */
package com.veltetro.istar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veltetro.istar.ads.AdManager;
import com.veltetro.istar.navigation.WebLauncher;
import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.ui.WebActivity;
import com.veltetro.istar.ui.view.CalendarDayView;
import com.veltetro.istar.util.CalendarManager;
import com.veltetro.istar.util.PreferenceStore;
import com.veltetro.zaerrstrear.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerConfigTest extends AppTestBase {
    /**
     * The festival entry and the 发现 tile both carry this URL, and the tests compare it exactly
     * against the Intent extra, so it must stay byte-for-byte what the config holds.
     */
    private static final String FES_URL = "http://m.service.example/fes?title=读书日";
    /**
     * The refresh test first asserts the banner is not already this color, so the later wait
     * proves the refresh changed it.
     */
    private static final String NEW = "#aa5500";
    /**
     * Read once when the class loads, so every test shares one day; YEAR names the holiday cache
     * file and is the expected "y" of the first holiday fetch.
     */
    private static final Calendar TODAY = Calendar.getInstance();
    private static final int YEAR = TODAY.get(Calendar.YEAR);

    /** The next start of the app's process: singletons reset as AppTestBase does, the Application created again. */
    static void newProcess() throws Exception {
        resetSingletons();
        // The same Application object runs onCreate again, so files and preferences written during
        // the earlier "process" are still there for the next start to read.
        app().onCreate();
    }

    /** Waits for the answer to the holiday fetch of the process's own start (the Application's). */
    static File startAnswered() {
        // The name joins the prefix and YEAR with no separator; the file's appearance is taken as
        // the sign that the start's own fetch was answered.
        File cache = new File(app().getFilesDir(), "config_cache_holiday" + YEAR);
        waitFor("the start's config", cache::isFile);
        return cache;
    }

    /** The server's config: a banner, a festival today and a one-tile 发现 layout, each newer than the app's. */
    private static void newerParts(String... banner) {
        // Versions are written above the app's own: before any refresh the app sends v03 and v05
        // as "1", and after applying these parts it sends v04 as "3" and v03, v05 as "2".
        ObjectNode b = server.config.putObject("calendar_banner").put("version", 2);
        // Banner arguments are read four at a time as type, url, start and end, so ("color", NEW,
        // "-1", "30") makes one color entry with stime -1 and etime 30; a count that is not a
        // multiple of four ends in an index error.
        for (int i = 0; i < banner.length; i += 4) {
            b.withArray("list").addObject().put("type", banner[i]).put("url", banner[i + 1])
                    .put("stime", Integer.parseInt(banner[i + 2])).put("etime", Integer.parseInt(banner[i + 3]));
        }
        // Offset 0 puts the festival on today, which the next-start test checks through today's
        // cell showing its name.
        server.config.putObject("festival").put("version", 2).putArray("fes").addObject()
                .put("offset", 0).put("name", "读书日").put("url", FES_URL);
        // The "bg" name is matched later by resource id against R.drawable.ic_direct_def on the
        // single tile.
        server.config.putObject("amusing").put("version", 3).putArray("lineLst").addObject().put("mode", " 1")
                .putArray("lst").addObject().put("title", "热点").put("bg", "ic_direct_def").put("url", FES_URL);
    }

    /** The queries of the /config requests, the refreshes (with "first") or the holiday fetches. */
    private static List<Map<String, String>> configQueries(boolean refresh) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> q : server.queriesTo("/config")) {
            // A query with "first" counts as a refresh and one without as a holiday fetch; the
            // comparison with refresh picks one side, keeping the server's order.
            if (q.containsKey("first") == refresh) out.add(q);
        }
        return out;
    }

    private static Map<String, String> lastRefresh() {
        List<Map<String, String>> sent = configQueries(true);
        // Throws if no refresh was sent yet, so callers wait for the refresh before reading it.
        return sent.get(sent.size() - 1);
    }

    private static CalendarDayView cell(IStartActivity activity, int day) {
        for (CalendarDayView v : findAll(activity.calendarFragment.calendarAdapter.getCurrentPage(), CalendarDayView.class)) {
            CalendarManager.CalendarCache c = v.getCalendarCache();
            // Only cells whose cache flag is 0 count, because a 42-cell page can show the same day
            // number more than once.
            if (c.flag == 0 && c.day == day) return v;
        }
        throw new AssertionError("no day " + day);
    }

    private static int bannerColor(IStartActivity activity) {
        Drawable bg = activity.findViewById(R.id.img_scale_calendar).getBackground();
        // A background that is not a plain color reads as 0, so a comparison with a parsed color
        // fails instead of throwing.
        return bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : 0;
    }

    @Test
    public void firstStartFetchesAndCachesHolidaysNextStartReadsTheCache() throws Exception {
        // Waiting for the start's own answer first keeps its cache write from landing after the
        // delete below.
        File cache = startAnswered();
        String mm = String.format("%02d", TODAY.get(Calendar.MONTH) + 1);
        // with() creates the holidays and years objects if they are absent; "a" gets the 1st and
        // "b" the 2nd of this month, e.g. month index 3 gives mm "04".
        ObjectNode h = server.config.with("holidays").with("years").putObject(String.valueOf(YEAR)).put("version", 4);
        h.putArray("a").add(mm + "-01");
        h.putArray("b").add(mm + "-02");
        // Deleting the cache and clearing the request log makes the next process fetch again and
        // lets configQueries see only its requests.
        assertTrue(cache.delete());
        server.requests.clear();
        final List<Integer> heard = new ArrayList<Integer>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each holiday broadcast carries the fetched year, so heard can be matched one for
                // one against the fetches sent.
                heard.add(intent.getIntExtra("year", 0));
            }
        };
        newProcess();
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter("broad_cast_holiday"));
        IStartActivity first = startApp();
        final List<Map<String, String>> fetches = configQueries(false);
        // Comparing counts rather than expecting one keeps the wait correct whether one or two
        // years are fetched.
        waitFor("holidays", () -> heard.size() == fetches.size()); // December and January fetch a second year
        assertEquals(String.valueOf(YEAR), fetches.get(0).get("y"));
        assertTrue(heard.contains(YEAR));
        assertTrue(cache.isFile());
        // The date listed under "a" shows "休" and the one under "b" shows "班".
        assertTrue(visibleTexts(cell(first, 1)).contains("休"));
        assertTrue(visibleTexts(cell(first, 2)).contains("班"));
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);

        newProcess();
        IStartActivity next = startApp();
        // fetches is a list built earlier and configQueries builds a new one, so equality means
        // this start sent no holiday fetch and drew the marks from the cache file.
        assertEquals(fetches, configQueries(false));
        assertTrue(visibleTexts(cell(next, 1)).contains("休"));
        assertTrue(visibleTexts(cell(next, 2)).contains("班"));
    }

    @Test
    public void refreshSendsTheVersionsAndAppliesTheNewerParts() throws Exception {
        final IStartActivity activity = startApp();
        newerParts("color", NEW, "-1", "30");
        assertTrue(bannerColor(activity) != Color.parseColor(NEW));
        // Five seconds of clock are given for the refresh to be sent; the wait then holds only
        // once the new color is applied.
        idleFor(5000);
        waitFor("the refresh", () -> bannerColor(activity) == Color.parseColor(NEW));
        Map<String, String> q = lastRefresh();
        // These keys are only checked for presence, while v03 and v05 are still "1", the versions
        // the app holds before applying any server part.
        for (String key : new String[]{"v02", "v04", "first", "ad"}) assertTrue(key, q.containsKey(key));
        assertEquals("1", q.get("v03"));
        assertEquals("1", q.get("v05"));
        assertEquals("bd", q.get("ch"));
        // The description click opening WebActivity with FES_URL shows that today's festival from
        // the config was applied.
        activity.findViewById(R.id.tv_calendar_des).performClick();
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(FES_URL, web.getStringExtra("url"));

        // Tab 1 holds the tile layout; one row whose first tile shows the drawable named by "bg"
        // proves the layout part was applied.
        activity.bottomContainer.getChildAt(1).performClick();
        settle();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.ly_container);
        assertEquals(1, rows.getChildCount());
        ImageView tile = (ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.ic_direct_def, shadowOf(tile.getDrawable()).getCreatedFromResId());

        assertTrue(AdManager.getInstance().isAdShow());
        // The ad flag is both live in AdManager and saved under "ad-show", which lets the next
        // start show ads before any refresh.
        assertTrue(app().getSharedPreferences("istar", 0).getBoolean("ad-show", false));
    }

    @Test
    public void nextStartUsesTheCachedPartsAndSendsTheirVersions() throws Exception {
        final IStartActivity first = startApp();
        newerParts("color", NEW, "-1", "30");
        idleFor(5000);
        waitFor("the refresh", () -> bannerColor(first) == Color.parseColor(NEW));
        newProcess();
        IStartActivity next = startApp();
        // At the next start, today's festival and the banner color come from the cached parts
        // before any refresh is sent.
        assertTrue(visibleTexts(cell(next, TODAY.get(Calendar.DAY_OF_MONTH))).contains("读书日"));
        assertEquals(Color.parseColor(NEW), bannerColor(next));
        assertTrue(AdManager.getInstance().isAdShow());
        idleFor(5000);
        // Requests were not cleared, so a count of 2 means the first process's refresh plus this
        // one's.
        waitFor("the next refresh", () -> configQueries(true).size() == 2);
        Map<String, String> q = lastRefresh();
        assertEquals("2", q.get("v03"));
        assertEquals("3", q.get("v04"));
        assertEquals("2", q.get("v05"));
    }

    @Test
    public void onlyABannerWithinItsDaysIsShownAndAUrlBannerLoadsItsImage() throws Exception {
        IStartActivity activity = startApp();
        // Three banners: a url one spanning -1 to 0 and two color ones spanning 1 to 30 and -30 to
        // -1; the test expects only the url one, the one whose span holds 0, to be shown.
        newerParts("url", "", "-1", "0", "color", "#ff0000", "1", "30", "color", "#00ff00", "-30", "-1");
        int before = bannerColor(activity);
        idleFor(5000);
        final ImageView picture = (ImageView) activity.findViewById(R.id.img_scale_calendar);
        waitFor("banner image", () -> { // Picasso's dispatcher batches its answers on the clock
            idleFor(100);
            return picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null;
        });
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // The color is unchanged, so neither color banner outside today's span was applied.
        assertEquals(before, bannerColor(activity));
    }

    @Test
    public void splashImageIsFetchedAndShownForThreeSecondsAtTheNextStart() throws Exception {
        ShadowChoreographer.setPaused(true); // frames wait for the clock instead of moving it
        View loading = startApp().findViewById(R.id.rl_loading);
        ImageView image = (ImageView) loading.findViewById(R.id.img_loading);
        // At a first start no splash has been downloaded, so the default drawable is set and the
        // loading view is already gone.
        assertEquals(R.drawable.loading_def, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, loading.getVisibility());
        ShadowChoreographer.setPaused(false);
        idleFor(5000);
        // The refresh stored the splash URL in preferences; the wait holds once WebLauncher can
        // load that URL.
        String url = PreferenceStore.getLoadingImageUrl(app());
        waitFor("splash image", () -> new WebLauncher().loadBitmap(url) != null);
        assertEquals(1, server.requestsTo("/img/splash.png").size());
        // The cache file name is the lowercase hex MD5 of the URL's UTF-8 bytes; %032x pads with
        // zeros because BigInteger drops leading ones.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
        assertTrue(md5, new File(app().getCacheDir(), md5).isFile());

        newProcess();
        ShadowChoreographer.setPaused(true);
        loading = startApp().findViewById(R.id.rl_loading);
        image = (ImageView) loading.findViewById(R.id.img_loading);
        // At the next start the cached bitmap replaces the default, with frames paused so the
        // loading view is checked before any frame runs.
        assertEquals(36, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        idleFor(1400);
        // The view is still up after 1400 ms of clock and gone 200 ms later.
        assertEquals(View.VISIBLE, loading.getVisibility());
        idleFor(200);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
