/*
 * Covers the bottom tab bar, the update offer and the back-key exit. tapTab clicks a tab by index
 * and settles, and shown reads whichever fragment fills fl_container. The update tests depend on
 * the fake server's newestVersion: by default it is newer than the app, so the start shows the "新"
 * mark and the update dialog, while "1.0" makes the app current. setWifi changes only the active
 * network type, which decides whether confirming the update downloads at once or asks first.
 */
package com.veltetro.istar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.ui.home.AmusingFragment;
import com.veltetro.istar.ui.home.CalendarFragment;
import com.veltetro.istar.ui.home.MineFragment;
import com.veltetro.istar.ui.view.CalendarDayView;
import com.veltetro.zaerrstrear.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsUpdateTest extends AppTestBase {

    private static void tapTab(IStartActivity activity, int position) {
        // Index 0 is the calendar, 1 AmusingFragment and 2 MineFragment, as the first test
        // asserts.
        activity.bottomContainer.getChildAt(position).performClick();
        settle();
    }

    private static Fragment shown(IStartActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    @Test
    public void tabsReplaceTheCalendarAndBringItBack() {
        IStartActivity activity = startApp();
        tapTab(activity, 1);
        assertTrue(shown(activity) instanceof AmusingFragment);
        tapTab(activity, 2);
        assertTrue(shown(activity) instanceof MineFragment);
        tapTab(activity, 0);
        idleFor(100);
        assertTrue(shown(activity) instanceof CalendarFragment);
        // After coming back the calendar is whole again: two top pages with the first shown, today
        // selected and a full 42-cell page.
        assertEquals(2, activity.calendarFragment.topPager.getChildCount());
        assertTrue(activity.calendarFragment.topPager.getChildAt(0).isShown());
        CalendarDayView today = activity.calendarFragment.calendarAdapter.getCurrentPage().getCurrentSelect();
        assertTrue(today.isShown() && today.isToday());
        assertEquals(42, findAll(activity.calendarFragment.calendarAdapter.getCurrentPage(), CalendarDayView.class).size());
    }

    private static boolean updateMarkShown(IStartActivity activity) {
        // The mark is found as the text "新" anywhere visible in the tab bar.
        return visibleTexts(activity.bottomContainer).contains("新");
    }

    private static void setWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both cases report a connected network; only the type differs, so the app sees a live
        // connection either way.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void newerVersionAtStartOffersTheUpdateAndInstallsItOnWifi() {
        setWifi(true);
        IStartActivity activity = startApp();
        assertTrue(updateMarkShown(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String messages = ((TextView) dialog.findViewById(R.id.tv_update_msg)).getText().toString();
        // The dialog lists the release notes of the newer version.
        assertTrue(messages.contains("修复了已知问题") && messages.contains("新增天气趋势图"));

        ((Button) dialog.findViewById(R.id.btn_sure)).performClick();
        // On wifi, confirming puts up a dialog with pb_loading, so the download starts without a
        // question.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pb_loading) != null);
        waitFor("the install request", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at the downloaded 4096-byte file, and the progress dialog
        // closes after it starts.
        assertEquals(4096, new File(install.getData().getPath()).length());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateWithoutWifiAsksFirstAndCancelCloses() {
        setWifi(false);
        IStartActivity activity = startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_sure).performClick();
        // On mobile data, confirming replaces the update dialog with an alert holding
        // no_wifi_update.
        assertEquals(app().getString(R.string.no_wifi_update),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(dialog.isShowing());

        // showUpdateDialog is called directly to reopen the dialog; cancel closes it and starts no
        // activity.
        activity.showUpdateDialog();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_cancel).performClick();
        settle();
        assertFalse(again.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkUpdateOnMineWithTheNewestVersionSaysSo() {
        // With "1.0" as the newest version the start shows no mark.
        server.newestVersion = "1.0";
        IStartActivity activity = startApp();
        assertFalse(updateMarkShown(activity));
        tapTab(activity, 2);
        View page = shown(activity).getView();
        Button check = findAll(page, Button.class).get(0);
        assertEquals("检查更新", check.getText().toString());
        check.performClick();
        settle();
        assertEquals(app().getString(R.string.new_version), ShadowToast.getTextOfLatestToast());
        // Two checks reach the server: one at start and one from the button.
        assertEquals(2, server.requestsTo("/weather/checkupdate").size());
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        server.newestVersion = "1.0";
        IStartActivity activity = startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app().getString(R.string.back_app_tips), ShadowToast.getTextOfLatestToast());
        // 3100 ms is past the three-second window, so the next press counts as a first press
        // again: a tip, no finish.
        idleFor(3100);
        ShadowToast.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The third press falls within three seconds of the second, so the activity finishes.
        assertTrue(activity.isFinishing());
    }
}
