/*
 * A plain first start shows the calendar tab on the current month, its page of 42 day cells with
 * today selected, under an IStarApplication.
 */
package com.veltetro.istar;

import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.ui.view.CalendarDayView;
import com.veltetro.istar.ui.view.CalendarPager;
import com.veltetro.istar.util.CalendarManager;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsThisMonthWithTodaySelected() {
        IStartActivity activity = startApp();
        assertTrue(activity.getApplication() instanceof IStarApplication);
        CalendarPager page = activity.calendarFragment.calendarAdapter.getCurrentPage();
        List<CalendarDayView> cells = findAll(page, CalendarDayView.class);
        // 42 cells are six rows of seven, whatever the month's length.
        assertEquals(42, cells.size());
        CalendarDayView selected = page.getCurrentSelect();
        assertNotNull(selected);
        assertTrue(selected.isSelected() && selected.isToday());
        Calendar today = Calendar.getInstance();
        CalendarManager.CalendarCache day = selected.getCalendarCache();
        // The cell's month is 1-based while Calendar.MONTH is 0-based, hence the +1.
        assertEquals(today.get(Calendar.MONTH) + 1, day.month);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), day.day);
    }
}
