/*
 * Builds the calendar header from layout_calendar_top and fills it through setters: year and month
 * text, a day image picked by day number, a weekday image, a lunar-date description and a split
 * yi/ji text. Callers set state with setDate and setChinaDate before setChinaTianGanDiZhi, since
 * the description appends chinaDate and looks up the festival URL from the stored year, month and
 * day. Clicks on the year or month area go to the CalendarObserver, and the description opens that
 * festival URL in WebActivity. The yi/ji area opens a dialog built from fields kept by setYiJi and
 * setChinaTianGanDiZhi. The banner image is refreshed from WeatherService at start-up and by
 * refreshBackground.
 */
package com.veltetro.istar.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetro.istar.config.ServerConfig;
import com.veltetro.istar.model.CalendarBanner;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.ui.WebActivity;
import com.veltetro.istar.util.CalendarManager;
import com.veltetro.istar.util.CalendarUtil;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;

import java.util.Map;

public class CalendarTopLayout extends BaseTopLayout implements View.OnClickListener {
    /**
     * Log tag passed to Logger.debug in onClick.
     */
    private final String tag = "ViewTopCalendarLayout";

    private Context context;

    private ImageView scaleImage;

    /**
     * Date last passed to setDate, read by the festival URL lookup in setChinaTianGanDiZhi and
     * onClick and by the dialog's tips line; all three stay zero until setDate runs.
     */
    int year;
    int month;
    int day;
    /**
     * Lunar date text appended as the last line of the description; it stays empty until
     * setChinaDate is called, so it must be set before setChinaTianGanDiZhi to appear.
     */
    private String chinaDate = "";

    public TextView yearView;
    public TextView monthView;
    public ImageView dayImage;
    public ImageView weekImage;
    public TextView tipsLeftView;
    private TextView yiView;
    private TextView jiView;
    private TextView yjTipsView;

    private RelativeLayout yjContainer;
    private LinearLayout yearContainer;
    private LinearLayout monthContainer;

    /**
     * Optional; onClick checks it for null before forwarding year and month clicks.
     */
    CalendarObserver observer;

    private TextView calendarDesView;

    public CalendarTopLayout(Context context) {
        super(context);

        this.context = context;
        initViews();
    }

    public void setObserver(CalendarObserver observer) {
        this.observer = observer;
    }

