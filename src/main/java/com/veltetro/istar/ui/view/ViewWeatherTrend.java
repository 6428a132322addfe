/*
 * A custom RelativeLayout that plots a weather trend, one column per TrendItem: a temperature
 * polyline with point markers, an icon and temperature label above each point, rain bars along the
 * bottom and a legend underneath. Items come from a file cache or from an async WeatherApi
 * request. That request's result arrives through onServiceResult, is written back to the cache and
 * redrawn via refreshTrend. setViewHeight fixes the vertical geometry (scopeTop, scopeBottom,
 * zeroLine, scopeHeight) that updateRange and every draw helper read; until it is called those
 * values stay zero. updateLayout must precede updateRange, because the column width is recomputed
 * from viewWidth.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veltetro.istar.config2.WeatherIconMapper;
import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.model.TrendItem;
import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.service.ConfigCallback;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.service.task.AsyncRequest;
import com.veltetro.istar.service.task.BackgroundTask;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.FileCache;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.weather.RequestParams;
import com.veltetro.istar.weather.WeatherApi;
import com.veltetro.zaerrstrear.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewWeatherTrend extends RelativeLayout implements ConfigCallback {

    /**
     * Starts as the width_per dimension, but updateRange overwrites it with an even share of the
     * screen whenever the chart is exactly screen width, and later layouts keep using the new
     * value.
     */
    private float columnWidth;

    private float squareSize;

    private float timeTextSize;

    private float tempTextSize;

    private int viewHeight;

    private int viewWidth;

    private int screenWidth;

    private int minScopeHeight;

    private int barHeight;

    private int barTopHeight;

    /**
     * Guards setViewHeight so only the first call fixes the geometry; later calls are ignored.
     */
    private boolean heightInitialized = false;

    float maxValue, minValue = 0;

    float scopeHeight, perValue, baseValue;

    /**
     * maxRain starts at 40, is floored at 40 in updateRange and is only ever raised, so the rain
     * scale never shrinks between loads.
     */
    float perRain, maxRain = 40;

    /**
     * Vertical chart geometry in pixels, set once in setViewHeight; zeroLine sits halfBottomScope
     * above scopeBottom and is the y of the lowest temperature step.
     */
    int scopeTop, scopeBottom, zeroLine;

    private int marginTopScope, marginBottomScope, halfBottomScope;

    private int marginLeft, marginHorizontal;

    private List<TrendItem> trendList;

    private Context context;

    private static final String gridColor = "#cccccccc";

    private static final String pointColor = "#336699";

    private static final String barColor = "#667cbbdf";

    private static final String axisColor = "#3f6f9f";

    private int iconHeight, iconWidth;

    /**
     * Decoded icon bitmaps keyed by drawable resource id, filled lazily by getIcon.
     */
    private Map<Integer, Bitmap> iconCache;

    private ProgressBar loadingBar;

    private float iconOffsetX;

    private int iconDistance, tempDistance;

    /**
     * Y of the description text under the chart, derived from scopeBottom and barHeight in
     * computeTimeBaseline.
     */
    private float timeBaseline;

    /**
     * Set by loadTrend whether or not the fetch succeeds, and cleared only by resetLoaded.
     */
    private boolean loaded = false;

    public ViewWeatherTrend(Context context) {
        super(context);
    }

    public ViewWeatherTrend(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewWeatherTrend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Decodes ic_small_w00 once and caches it; its width and height become iconWidth and
     * iconHeight, which computeValueOffset and drawDateAndTemp use to place every icon.
     */
    private void init(Context context) {
        this.context = context;
        iconCache = new HashMap<>();
        Bitmap temp = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.ic_small_w00);
        iconCache.put(R.drawable.ic_small_w00, temp);
        iconHeight = temp.getHeight();
        iconWidth = temp.getWidth();
        initDimensions();
        Logger.debug("ViewWeatherDetail", "weather detail icon height=" + iconHeight + "  width="
                + iconWidth);

        // make the view can be clicked
        setOnClickListener(null);
    }

    private void initDimensions() {
        Resources res = context.getResources();
        columnWidth = res.getDimensionPixelOffset(R.dimen.width_per);
        barHeight = res.getDimensionPixelOffset(R.dimen.m_bar_height);
        marginBottomScope = res.getDimensionPixelOffset(R.dimen.m_b_scope);
        marginTopScope = res.getDimensionPixelOffset(R.dimen.m_t_scope);
        marginHorizontal = res.getDimensionPixelOffset(R.dimen.m_hor);
        marginLeft = marginHorizontal;
        barTopHeight = res.getDimensionPixelOffset(R.dimen.m_bar_top_height);

        screenWidth = CommonUtils.getDisplayMetrics(context).widthPixels;
        squareSize = res.getDimensionPixelOffset(R.dimen.l_square);
        timeTextSize = res.getDimensionPixelOffset(R.dimen.font_time);
        tempTextSize = res.getDimensionPixelOffset(R.dimen.font_temp);
        iconDistance = res.getDimensionPixelOffset(R.dimen.distance_icon);
        tempDistance = res.getDimensionPixelOffset(R.dimen.distance_temp);
        halfBottomScope = marginBottomScope / 2;
        minScopeHeight = res.getDimensionPixelOffset(R.dimen.min_scope_height);
    }

    /**
     * Clamps the height to at least minScopeHeight and derives the plot area, e.g. viewHeight 600,
     * marginTopScope 20, barTopHeight 30, marginBottomScope 80, barHeight 60 give scopeTop 50,
     * scopeBottom 460, zeroLine 420 (halfBottomScope 40) and scopeHeight 370.
     */
    public void setViewHeight(int height) {

        if (!heightInitialized) {
            heightInitialized = true;
            viewHeight = height < minScopeHeight ? minScopeHeight : height;
            scopeTop = marginTopScope + barTopHeight;
            scopeBottom = viewHeight - marginBottomScope - barHeight;
            zeroLine = scopeBottom - halfBottomScope;
            scopeHeight = scopeBottom - scopeTop - halfBottomScope;
            computeTimeBaseline();
        }
    }

    private void computeTimeBaseline() {
        // Integer arithmetic: barHeight 60 gives 45, so the baseline lands at 505 for scopeBottom
        // 460; barHeight 50 would give 37 after truncation.
        timeBaseline = scopeBottom + barHeight * 3 / 4;
    }

    private void computeValueOffset() {
        // Centers each icon horizontally in its column, or pins it to the column's left edge when
        // the icon is wider than the column.
        iconOffsetX = (columnWidth > iconWidth) ? (columnWidth - iconWidth) / 2f : 0;
    }

    /**
     * The cast requires the parent to supply FrameLayout.LayoutParams. Width is items times
     * columnWidth plus both margins, but never less than the screen, e.g. 7 columns of 100 with
     * margins 30 give 760, widened to 1080 on a 1080-pixel screen. With no list, viewWidth keeps
     * its previous value.
     */
    public void updateLayout() {
        android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.height = viewHeight;
        if (trendList != null) {
            viewWidth = (int) (trendList.size() * columnWidth + marginHorizontal + marginLeft);
        }

        viewWidth = (viewWidth < screenWidth) ? screenWidth : viewWidth;
        lp.width = viewWidth;
        setLayoutParams(lp);
        Logger.debug("ViewWeatherDetail", "  height=" + viewHeight + "  width=" + viewWidth
                + "  mScope=" + scopeHeight + "  mScopeTop=" + scopeTop + " mScopeBottom="
                + scopeBottom);
    }

    /**
     * When the cache is missing, stale or for another city, a fetch starts, but layout and range
     * are computed immediately from whatever list is in memory; the async result later redraws
     * through refreshTrend.
     */
    public void loadTrend() {
        if (!hasValidCache()) {
            getTrend();
        }
        loaded = true;
        updateLayout();
        updateRange();
    }

    /**
     * Does nothing until a list exists; otherwise recomputes width, column width and scales, then
     * schedules a redraw.
     */
    public void refreshTrend() {
        if (trendList != null) {
            updateLayout();
            updateRange();
            invalidate();
        }
    }

    public void resetLoaded() {
        loaded = false;
    }

    /**
     * A fresh Paint is built on each onDraw; every helper below resets the color, style and width
     * it needs, because the previous helper leaves its own settings behind.
     */
    private Paint getPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // 消除毛边使图像比较平滑
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setTextAlign(Align.CENTER);
        paint.setTextScaleX(1.0f);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.debug("ViewWeatherDetail", "weather detail onDraw.");
        Paint paint = getPaint();

        // Data or empty background
        if (trendList != null && trendList.size() > 0) {
            drawTrend(canvas, paint);
        } else {
            paint.setStrokeWidth(2);
            paint.setColor(Color.parseColor(axisColor));
            canvas.drawLine(marginLeft, scopeTop, marginLeft, scopeBottom, paint);
            canvas.drawLine(marginLeft, scopeBottom, viewWidth - marginHorizontal, scopeBottom,
                    paint);
        }

        // legend
        drawLegend(canvas, paint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading_trend);
    }

    /**
     * Walks the items left to right, drawing grid, rain bar, line segment, icon, temperature and
     * description per column. The previous point's position is carried forward so drawPoints can
     * join it to the current one.
     */
    private void drawTrend(Canvas canvas, Paint paint) {

        float lastLineTemp = 0;
        float lastLineX = 0;
        Path path = new Path();
        Path temp = new Path();

        int size = trendList.size();
        for (int i = 0; i < size; i++) {
            TrendItem item = trendList.get(i);

            drawGridLine(canvas, paint, i, temp);

            drawBar(canvas, paint, i, temp, item);

            float columnLeft = marginLeft + i * columnWidth;

            // temp point
            float value = (item.getTemp() - baseValue) * perValue + perValue;
            float lineTemp = zeroLine - value;
            float lineX = columnLeft + columnWidth / 2;
            drawPoints(canvas, i, path, lastLineX, lastLineTemp, lineX, lineTemp, paint);

            // icon and temp
            drawDateAndTemp(canvas, paint, columnLeft, lineX, lineTemp, item.getDate(),
                    item.getTemp());

            // description
            drawDescription(canvas, paint, lineX, item.getDescription());

            // refresh last position
            lastLineTemp = lineTemp;
            lastLineX = lineX;
        }
        drawZeroLine(canvas, paint);
    }

    /**
     * Draws the left edge of column index from the bottom of the bar area up to scopeTop; the last
     * column also draws its right edge, so n columns get n + 1 lines.
     */
    private void drawGridLine(Canvas canvas, Paint paint, int index, Path temp) {
        int size = trendList.size();
        // grid
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor(axisColor));
        temp.reset();
        temp.moveTo(marginLeft + index * columnWidth, scopeBottom + barHeight);
        temp.lineTo(marginLeft + index * columnWidth, scopeTop);
        canvas.drawPath(temp, paint);
        // last one
        if (index == size - 1) {
            temp.reset();
            temp.moveTo(marginLeft + size * columnWidth, scopeBottom + barHeight);
            temp.lineTo(marginLeft + size * columnWidth, scopeTop);
            canvas.drawPath(temp, paint);
        }
    }

    /**
     * Bars are inset 3 pixels on each side and grow up from scopeBottom by perRain per unit of
     * rain, with the value printed 10 pixels above. A dry column gets only a flat line at
     * scopeBottom.
     */
    private void drawBar(Canvas canvas, Paint paint, int index, Path temp, TrendItem item) {
        paint.setColor(Color.parseColor(barColor));
        paint.setTextSize(timeTextSize);
        float colLeft = marginLeft + index * columnWidth + 3;
        float colRight = marginLeft + (index + 1) * columnWidth - 3;
        if (item.getRain() > 0) {
            paint.setStyle(Paint.Style.FILL);
            float rainHeight = perRain * item.getRain();
            canvas.drawRect(colLeft, scopeBottom - rainHeight, colRight, scopeBottom + 1, paint);
            // The text x adds half a column to colLeft, which already includes the 3-pixel inset,
            // so the centered label sits 3 pixels right of the column center.
            canvas.drawText(String.valueOf(item.getRain()), colLeft + columnWidth / 2,
                    scopeBottom - rainHeight - 10, paint);
        } else {
            temp.reset();
            temp.moveTo(colLeft, scopeBottom);
            temp.lineTo(colRight, scopeBottom);
            canvas.drawPath(temp, paint);
        }
    }

    /**
     * The icon is looked up from the string passed as date and placed iconDistance above the
     * point; the temperature text goes tempDistance above it. The float is printed with its
     * decimal, e.g. 12.0°.
     */
    private void drawDateAndTemp(Canvas canvas, Paint paint, float columnLeft, float lineX,
                                 float lineTemp, String date, float temp) {
        paint.setColor(Color.WHITE);
        Bitmap bitmap = getIcon(date);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, columnLeft + iconOffsetX, lineTemp - iconDistance
                    - iconHeight, paint);
        }
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(tempTextSize);
        canvas.drawText(temp + "°", lineX, lineTemp - tempDistance, paint);
    }

    /**
     * For every item after the first, draws the segment from the previous point, then that
     * previous point's marker on top of it; the last item also gets its own marker. With a single
     * item, index 0 is also the last, so only the marker is drawn.
     */
    private void drawPoints(Canvas canvas, int index, Path temp, float lastLineX, float lastLineTemp,
                            float lineX, float lineTemp, Paint paint) {
        // consider the first one
        int size = trendList.size();
        if (index != 0) {
            temp.reset();
            temp.moveTo(lastLineX, lastLineTemp);
            temp.lineTo(lineX, lineTemp);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor(gridColor));
            canvas.drawPath(temp, paint);
            paint.setColor(Color.parseColor(pointColor));
            paint.setStrokeWidth(10);
            // A marker is a 10-pixel pointColor ring under a 5-pixel white ring, both radius 5.
            canvas.drawCircle(lastLineX, lastLineTemp, 5, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(5);
            canvas.drawCircle(lastLineX, lastLineTemp, 5, paint);
        }
        // consider the last one
        if (index == --size) {
            paint.setColor(Color.parseColor(pointColor));
            paint.setStrokeWidth(10);
            canvas.drawCircle(lineX, lineTemp, 5, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(5);
            canvas.drawCircle(lineX, lineTemp, 5, paint);
        }
    }

    /**
     * A '*' in the description splits it into two lines drawn in the larger temperature font; only
     * the first two parts are drawn.
     */
    private void drawDescription(Canvas canvas, Paint paint, float lineX, String des) {
        if (TextUtils.isEmpty(des)) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(timeTextSize);
        if (TextUtils.isEmpty(des)) {
        } else {
            String[] arrayDes = des.split("\\*");
            if (arrayDes.length > 1) {
                paint.setTextSize(tempTextSize);
                FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                // Integer font metrics: with top -30 and bottom 8 this is 38/2 - 8 = 11. The first
                // line then sits 5.5 pixels above timeBaseline and the second 22 pixels below.
                float offset = (Math.abs(fontMetricsInt.top - fontMetricsInt.bottom) / 2)
                        - fontMetricsInt.bottom;
                canvas.drawText(arrayDes[0], lineX, timeBaseline - offset / 2, paint);
                canvas.drawText(arrayDes[1], lineX, timeBaseline + (2 * offset), paint);
            } else {
                canvas.drawText(des, lineX, timeBaseline, paint);
            }
        }
    }

    /**
     * Only drawn when the minimum is at or below zero. The y uses the same mapping as the points,
     * e.g. temps -5 to 5 with perValue 370/12 give (5 + 1) × 30.83 ≈ 185 above zeroLine, so y ≈
     * 235. The line is skipped when it would fall at or below zeroLine.
     */
    private void drawZeroLine(Canvas canvas, Paint paint) {
        if (minValue > 0) {
            return;
        }
        float zeroValue = 0 - baseValue;
        zeroValue = zeroValue * perValue + perValue;
        float yAxis = zeroLine - zeroValue;
        if (yAxis >= zeroLine) {
            return;
        }
        paint.setColor(Color.parseColor(gridColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(tempTextSize);
        paint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
        paint.setStrokeWidth(3);
        Path path = new Path();
        path.moveTo(marginLeft, yAxis);
        path.lineTo(viewWidth - marginHorizontal, yAxis);
        canvas.drawPath(path, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The 0° label sits 20 pixels left of the plot's left edge and 8 pixels below the dashed
        // line.
        canvas.drawText("0°", marginLeft - 20, yAxis + 8, paint);
    }

    /**
     * Centers the two legend entries around the view's horizontal middle on a baseline half a
     * bottom margin above the view's bottom. Adding offset to that baseline centers the text on
     * the line.
     */
    private void drawLegend(Canvas canvas, Paint paint) {
        float rightPadding = 10;
        paint.setPathEffect(null);
        paint.setTextSize(timeTextSize);
        FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        float offset = (Math.abs(fontMetricsInt.top - fontMetricsInt.bottom) / 2)
                - fontMetricsInt.bottom;
        // 底部 温度
        int descLeft = viewWidth / 2;
        final int padding = 20;
        final int lineLen = 50;
        final int descWidth = (int) paint.measureText("温度(℃)");
        float legendBaseline = viewHeight - marginBottomScope / 2;

        // With viewWidth 1080 and a label 100 pixels wide: text starts at 420, the sample line
        // runs from 360 to 410 and its marker sits at 385. The rain square spans 560 to 610, with
        // its label at 620.
        float lineStartX = descLeft - padding - descWidth - lineLen - rightPadding;
        float lineEndX = lineLen + lineStartX;

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("温度(℃)", descLeft - padding - descWidth, legendBaseline + offset, paint);
        canvas.drawLine(lineStartX, legendBaseline, lineEndX, legendBaseline, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor(pointColor));
        paint.setStrokeWidth(10);
        canvas.drawCircle((lineEndX - lineStartX) / 2f + lineStartX, legendBaseline, 5, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
        canvas.drawCircle((lineEndX - lineStartX) / 2f + lineStartX, legendBaseline, 5, paint);

        // 底部 降水
        float rainSquareX1 = descLeft + padding;
        float rainSquareTop = legendBaseline - squareSize / 2;
        float rainSquareBottom = legendBaseline + squareSize / 2;
        float rainSquareX2 = rainSquareX1 + lineLen;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("降水(mm)", rainSquareX2 + 10, legendBaseline + offset, paint);
        paint.setColor(Color.parseColor(barColor));
        canvas.drawRect(rainSquareX1, rainSquareTop, rainSquareX2, rainSquareBottom, paint);
    }

    private void updateRange() {
        if (trendList == null || trendList.size() == 0) {
            maxValue = minValue = 0;
        } else {
            // Integer division: a 1080 screen with 30-pixel margins and 7 items gives 1020 / 7 =
            // 145.
            columnWidth = (viewWidth == screenWidth) ? (screenWidth - marginHorizontal - marginLeft)
                    / trendList.size() : columnWidth;

            // Min and max both start at the first item, so the else branch is enough for the
            // minimum; the same pass raises maxRain to the largest rainfall seen.
            maxValue = trendList.get(0).getTemp();
            minValue = maxValue;
            Iterator<TrendItem> iter = trendList.iterator();
            while (iter.hasNext()) {
                TrendItem item = iter.next();
                float temp = item.getTemp();
                if (maxValue < temp) {
                    maxValue = temp;
                } else {
                    if (minValue > temp) {
                        minValue = temp;
                    }
                }
                if (item.getRain() > maxRain) {
                    maxRain = item.getRain();
                }
            }
            baseValue = minValue;
        }
        // Rounded up to whole degrees, so a span of 10.5 counts as 11 and 0.5 as 1.
        int diff = (int) Math.ceil(maxValue - minValue);
        if (diff < 0) {
            baseValue = maxValue - 0;
            diff = 0;
        }
        computeValueOffset();
        if (maxRain < 40) {
            maxRain = 40;
        }
        // When all temperatures are equal, perValue equals scopeHeight, so every point lands
        // exactly on scopeTop (zeroLine - scopeHeight). Otherwise diff + 2 steps
        // span the scope, one spare below the minimum and one above the maximum.
        perValue = (diff == 0) ? scopeHeight : (scopeHeight / (diff + 2));
        // scopeBottom - scopeTop equals scopeHeight + halfBottomScope, so a bar at maxRain reaches
        // exactly scopeTop. For example, 410 pixels over 40 gives 10.25 pixels per unit.
        perRain = (scopeHeight + halfBottomScope) / maxRain;

        Logger.debug("ViewWeatherDetail", " min=" + minValue + " max=" + maxValue
                + " mMinScope=" + baseValue + "  perScope=" + perValue + " perRain=" + perRain);
    }

    /**
     * The cache is keyed by resource id. An unmapped string yields id 0, which is never decoded,
     * so null is returned and the caller skips the icon.
     */
    private Bitmap getIcon(String weather) {
        Bitmap bitmap;
        int drawable = WeatherIconMapper.getIconRes(weather);
        bitmap = iconCache.get(drawable);
        if ((bitmap == null) && (drawable != 0)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
            if (bitmap != null) {
                iconCache.put(drawable, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Loads the file cache only when no list is in memory. A list for a different current city is
     * cleared and reported invalid; when no city is selected, that check is skipped. Otherwise the
     * first item's update time is checked against an expiry limit of 5 * 60.
     */
    private boolean hasValidCache() {
        if (trendList == null) {
            getTrendFromCache();
        }
        if (trendList == null || trendList.size() == 0) {
            return false;
        }

        TrendItem trend = trendList.get(0);
        IStarCity city = WeatherService.getInstance().getCurrentCity();
        Logger.debug("ViewWeatherDetail", "trend--->validData. city="
                + (city == null ? null : city.getCityID()) + " trend id=" + trend.getCityId());
        if (city != null && !trend.getCityId().equals(city.getCityID())) {
            trendList.clear();
            return false;
        }

        // time expired
        return !WeatherInfo.isExpired(trend.getUpdateTime(), 5 * 60);
    }

    /**
     * Leaves trendList untouched when the cache file is empty or missing.
     */
    public void getTrendFromCache() {
        Logger.debug("ViewWeatherDetail", "trend--->getTrendFromCache.");
        String data = FileCache.read("/istar-file/config_cache_trend");
        if (!TextUtils.isEmpty(data)) {
            trendList = TrendItem.parseList(data);
        }
    }

    /**
     * Without a selected city, only a toast is shown. Otherwise the fetch runs in the background
     * and reports back to this view's onServiceResult under request code 100.
     */
    public void getTrend() {
        final IStarCity currentCity = WeatherService.getInstance().getCurrentCity();
        if (currentCity == null || TextUtils.isEmpty(currentCity.getCityID())) {
            Toast.makeText(getContext(), R.string.no_city_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncRequest request = new AsyncRequest(new BackgroundTask() {
            @Override
            public Object doInBackground() {
                return WeatherApi.getTrend(currentCity.getCityID());
            }
        }, this, 100);
        request.execute(new RequestParams[0]);
    }

    @Override
    public void onServiceResult(int state, int stateCode, int requestCode, Object data, String tag) {
        switch (state) {
            case 1:
                onStepStart(stateCode, requestCode);
                break;
            case 3:
                onStepEnd(stateCode, requestCode, data);
                break;
            default:
                break;
        }
    }

    private void onStepStart(int stateCode, int requestCode) {
        Logger.debug("ViewWeatherDetail", "weather trends stepStart.");
        if (loadingBar != null) {
            loadingBar.setVisibility(VISIBLE);
        }
    }

    private void onStepEnd(int stateCode, int requestCode, Object data) {
        Logger.debug("ViewWeatherDetail", "weather trends stepEnd.");
        if (loadingBar != null) {
            loadingBar.setVisibility(GONE);
        }
        // The raw response is cached before it is checked, so an empty result is still written and
        // will fail hasValidCache on the next load, causing another fetch.
        if (stateCode == 200) {
            List<TrendItem> items = TrendItem.parseList(data);
            cacheTrend(data);
            if (items == null || items.size() == 0) {
                Toast.makeText(getContext(), R.string.get_date_failed, Toast.LENGTH_SHORT).show();
            } else {
                trendList = items;
                refreshTrend();
            }
        } else {
            Toast.makeText(getContext(), R.string.get_date_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skips writing when the response's text form is empty, keeping the previous cache file.
     */
    private void cacheTrend(Object object) {
        String data = object.toString();
        if (!TextUtils.isEmpty(data)) {
            FileCache.write("/istar-file/config_cache_trend", data);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

}
