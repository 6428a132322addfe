/*
 * Base for Robolectric tests that start the whole app against a local AppServer, with one server
 * per test class and a fresh one after every test. After each test it clears the geocoder answer,
 * nulls the static singleton fields of the app's managers, Picasso and LocalBroadcastManager, and
 * restarts the server, so no test sees another's cached state. Tests first set preferences and a
 * location fix and then call startApp, which binds the service, gives it the geocoder answer and
 * drives the main looper through the start. Afterwards, settle, idleFor and waitFor advance the
 * looper while background work and server calls finish.
 */
package com.veltetro.istar;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.service.IStartService;
import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.util.PreferenceStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import appserver.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would, its server the stand-in: a fresh server and fresh process-wide
 * state for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Replaced by resetProcess after every test, so tests must read this field each time instead
     * of keeping the old reference.
     */
    protected static AppServer server;
    /** what the device's geocoder finds at the fix, handed to the app's service at start */
    private static final List<Address> geocoderAnswer = new ArrayList<Address>();

    @BeforeClass
    public static void startServer() {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void resetProcess() throws Exception {
        // Cleared first, so a fix set by one test gives no geocoder result to the next test's
        // service.
        geocoderAnswer.clear();
        resetSingletons();
        // Restarted rather than reused, so the recorded requests and the edited config of one test
        // never reach the next.
        server.stop();
        server = AppServer.start();
    }

    /** Drops the process-wide state, as a new process of the app starts without it. */
    protected static void resetSingletons() throws Exception {
        // Each class is loaded by name and its static field named instance is set to null. A class
        // without that field makes getDeclaredField throw, which fails the after step.
        for (String name : new String[]{"service.WeatherService", "config.ServerConfig", "util.CalendarManager",
                "config2.IStarConfig", "ads.AdManager"}) {
            setStatic(Class.forName("com.veltetro.istar." + name), "instance", null);
        }
        // These libraries keep their own instances in static fields, which are cleared the same
        // way.
        setStatic(com.squareup.picasso.Picasso.class, "singleton", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    protected static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        // setAccessible lets the reflective write reach the field whatever its access modifier is.
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A city chosen by search and saved, as the app saves the current city. */
    protected static void saveCity(String id, String name) {
        IStarCity city = new IStarCity();
        city.setCityID(id);
        city.setName(name);
        city.setLabel("search");
        // Stored under city_obj, the preference the app reads its current city from, so it must be
        // called before startApp.
        PreferenceStore.putObject(app(), "city_obj", city);
    }

    /**
     * The last known fix the device reports, as Android's LocationManager would, and the province,
     * city and district its geocoder finds there (none when not given).
     */
    protected static void setLocationFix(double latitude, double longitude, String... placeNames) {
        // The permission is granted before the fix is set, so code that checks
        // ACCESS_FINE_LOCATION finds it before reading the last known location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        geocoderAnswer.clear();
        // An address is built only from exactly three names: province, city and district. Any
        // other count, including none as in setLocationFix(39.90, 116.40), leaves the geocoder
        // answer empty.
        if (placeNames.length == 3) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea(placeNames[0]);
            address.setLocality(placeNames[1]);
            address.setSubLocality(placeNames[2]);
            geocoderAnswer.add(address);
        }
    }

    /** Launches IStartActivity with its service bound, and lets the start run (loading screen included). */
    protected static IStartActivity startApp() {
        // The service is created here and registered as the binding target, so the activity's
        // bindService connects to this very instance.
        IStartService service = Robolectric.buildService(IStartService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), IStartService.class), service.onBind(null));
        // The answer goes into the service's own geocoder field before the activity starts, so the
        // lookup done at start sees the list built by setLocationFix.
        shadowOf((Geocoder) ReflectionHelpers.getField(service, "geocoder")).setFromLocation(geocoderAnswer);
        ActivityController<IStartActivity> controller = Robolectric.buildActivity(IStartActivity.class).setup();
        IStartActivity activity = controller.get();
        // The first settle covers the start's requests. Then 1.5 s of looper time runs delayed
        // posts such as the loading screen's, and a second settle handles the work those posts
        // trigger.
        settle();
        idleFor(1500);
        settle();
        return activity;
    }

    /** Runs the main looper until background requests and their callbacks are done. */
    protected static void settle() {
        // Twenty rounds of a 25 ms real sleep followed by a main-looper idle give background
        // threads about half a second of wall time to post their callbacks. Slower work needs
        // waitFor.
        for (int i = 0; i < 20; i++) {
            sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    protected static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs the posts due within that time,
        // without any real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time because background threads run in real time while the
        // looper is driven by hand.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition become assertion failures. The AssertionError
            // from fail is an Error, so it passes through without being wrapped.
            throw new AssertionError(e);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the caller goes on without the full sleep.
            Thread.currentThread().interrupt();
        }
    }

    /** Every view below root of the given type, in drawing order. */
    protected static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    /**
     * Walks the tree depth-first, with a parent before its children in child-index order, so a
     * matching group comes before any matching views inside it.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** The texts of the shown TextViews below root. */
    protected static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : findAll(root, TextView.class)) {
            // isShown needs the view and all its ancestors to be visible, so text inside a gone or
            // invisible container is skipped, and so are empty texts.
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
