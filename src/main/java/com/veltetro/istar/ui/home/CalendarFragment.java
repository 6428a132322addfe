/*
 * Drives a calendar screen made of a horizontal header pager, backed by CalendarPagerAdapter, and
 * a vertical month scroller, backed by MonthPagerAdapter. Choosing a month page, tapping a day or
 * picking a date all lead to refreshCalendarTop, which pushes the date, weekday, lunar text, day
 * details and yi-ji text into the header adapter. Weather info may arrive before or after the
 * views exist. It is kept in a field and applied to the header, the background and the month
 * adapter once they are present. On the first view creation the scroller is centered and a
 * countdown request is sent. onServiceResult parses the JSON reply into a header title.
 */
package com.veltetro.istar.ui.home;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.service.ConfigCallback;
import com.veltetro.istar.ui.SearchLocationActivity;
import com.veltetro.istar.ui.base.BaseFragment;
import com.veltetro.istar.ui.calendar.CalendarPagerAdapter;
import com.veltetro.istar.ui.calendar.MonthPagerAdapter;
import com.veltetro.istar.ui.view.CalendarDayView;
import com.veltetro.istar.ui.view.CalendarPager.ViewModeType;
import com.veltetro.istar.ui.view.VScrollerView;
import com.veltetro.istar.util.CalendarInfo;
import com.veltetro.istar.util.CalendarManager;
import com.veltetro.istar.util.CalendarManager.CalendarCache;
import com.veltetro.istar.util.CalendarUtil;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, ConfigCallback {

	/**
	 * Written from resources in onCreate into static fields, so every new instance overwrites the
	 * values shared by all instances.
	 */
	public static int calendarDaySize;
	public static float dayFontSize;
	public static float dayChineseSize;
	public static int calendarDayMarginTop;
	public static int weatherMarginBottom;
	public static int weatherIconLeft;

	public VScrollerView dateScroller;
	private RelativeLayout topContainer;

	public ViewPager topPager;
	/**
	 * Stays true until initViews has run once. Only that first pass centers the month scroller and
	 * sends the countdown request.
	 */
	public boolean firstLoad = true;

	/**
	 * Both adapters are created only when null, so they outlive onDestroyView and are reused when
	 * the view is created again.
	 */
	private CalendarPagerAdapter topAdapter;
	public MonthPagerAdapter calendarAdapter;
	private WeatherInfo weather;


	/**
	 * weatherCode comes from the latest weather in refreshWeatherTop and picks the background in
	 * refreshWeatherBackground.
	 */
	public String cityName;
	public String weatherCode;

	private CalendarListener listener;
	/**
	 * Timestamps of the lifecycle phases. The debug logs print the attach-to-create,
	 * create-to-view and inflate durations.
	 */
	long attachTime;
	long createTime;
	long viewCreateTime;
	long inflateDoneTime;

	public boolean attached = false;
	/**
	 * Set by setWeatherExpired. While it is true, setRefreshEnabled leaves the header's
	 * weather-enabled state unchanged.
	 */
	public boolean weatherExpired = false;

	public void setCalendarListener(CalendarListener callback) {
		listener = callback;
	}

	public static CalendarFragment newInstance() {
		Logger.error("CalendarFragment", "cycle--->newInstance");
		CalendarFragment fragment = new CalendarFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {

		super.onActivityCreated(bundle);
		Logger.error("CalendarFragment", "cycle--->onActivityCreated");

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.error("CalendarFragment", "cycle--->onAttach");
		// True from onAttach until onDetach.
		attached = true;
		attachTime = System.currentTimeMillis();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		attached = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.error("CalendarFragment", "cycle--->onCreate");
		if (savedInstanceState != null) {
			Logger.error("CalendarFragment", "cycle--->savedInstanceState not null");
		}

		calendarDaySize = getResources().getDimensionPixelSize(R.dimen.calendar_day_size);
		dayFontSize = getResources().getDimension(R.dimen.day_f_size);
		dayChineseSize = getResources().getDimension(R.dimen.day_china_size);
		calendarDayMarginTop = getResources().getDimensionPixelSize(R.dimen.calendar_day_margin_top);

		weatherMarginBottom = getResources().getDimensionPixelSize(R.dimen.weather_margin_bottom);
		weatherIconLeft = getResources().getDimensionPixelSize(R.dimen.weather_icon_left);

		createTime = System.currentTimeMillis();
		Logger.debug("CalendarFragment", "cycle--->time@ CalendarFragment  t(t2-t1)=" + (createTime - attachTime));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		Logger.error("CalendarFragment", "cycle--->onSaveInstanceState");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.error("CalendarFragment", "cycle--->onDestroyView");
		releaseTopAdapter();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	public void releaseTopAdapter() {
		// Relies on topAdapter, which initViews creates before any view can be destroyed.
		topAdapter.pauseWeather();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Logger.error("CalendarFragment", "cycle--->onCreateView id=" + getId());
		viewCreateTime = System.currentTimeMillis();
		Logger.debug("CalendarFragment", "cycle--->time@ CalendarFragment  t(t3-t2)="
				+ (viewCreateTime - createTime));
		View view = inflater.inflate(R.layout.fragment_calendar, container, false);
		inflateDoneTime = System.currentTimeMillis();
		Logger.debug("CalendarFragment", "cycle--->time@ CalendarFragment  t(t4-t3)="
				+ (inflateDoneTime - viewCreateTime));
		initViews(view);
		return view;
	}

	public void initViews(View view) {

		if (calendarAdapter == null) {
			calendarAdapter = new MonthPagerAdapter(getActivity(), this);
		}
		topContainer = (RelativeLayout) view.findViewById(R.id.rl_top_container);
		dateScroller = (VScrollerView) view.findViewById(R.id.vp_container);
		topPager = (ViewPager) view.findViewById(R.id.vp_top);
		if (topAdapter == null) {
			topAdapter = new CalendarPagerAdapter(getContext());
		}
		topPager.setAdapter(topAdapter);
		topAdapter.setListener(this);
		topPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				Logger.debug("CalendarFragment", "scroll--->onPageScrollStateChanged state=" + state);
				// The weather header is paused while a page moves and resumed once scrolling
				// stops.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					topAdapter.setWeatherPaused(false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				Logger.debug("CalendarFragment", "scroll--->position onPageScrolled=" + position + " positionOffset="
						+ positionOffset + "  positionOffsetPixels==" + positionOffsetPixels);
				// Any positive pixel offset means a page is moving, so the weather part stays
				// paused until the idle state resumes it.
				if (positionOffsetPixels > 0) {
					topAdapter.setWeatherPaused(true);
				}
			}

			@Override
			public void onPageSelected(int position) {
				Logger.debug("CalendarFragment", "scroll--->position onPageSelected=" + position);

				topAdapter.showPage(position);
				if (null != calendarAdapter) {
					// The month adapter receives the header page index plus one.
					calendarAdapter.selectPageIndex(position + 1);
				}
			}
		});

		// The night background is applied before any month is shown. setMonthTitle and
		// refreshWeatherBackground later call the same setBackgroundImage again.
		applyNightBackground();
		setupWeatherPlaceholder();
		// Passes the stored weather, which may still be null, before the adapter is attached to
		// the scroller.
		calendarAdapter.setWeatherInfo(weather);
		calendarAdapter.setScroller(dateScroller);
		dateScroller.setAdapter(calendarAdapter);

		dateScroller.addOnPageChangeListener(new VScrollerView.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				int year = calendarAdapter.getCurrentYear();
				int month = calendarAdapter.getCurrentMonth();
				Logger.debug("CalendarFragment", "cycle--->onPageSelected: position=" + position + "  year=" + year
						+ "  month=" + month);
				setMonthTitle(month);
				setTitle(String.valueOf(year));
				// When a day view is selected, its cache lets refreshCalendarTop reuse its stored
				// lunar data instead of computing it from the date.
				CalendarDayView dayView = calendarAdapter.getCurrentPage().getCurrentSelect();
				CalendarCache cache = null;
				if (null != dayView) {
					cache = dayView.getCalendarCache();
				}
				refreshCalendarTop(year, month, calendarAdapter.getCurrentDay(), cache);
			}
		});

		if (cityName == null) {
			cityName = "";
		}
		setCityName(cityName);

		// With no weather yet, the header shows its loading state until setWeatherModel delivers
		// data.
		if (weather != null) {
			refreshWeatherTop(weather);
		} else {
			setTopLoading(true);
		}

		if (firstLoad) {
			dateScroller.setCurrentItem(MonthPagerAdapter.centerPosition);
			initData();
		}
		firstLoad = false;
		setWeatherExpired(weather);
	}

	/**
	 * Needs a listener to be set: unlike the click forwarders below, it does not check for null.
	 */
	public boolean isTrendShowing() {
		return listener.isTrendShowing();
	}

	public void setupWeatherPlaceholder() {

	}

	public void requestCountdown() {
		// Request code 7 is the one onServiceResult handles as the countdown reply.
		serviceManager.request(this, 7);
	}

	@Override
	public void onResume() {
		super.onResume();

		topAdapter.updateWeatherState(CalendarUtil.isNight(), weather);
		refreshWeatherBackground();
		// scrollFix records which header page the pager rests on. Page 0 with a negative scrollX
		// counts as 1, and page 1 with a positive scrollX counts as 0. scrollToPage subtracts
		// scrollFix × pageWidth from its offset.
		scrollFix = topPager.getCurrentItem();
		if (scrollFix == 0 && topPager.getScrollX() < 0) {
			scrollFix = 1;
		} else if (scrollFix == 1 && topPager.getScrollX() > 0) {
			scrollFix = 0;
		}
		Logger.debug("CalendarFragment", "cycle--->onResume scFix=" + scrollFix + "  x=" + topPager.getScrollX());
		setSwipeEnabled(false);
	}

	public void initData() {
		Logger.error("CalendarFragment", "cycle--->initData id=" + getId());
		requestCountdown();
	}

	/**
	 * 天气信息
	 */
	public void setWeatherModel(WeatherInfo info) {
		weather = info;
		// The weather is stored even before the views exist. initViews later uses it through
		// refreshWeatherTop and setWeatherExpired.
		if (weather != null && calendarAdapter != null) {
			setWeatherExpired(weather);
			refreshWeatherTop(weather);
			refreshWeatherBackground();
			calendarAdapter.refreshWeathers(weather);
		}
	}

	public void switchPage(int page, ViewModeType type) {
		// WEATHER goes to page 0 and NORMAL to page 1, both animated. Any other type leaves the
		// pager where it is, yet currentMode takes the page argument in every case.
		if (type == ViewModeType.WEATHER) {
			topPager.setCurrentItem(0, true);
		} else if (type == ViewModeType.NORMAL) {
			topPager.setCurrentItem(1, true);
		}
		currentMode = page;
	}

	public void refreshCalendar() {
		calendarAdapter.releaseCurrentPage();
	}

	public void refreshTopAdapter() {
		if (null != topAdapter) {
			topAdapter.refreshCalendar();
		}
	}

	public void refreshWeatherTop(WeatherInfo info) {
		Logger.debug("CalendarFragment", "cycle--->weather refreshWeatherTop");
		weatherCode = info.weatherType;
		topAdapter.updateWeather(info);
		// The city carried by the weather replaces whatever city name the header showed.
		this.setCityName(info.getCity());
	}

	public void refreshCalendarTop(int year, int month, int day, CalendarCache cache) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// month is counted from 1 here, while Calendar counts months from 0.
		calendar.set(Calendar.MONTH, month - 1);
		// 选中日期
		int maxDay = CalendarUtil.getDaysInMonth(year, month);
		// Clamping stops the lenient Calendar from rolling into the next month. If getDaysInMonth
		// gives 28 for February and day is 31, day becomes 28 instead of landing on 3 March. The
		// clamped day is also used for the lunar lookup and the yi-ji text below.
		if (day > maxDay) {
			day = maxDay;
		}
		calendar.set(Calendar.DATE, day);

		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weekDay - 1 gives the index 0
		// to 6 passed to getWeekName.
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

		CalendarManager manager = CalendarManager.getSharedInstance();
		Logger.debug("CalendarFragment", "cycle--->refreshCalendarTop: " + calendar.get(Calendar.YEAR) + "-"
				+ (calendar.get(Calendar.MONTH) + 1) + "-" + currentDay + " " + manager.getWeekName(weekDay - 1));
		setDateTitle(year, month, currentDay);
		setWeekIcon(manager.getWeekName(weekDay - 1), weekDay);

		// A cached top tip takes priority over the lunar date text. Without a cache, the lunar
		// date is computed from the solar date and read from the map keys y, m and d.
		if (null != cache) {
			if (!TextUtils.isEmpty(cache.showTopTips)) {
				setLunarText(cache.showTopTips);
			} else {
				setLunarText(CalendarUtil.getLunarDateText(cache.cYear, cache.cMonth, cache.cDay));
			}
			setDayDetails(manager.getCalendarDetails(cache));
		} else {

			Map<String, Integer> lunarMap = CalendarUtil.getLunarDate(year, month, day);
			setLunarText(CalendarUtil.getLunarDateText(lunarMap.get("y"), lunarMap.get("m"), lunarMap.get("d")));
			setDayDetails(manager.buildLunarDetails(year, month, day, lunarMap.get("y"), lunarMap.get("m"),
					lunarMap.get("d")));
		}
		// The yi-ji text is looked up from the solar date on every refresh, whether or not a cache
		// was given.
		CalendarInfo calendarInfo = new CalendarInfo();
		String yiJi = calendarInfo.getYiJi(year, month, day);
		setYijiText(yiJi);
	}

	public void onCalendarDayClick(View dayView, int year, int month, int day) {
		CalendarDayView calendarDayView = (CalendarDayView) dayView;
		refreshCalendarTop(year, month, day, calendarDayView.getCalendarCache());
	}

	/**
	 * 返回今天
	 */
	public void scrollToToday() {

		// Acts only when the scroller is away from the center page, which is where the first load
		// placed it.
		if (calendarAdapter.getCurrentPosition() != MonthPagerAdapter.centerPosition) {
			// Today's month selects today, not the day picked in another month.
			calendarAdapter.setCurrentDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			calendarAdapter.selectToTarget(MonthPagerAdapter.centerPosition);
			dateScroller.resetPages();
			dateScroller.setCurrentItem(MonthPagerAdapter.centerPosition);
		}
	}

	public void onDateChanged(int offset, int year, int month, int day) {
		// The target page is the current position plus the month offset. With offset 0 only the
		// day on the current page changes. Otherwise the day is stored, the target page is removed
		// and selected, and the scroller is reset to the adapter's new position.
		int item = calendarAdapter.getCurrentPosition() + offset;
		if (offset == 0) {
			calendarAdapter.onDateChanged(year, month, day);
		} else {
			calendarAdapter.setCurrentDay(day);
			calendarAdapter.removePage(item);
			calendarAdapter.selectToTarget(item);
			dateScroller.resetPages();
			dateScroller.setCurrentItem(calendarAdapter.getCurrentPosition());
		}
	}

	public void showDatePicker() {
		// The month is passed minus one because DatePickerDialog counts months from 0, while the
		// adapter's current month counts from 1.
		DatePickerDialog picker = new DatePickerDialog(getContext(), this, calendarAdapter.getCurrentYear(),
				calendarAdapter.getCurrentMonth() - 1, calendarAdapter.getCurrentDay());
		picker.show();
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		int pageYear = calendarAdapter.getPageYear();
		int pageMonth = calendarAdapter.getPageMonth();
		// The picker's month counts from 0 and pageMonth from 1, hence the + 1. Example: page
		// March 2024 (pageMonth 3) and a pick of January 2025 (month 0) give 12 + (0 - 3 + 1) = 10
		// months ahead.
		int offsetMonth = (year - pageYear) * 12 + (month - pageMonth + 1);
		onDateChanged(offsetMonth, year, month + 1, day);
	}

	public void setWeatherData(WeatherInfo info) {
		// Unlike setWeatherModel, this only stores the info. It is used once initViews or onResume
		// runs.
		weather = info;
	}

	public void setTitle(String year) {
		topAdapter.setYear(year);
	}

	public void setMonthTitle(int month) {
		// Each month picks its own header background through CalendarUtil, using the same
		// setBackgroundImage call as the night and weather backgrounds.
		int backRes = CalendarUtil.getMonthBackground(month);
		topAdapter.setBackgroundImage(backRes);
		topAdapter.setMonthIcon(String.valueOf(month));
	}

	public void setCityName(String city) {
		topAdapter.setLocation(city);
	}

	public void setDateTitle(int year, int month, int day) {
		topAdapter.setDate(year, month, day);
	}

	public void setWeekIcon(String week, int weekPos) {
		topAdapter.setWeekIcon(week, weekPos);
	}

	public void setLunarText(String lunar) {
		topAdapter.setChinaDate(lunar);
	}

	public void setDayDetails(Map<String, String> detailMap) {
		topAdapter.setGanZhi(detailMap);
	}

	public void setYijiText(String text) {
		Logger.debug("CalendarFragment", "yiji--->"+text);
		topAdapter.setYiJi(text);
	}

	int scrollFix = 0;
	public int currentMode = 1;

	public void applyNightBackground() {
		boolean isNight = CalendarUtil.isNight();
		if (isNight) {
			topAdapter.setBackgroundImage(R.drawable.bg_night_normal);
		}
	}

	public void refreshWeatherBackground() {
		int backRes = R.drawable.bg_day_normal;
		boolean isNight = CalendarUtil.isNight();
		Logger.debug("CalendarFragment", "cycle--->refreshWeather isNight=" + isNight + " mCurrentWt=" + weatherCode);
		if (isNight) {
			backRes = R.drawable.bg_night_normal;
		}

		// Codes in the listed group switch to the snow drawable for day or night. Every other code
		// keeps the normal drawable chosen above.
		if (!TextUtils.isEmpty(weatherCode)) {
			switch (weatherCode) {
				case "13":
				case "14":
				case "15":
				case "16":
				case "17":
				case "26":
				case "27":
				case "28":
				// 雪
				{
					if (isNight) {
						backRes = R.drawable.bg_night_snow;
					} else {
						backRes = R.drawable.bg_day_snow;
					}
					break;
				}
				default: {

				}
			}
		}

		topAdapter.setBackgroundImage(backRes);
		return;
	}

	public void scrollToPage(int pageCount, int offset, int pageWidth, int touch) {
		// A positive offset has the touch amount taken off. A negative one is measured from the
		// page's far edge plus the touch amount. Example with pageWidth 1000 and touch 20: an
		// offset of 300 becomes 280, and -300 becomes 720.
		if (offset > 0) {
			offset = offset - touch;
		} else if (offset < 0) {
			offset = pageWidth + offset + touch;
		}
		if (offset < 0) {
			offset = 0;
		} else if ((pageCount - 1) * pageWidth + offset > pageWidth * 2) {
			offset = pageWidth;
		}
		Logger.debug("CalendarFragment", "scroller page: " + pageCount + " offset=" + offset + "  scFix="
				+ (scrollFix * pageWidth));
		if (offset == 0) {
			topAdapter.setWeatherPaused(false);
		} else {
			topAdapter.setWeatherPaused(true);
		}
		// Only a zero offset resumes the weather part. Example: offset 280 with scrollFix 1 and
		// pageWidth 1000 scrolls the pager to -720.
		int x = (offset - scrollFix * pageWidth);
		topPager.scrollTo(x, 0);
	}

	public void setWeatherExpired(WeatherInfo info) {
		// Null weather counts as not expired. Otherwise isExpired compares the update time with a
		// limit of 24 × 60 × 60 = 86400 in that method's units.
		weatherExpired = info != null && WeatherInfo.isExpired(info.getUpdateTime(), 24 * 60 * 60);
		if (null != topAdapter) {
			topAdapter.setWeatherExpired(weatherExpired);
		}
	}

	public void onLocationClick() {
		 Logger.debug("CalendarFragment", "onLocationClick");
		 Intent intent = new Intent(getContext(), SearchLocationActivity.class);
		 // Started through the activity, so the result for request code 2 arrives at the
		 // activity's onActivityResult, not the fragment's.
		 getActivity().startActivityForResult(intent, 2);
	}

	public void onExpireClick() {
		if (listener != null) {
			listener.onExpireClick();
		}
	}

	public void onRefreshClick() {
		if (listener != null) {
			listener.onRefreshClick();
		}
	}

	public void setTopLoading(boolean loading) {
		if (null != topAdapter) {
			topAdapter.setWeatherLoading(loading);
		}
	}

	@Override
	public void onServiceResult(int state, int stateCode, int requestCode, Object data, String tag) {
		Logger.debug("CalendarFragment", "cycle--->state=" + state + ", stateCode=" + stateCode + ", requestCode="
				+ requestCode + " tag=" + tag);
		// Request code 7 matches the request sent by requestCountdown. Other request codes and
		// non-200 state codes are ignored.
		if (3 == state && 200 == stateCode) {
			switch (requestCode) {
				case 7: {
					String result = String.valueOf(data);
					try {
						JSONObject json = new JSONObject(result);
						// A missing or non-integer status, or a push that is not an object, throws
						// JSONException, which is caught below and only logged.
						int status = json.getInt("status");

						// Only status 0 with a push object changes the title. A missing name,
						// stime or etime is read by optString as an empty string.
						if (status == 0) {

							if (json.has("push")) {
								JSONObject push = json.getJSONObject("push");
								Logger.debug("CalendarFragment", "countdown--->push=" + push);
								String name = push.optString("name");
								String startTime = push.optString("stime");
								String endTime = push.optString("etime");
								updateCountdown(name, startTime, endTime);
							}

						}
					} catch (JSONException e) {
						Logger.debug("CalendarFragment", "countdown---> parser countdown exception " + e.getMessage());
					}
					break;
				}
				default:
					break;
			}
		}

	}

	public void updateCountdown(String name, String start, String end) {
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(start)) {
			Calendar calendar = Calendar.getInstance();

			long startTime = 0;
			long endTime = 0;
			try {
				// The "yyyy-M-d" pattern accepts one- or two-digit months and days. An empty or
				// bad end date throws ParseException after the start has parsed, so no title is
				// set.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d");
				calendar.setTime(df.parse(start));
				startTime = calendar.getTimeInMillis();
				calendar.setTime(df.parse(end));
				// Moves the end to the start of the following day, so the event counts as running
				// through the whole of its last day.
				calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);

				endTime = calendar.getTimeInMillis();

				long today = Calendar.getInstance().getTimeInMillis();
				if (startTime >= today) {

					// The day count is whole days until the start, rounded down, plus one.
					// Example: a start 27 hours ahead gives 1 + 1 = 2.
					int day = (int) ((startTime - today) / (24 * 60 * 60 * 1000)) + 1;
					Logger.debug("CalendarFragment", "countdown---> day=" + day);
					String prefix = "距" + name + "\n" + "还有";
					String countDown = prefix + day + "天";
					topAdapter.setCalendarTitle(countDown);
				} else if (today <= endTime) {
					topAdapter.setCalendarTitle(name);
				}
			} catch (ParseException e) {
				Logger.debug("CalendarFragment", "countdown---> ParseException=");
			}
		}
	}

	public void setRefreshEnabled(boolean enable) {
		// Ignored while the weather is expired, so the expired state's controls stay as they are.
		if (!weatherExpired) {
			topAdapter.setWeatherEnabled(enable);
		}
	}

	public void onWeatherClick(){
		if(listener!=null){
			listener.onWeatherClick();
		}
	}


	public int getTopHeight() {
		// Returns 0 until the header container has been laid out.
		return topContainer.getHeight();
	}

	public void releaseTopView() {
		topAdapter.resetWeather();
	}

	public void setSwipeEnabled(boolean enable) {
		topAdapter.setWeatherBusy(enable);
	}

	/**
	 * Implemented by the host, which receives the header clicks and reports whether the trend view
	 * is showing.
	 */
	public interface CalendarListener {
		void onExpireClick();

		void onRefreshClick();

		void onWeatherClick();

		boolean isTrendShowing();
	}

}