    /**
     * Inflates with a null parent and then adds the result, so the year and month containers can
     * be found on this layout itself once addView has run. The asset font is applied to the year
     * and month text only.
     */
    public void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_calendar_top, null);
        addView(view);

        scaleImage = (ImageView) view.findViewById(R.id.img_scale_calendar);

        yearView = (TextView) view.findViewById(R.id.tv_year_cal);
        monthView = (TextView) view.findViewById(R.id.tv_month_cal);
        dayImage = (ImageView) view.findViewById(R.id.img_day_cal);
        weekImage = (ImageView) view.findViewById(R.id.img_week);

        tipsLeftView = (TextView) view.findViewById(R.id.tv_tips_left);
        yiView = (TextView) view.findViewById(R.id.tv_yi);
        jiView = (TextView) view.findViewById(R.id.tv_ji);
        yjTipsView = (TextView) view.findViewById(R.id.tv_yj_tips);
        yjContainer = (RelativeLayout) view.findViewById(R.id.rl_yj_container);
        yjContainer.setOnClickListener(this);
        yjTipsView.setOnClickListener(this);

        yearContainer = (LinearLayout) findViewById(R.id.ly_year_container);
        monthContainer = (LinearLayout) findViewById(R.id.ly_month_container);
        yearContainer.setOnClickListener(this);
        monthContainer.setOnClickListener(this);

        calendarDesView = (TextView) view.findViewById(R.id.tv_calendar_des);
        calendarDesView.setOnClickListener(this);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/KellySlab.ttf");
        yearView.setTypeface(font);
        monthView.setTypeface(font);

        // Asks ServerConfig to load the banner, then reads whatever banner WeatherService holds at
        // this moment; if none is there yet the image is left as is until refreshBackground runs.
        ServerConfig.getInstance().loadCalendarBanner();
        CalendarBanner banner = WeatherService.getInstance().getCalendarBanner();
        if (banner != null) {
            banner.refreshBanner(scaleImage);
        }
    }

    public void setYear(String year) {
        yearView.setText(year);
    }

    public void setMonthIcon(String monthIcon) {
        monthView.setText(monthIcon);
    }

    /**
     * Stores the date even when day is out of range; the day image only changes for 1 to 31, e.g.
     * day 5 shows dayDrawables[4], while day 0 keeps the previous image.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        if (day > 0 && day <= 31) {
            dayImage.setImageResource(dayDrawables[day - 1]);
        }
    }

    public void setChinaDate(String chinaDate) {
        this.chinaDate = chinaDate;
    }

    /**
     * Indexed by day minus one, so its 31 entries cover days 1 to 31.
     */
    public int[] dayDrawables = {R.drawable.day_01, R.drawable.day_02, R.drawable.day_03, R.drawable.day_04,
            R.drawable.day_05, R.drawable.day_06, R.drawable.day_07, R.drawable.day_08, R.drawable.day_09,
            R.drawable.day_10, R.drawable.day_11, R.drawable.day_12, R.drawable.day_13, R.drawable.day_14,
            R.drawable.day_15, R.drawable.day_16, R.drawable.day_17, R.drawable.day_18, R.drawable.day_19,
            R.drawable.day_20, R.drawable.day_21, R.drawable.day_22, R.drawable.day_23, R.drawable.day_24,
            R.drawable.day_25, R.drawable.day_26, R.drawable.day_27, R.drawable.day_28, R.drawable.day_29,
            R.drawable.day_30, R.drawable.day_31};

    /**
     * Indexed by weekPos minus one with week_7 first: weekPos 1 shows week_7, weekPos 2 shows
     * week_1, and weekPos 7 shows week_6.
     */
    public int[] weekDrawables = {R.drawable.week_7, R.drawable.week_1, R.drawable.week_2,
            R.drawable.week_3, R.drawable.week_4, R.drawable.week_5, R.drawable.week_6};

    /**
     * A weekPos outside 1 to 7 leaves the current weekday image in place.
     */
    public void setWeekIcon(String week, int weekPos) {
        if (weekPos > 0 && weekPos <= 7) {
            weekImage.setImageResource(weekDrawables[weekPos-1]);
        }
    }

    /**
     * Plain text of the last description, kept for the yi/ji dialog; it is empty when dayTips was
     * null.
     */
    String chinaDateTips;

    /**
     * Builds three lines: the year with the sx value in brackets, then month and day, then
     * chinaDate followed by three spaces. Positions 4 to 6 are coloured, which with a
     * two-character year value covers the sx value and the 年 after it.
     */
    public void setChinaTianGanDiZhi(Map<String, String> dayTips) {
        String des = "";
        if (dayTips != null) {
            String vSx = dayTips.get("sx");
            String vYear = dayTips.get("year");
            String vMonth = dayTips.get("month");
            String vDay = dayTips.get("day");
            des += vYear;
            des += "年";
            des += "【" + vSx + "年】";
            des += "\n";
            des += vMonth;
            des += "月 "+vDay+"日";
            des += "\n";
            des += chinaDate + "   ";

            SpannableString spanStr = new SpannableString(des);
            spanStr.setSpan(getCalendarSpan(), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // When a festival URL exists for the stored date, the last of the three trailing
            // spaces is drawn as the ic_valid icon, marking the description as a link to that
            // page.
            String url = CalendarManager.getInstance().getFestivalConfigUrl(year, month, day);
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_valid);
                spanStr.setSpan(new ImageSpan(getContext(), bitMap, ImageSpan.ALIGN_BASELINE),
                        des.length() - 1, des.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            calendarDesView.setText(spanStr);
        } else {
            calendarDesView.setText("");
        }
        chinaDateTips = des;
    }

    /**
     * Creates a new red_a foreground span on each call; the header description and the dialog each
     * get their own.
     */
    private ForegroundColorSpan getCalendarSpan() {
        return new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_a));
    }

    /**
     * Parts of the last non-empty yi/ji text, reused by showYiJiDialog; stays null until setYiJi
     * receives text.
     */
    String[] yiJiParts;

    /**
     * The text is split on ¤. One part hides the two-column container and shows the whole text in
     * yjTipsView; two or more show the first two parts as yi and ji and hide the tips view. Empty
     * input changes nothing and keeps the previous parts.
     */
    public void setYiJi(String yiJi) {
        if (!TextUtils.isEmpty(yiJi)) {

            yiJiParts = yiJi.split("¤");
            if (yiJiParts.length == 1) {
                yjContainer.setVisibility(GONE);
                yjTipsView.setVisibility(View.VISIBLE);
                yjTipsView.setText(yiJiParts[0]);
            } else if (yiJiParts.length > 1) {
                yiView.setText(yiJiParts[0]);
                jiView.setText(yiJiParts[1]);
                yjContainer.setVisibility(View.VISIBLE);
                yjTipsView.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {

    }

    /**
     * Empty text is skipped, so the previous tip stays visible.
     */
    public void setTipsLeft(String tipsLeft) {
        if (!TextUtils.isEmpty(tipsLeft) && tipsLeftView != null) {
            tipsLeftView.setText(tipsLeft);
        }
    }

    /**
     * Builds a new dialog on each call from the stored yiJiParts, chinaDateTips and date; when
     * only one part exists, the same text fills both yi and ji.
     */
    private void showYiJiDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.sf_dialog);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_yiji, null);
        dialog.setContentView(dialogView);

        Button btnClose = (Button) dialogView.findViewById(R.id.btn_sure);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (yiJiParts != null && yiJiParts.length > 0) {
            String yi = yiJiParts[0];

            TextView yiView = (TextView) dialogView.findViewById(R.id.tv_yi);
            yiView.setText(yi);

            String ji = yi;
            if (yiJiParts.length > 1) {
                ji = yiJiParts[1];
            }

            TextView jiView = (TextView) dialogView.findViewById(R.id.tv_ji);
            jiView.setText(ji);
        }

        // Newlines become spaces, which keeps the length and therefore the same 4 to 6 colour
        // range as in the header; the joined text is also written back to chinaDateTips.
        if (!TextUtils.isEmpty(chinaDateTips) && chinaDateTips.length() > 6) {

            chinaDateTips = chinaDateTips.replace("\n", " ");
            SpannableString spStr = new SpannableString(chinaDateTips);
            spStr.setSpan(getCalendarSpan(), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView desView = (TextView) dialogView.findViewById(R.id.tv_calendar_tips_zh);
            desView.setText(spStr);
        }

        // The tips line joins the stored year with the month and day converted by
        // CalendarUtil.toChineseLunar.
        String yearStr = String.valueOf(this.year);
        String monthStr = CalendarUtil.toChineseLunar(this.month);
        String dayStr = CalendarUtil.toChineseLunar(this.day);

        String tipsStr = yearStr + "年" + monthStr + "月" + dayStr + "日";

        TextView tipsView = (TextView) dialogView.findViewById(R.id.tv_calendar_tips);
        tipsView.setText(tipsStr);

        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Height is two thirds of the screen width, e.g. 1080 px wide gives 720 px; only below
        // KitKat is the width also set, to the screen width minus 20 px.
        DisplayMetrics dm = CommonUtils.getDisplayMetrics(getContext());
        int dialogWidth = dm.widthPixels;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            params.width = dialogWidth - 20;
        }
        params.height = dialogWidth * 2 / 3;
        window.setAttributes(params);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ly_year_container:
            case R.id.ly_month_container: {
                if (observer != null) {
                    observer.onYearMonthClick();
                }
            } break;
            // Looks the festival URL up again for the stored date and opens it in WebActivity;
            // with no URL the tap does nothing.
            case R.id.tv_calendar_des: {
                String url = CalendarManager.getInstance().getFestivalConfigUrl(year, month, day);
                Logger.debug(tag, "chinaCal url="+url);
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("url", url);
                    getContext().startActivity(intent);
                }
            } break;
            case R.id.rl_yj_container:
            case R.id.tv_yj_tips : {
                showYiJiDialog();
            } break;
        }
    }

    /**
     * Re-reads the banner from WeatherService so that a banner which arrived after initViews can
     * be shown.
     */
    public void refreshBackground() {
        if (scaleImage != null) {
            CalendarBanner banner = WeatherService.getInstance().getCalendarBanner();
            if (banner != null) {
                banner.refreshBanner(scaleImage);
            }
        }
    }

    /**
     * Receives taps on the year and month area, the only event this layout forwards.
     */
    public interface CalendarObserver {
        public void onYearMonthClick();
    }
}
