/*
 * Draws animated weather inside a RelativeLayout by adding child views and animating them: a sun
 * or moon placed on an arc by the hour of day, a haze image, falling rain that leaves splash
 * animations, and slanted rain or snow streaks. Timers run on their own thread and only post
 * message codes to the handler, which calls the spawn methods that touch views. Each spawned view
 * removes itself when its animation ends, and splashes are trimmed by age. refreshWeather sets
 * planet alpha and haze and stops any running timer, then onWeatherChanged starts the rain or snow
 * timer for the same code.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WeatherAnimateParentView extends RelativeLayout {

    /**
     * At most one timer is kept here; both start methods cancel the previous one before creating a
     * new one.
     */
    private Timer         timer;

    /**
     * The same view is reused for the sun and the moon; only its image changes.
     */
    private ImageView     sunView;   //可能是 太阳、月亮

    private final int     defaultDuration     = 3000;
    private final int     shortDuration       = 500;

    private final int     minStep             = 200;
    private final int     frameCount          = 4;

    private final int     rainLength          = 35;                                                         //雨水长度
    private final float   SCALE               = 0.58f;

    private final int     angleStep           = 20;                                                         //角度分布个数

    private final int     sunMargin           = 13;
    private final int     flowerMargin        = 30;


    private int           halfWidth;

    /**
     * Passed to removeExpiredFlowers by addRainDrop, so about this many splashes stay on screen at
     * once.
     */
    private int           rainCount           = 5;                                                        //同时出现的 伞花 的最大限制

    private int           rainWidth;                                                                      //水流宽度

    /**
     * stopAnimations and onWeatherChanged act only while this is true.
     */
    private boolean       running             = true;                                                     //是否在 运行
    /**
     * Shared by every rain, streak and snow animation; spawnSnow overwrites it for each flake, and
     * the start methods reset it through setDurations.
     */
    private int           animDuration        = defaultDuration;                                          //3000毫秒 下落完

    private int           interval            = 800;                                                      //定时器 间隔
    /**
     * Fall depth used for the slanted paths; set by onMeasure and updateHeight, and 332 before the
     * first measure.
     */
    private int           height;
    private int           radius;                                                                         //夜空半径
    private int           screenWidth;
    private int           sunSize;
    private int           sunPadding;
    private int           measuredHeight;

    private static final int[] RAIN_HEIGHTS   = new int[] { 50, 80, 110 }; // 三种雨水条长度


    private final int     sunDuration         = 3000;
    private final int     moonDuration        = 200;

    private List<ImageView> flowerViews;
    private ImageView       hazeView;
    /**
     * Read and written by RainAngle so that two paths in a row do not use neighbouring lanes; the
     * start methods reset it to 0.
     */
    int                lastAngleIndex;
    private final int       snowGrayDuration    = 5000;                                                     //5000毫秒 下落完
    private int             bottomOffset;
    private int             rightBound;
    /**
     * Horizontal drift of a slanted path, set once by updateHeight to height times SCALE, e.g. 332
     * * 0.58 = 192.56, kept as 192.
     */
    private int             offsetX;                                                                        //x偏移
    private int             snowSize;
    private int             snowGraySize;
    /**
     * Counter that grows by one for each splash added; a splash's age is this value minus its tag.
     * stopAnimations resets it to 0.
     */
    private int             flowerTag           = 0;

    public WeatherAnimateParentView(Context context) {
        super(context);
        initViews();
    }

    public WeatherAnimateParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WeatherAnimateParentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    /**
     * Sizes come from the drawables' intrinsic pixel sizes; sunPadding is a third of the sun
     * width. radius is half the screen width, so an angle of 90 degrees puts the planet at the
     * centre.
     */
    private void initViews() {
        Drawable rainDrawable = getResources().getDrawable(R.drawable.rain_1);
        rainWidth = rainDrawable.getIntrinsicWidth();
        int rainHeight = rainDrawable.getIntrinsicHeight();
        Logger.debug("WeatherAnimateParentView", "init rain_1 width:" + rainWidth + "  height=" + rainHeight);
        flowerViews = new ArrayList<>();

        sunSize = getResources().getDrawable(R.drawable.ic_sun).getIntrinsicWidth();
        sunPadding = sunSize / 3;

        screenWidth = CommonUtils.getDisplayMetrics(this.getContext()).widthPixels;
        halfWidth = screenWidth / 2;
        height = 332; // default animate height
        radius = halfWidth; // 夜空半径
    }

    /**
     * 根据 结束下落的数目 上限，移除雨花
     */
    public void removeExpiredFlowers(int survivalNum) {
        // An iterator is used so entries can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<ImageView> iterator = flowerViews.iterator();
        while (iterator.hasNext()) {
            ImageView flower = iterator.next();
            AnimationDrawable animationDrawable = (AnimationDrawable) flower.getDrawable();
            // Every flower carries an Integer tag from addFlower; a view without one would fail
            // this cast.
            int flowerTag = (Integer) flower.getTag();
            int distance = this.flowerTag - flowerTag;
            // Example: counter 8, survivalNum 5 removes tags 0 to 3 (ages 8 to 5) and keeps 4 to
            // 7, so at most survivalNum remain. With 0 every flower is removed.
            if (distance >= survivalNum) {
                animationDrawable.stop();
                removeView(flower);
                iterator.remove();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both fields take the measured height; height is later used as the fall depth.
        height = getMeasuredHeight();
        measuredHeight = height;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Logger.debug("WeatherAnimateParentView", "cycle--->onMeasure onFinishInflate");
    }

    /**
     * 开始雨水下落
     */
    public void addRainDrop() { // 雨滴(控制雨水滴落)
        // Stopper
        removeExpiredFlowers(rainCount); // 移除 超过 显示上限的 雨伞
        Logger.debug("WeatherAnimateParentView", "animateRain: mFlowerLst size: " + flowerViews.size());

        // Scene
        View rainView = new RainBarView(getContext());
        rainView.setBackgroundResource(R.color.rain); // 雨水条

        //rand rain height
        int rainHeight = getRandomHeight();
        int px = randomX(10); // rain.rightMargin

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(5, rainHeight);
        params.rightMargin = px;
        params.addRule(ALIGN_PARENT_LEFT);
        addView(rainView, params);

        // The drop falls to the bottom of the view unless the branch below raises its end point.
        int toY = getHeight();

        Logger.debug("WeatherAnimateParentView", "animateRain: px=" + px + "  rain height=" + rainHeight + " toY="
                + toY);

        if (px >= getWidth() - rightBound) {
            toY = getHeight() - bottomOffset;
        }

        // Animation
        Animation rainAnim = createRainAnimation(px, rainHeight, toY);
        // When the fall ends the listener removes the bar and adds a splash at (px, toY).
        rainAnim.setAnimationListener(new RainDropEndListener(rainView, rainAnim, px, toY));
        rainView.startAnimation(rainAnim);
    }


    /**
     *  平移动画（匀速运动 位移）
     * @param toY 雨花所处的 位置 的 Y坐标
     */
    public Animation createRainAnimation(int px, int rainHeight, int toY) {
        // Starting at -rainHeight keeps the whole bar above the top edge at first; x stays at px,
        // so the bar falls straight down.
        Animation rainAnim = new TranslateAnimation(px, px, -rainHeight, toY); // 开始雨水条需要移出屏幕
        rainAnim.setInterpolator(new LinearInterpolator());
        // fillAfter holds the bar at its end point until the listener removes it.
        rainAnim.setFillAfter(true);
        rainAnim.setDuration(animDuration); // 默认 3S 下落完成
        return rainAnim;
    }

    /**
     *  雨滴 随机 x 坐标，不小于 offsetStart
     */
    public int randomX(int offsetStart) {
        // Requires getWidth() greater than offsetStart, because Random.nextInt throws for a bound
        // of zero or less, for example before layout when the width is 0.
        int width = getWidth();
        Random random = new Random();
        int x = random.nextInt(width - offsetStart);
        // Example: width 100, offsetStart 10 gives nextInt(90), 0 to 89, and values below 10
        // become 10, so the result lies in 10 to 89.
        return x >= offsetStart ? x : offsetStart;
    }


    public int getRandomHeight() {
        Random random = new Random();
        // Picks one of the three lengths with equal chance.
        int i = random.nextInt(3);
        return RAIN_HEIGHTS[i];
    }

    /**
     * 调节 下落过程持续时间，雨滴 间隔时间
     */
    public void setDurations(int animDuration, int interval) {
        this.animDuration = animDuration;
        this.interval = interval;
    }

    /**
     * 添加伞花
     * @param offX    x偏移坐标 offset
     * @param toY      目的坐标
     */
    public void addFlower(int offX, int toY) {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.anim_rain_flower);
        lp.addRule(ALIGN_PARENT_BOTTOM);

        // Shifts the splash left by a third of the rain drawable width plus 10 px so it sits
        // around the landing x.
        lp.leftMargin = offX - (rainWidth / 3) - 10;
        // With bottom alignment, this margin puts the splash's bottom edge at y = toY.
        lp.bottomMargin = getHeight() - toY;
        addView(imageView, lp); // 根据位置，添加 伞花

        AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
        // The splash frames start at once; removeExpiredFlowers stops them again before removing
        // the view.
        anim.start();

        // The tag records the counter value that removeExpiredFlowers measures age against; the
        // counter then moves on by one.
        imageView.setTag(flowerTag++);
        flowerViews.add(imageView);
    }

    /**
     * 关闭 定时器
     */
    public void stopAnimations(){
        if (running) {
            // Pending messages are cleared only when a timer exists, so queued ticks do not spawn
            // views after the timer is cancelled.
            if (timer != null) {
                timer.cancel();
                timer = null;
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.removeMessages(3);
            }
            // Age is at least 1 for every splash, so a limit of 0 removes all of them; streaks and
            // flakes already falling still remove themselves when they end.
            removeExpiredFlowers(0);
            flowerTag = 0;
        }
    }


    /**
     * 启动下雨的定时器
     */
    public void startRainTimer(int weatherCode){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Sets animDuration to 3000 ms; the interval given here is replaced straight after.
        setDurations(sunDuration, 500);
        interval = 200;
        // Interval in ms: 600 for codes 3 to 7 and 21, 500 for 8 and 22, otherwise 200. It must
        // stay positive, because Timer.schedule rejects a period of 0 or less.
        if ((weatherCode >= 3 && weatherCode <= 7) || weatherCode == 21) {
            interval = 600;
        }
        if (weatherCode == 8 || weatherCode == 22) {
            interval = 500;
        }

        // A zero last lane turns off the neighbour check in RainAngle for the first streak.
        lastAngleIndex = 0;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts code 2; the handler then calls onRainTick, which
                // adds views. The first tick comes after 1000 ms.
                handler.sendEmptyMessage(2);
            }
        }, 1000, interval);
    }


    public void spawnRainDrop() {
        // Streaks start 20 px above the top, start from lane x with no shift, and fall to the
        // current height.
        RainAngle rainAngle = new RainAngle(0, -20, height, screenWidth);
        // A path whose end x is 0 is dropped without adding a view.
        if (rainAngle.skip || rainAngle.endX == 0) {
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(4, rainLength); // 水帘
        params.leftMargin = rainAngle.startX;
        View childView = new View(getContext());
        childView.setBackgroundResource(R.drawable.angle_rain);
        // The streak is tilted 30 degrees about its top-left corner, set by the pivots below.
        childView.setRotation(-30);
        childView.setPivotY(0);
        childView.setPivotX(0);
        addView(childView, params);

        // The margin already puts the streak at startX, so the animation moves x from 0.
        //生成 下落的 雨水位移变化坐标
        Animation rainDropAnimation = createRainDropAnimation(0, rainAngle.endX - rainAngle.startX, rainAngle.startY, rainAngle.endY);
        rainDropAnimation.setAnimationListener(new RemoveOnEndListener(childView));
        // setAnimation with an unset start time starts the animation the next time the view is
        // drawn; the listener removes the streak at the end.
        childView.setAnimation(rainDropAnimation);
    }

    /**
     *  定时器 雨滴生成
     */
    public void onRainTick(){
        spawnRainDrop();
    }

    /**
     * @param startX    下雨的 开始坐标
     * @param endX   结束 坐标
     * @param startY    起始点 Y轴坐标
     * @param toY       终点 Y坐标
     */
    public Animation createRainDropAnimation(int startX, int endX, int startY, int toY) {
        // The deltas are relative to the view's laid-out position, and the move is linear over
        // animDuration, so a later change to animDuration does not affect this animation.
        Animation rainAnim = new TranslateAnimation(startX, endX, startY, toY);
        rainAnim.setInterpolator(new LinearInterpolator());
        rainAnim.setFillAfter(true);
        rainAnim.setDuration(animDuration);
        return rainAnim;
    }

    public void showPlanet(boolean isNight){
        // The hour comes from the device clock in 24-hour form.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (isNight) {
            showMoon(hour);
        }else{
            showSun(hour);
        }
    }

    /**
     * 太阳
     */
    public void showSun(int hour) {
        Logger.debug("WeatherAnimateParentView","planet: showSun  hour="+hour);
        if (sunView == null) {
            sunView = addPlanetView(R.drawable.ic_sun);
        }else{
            sunView.setImageResource(R.drawable.ic_sun);
        }
        // Example: hour 6 gives 30 degrees, hour 12 gives 90 (top of the arc, full size), hour 18
        // gives 150.
        int angle = (hour - 6) * 10 + 30;
        positionPlanet(hour, angle);
    }


    /**
     * 月亮
     */
    public void showMoon(int hour) {
        Logger.debug("WeatherAnimateParentView","planet: showMoon  hour="+hour);

        if (sunView == null) {
            sunView = addPlanetView(R.drawable.ic_moon);
        }else {
            sunView.setImageResource(R.drawable.ic_moon);
        }
        // Early hours become 24 to 36 so the night arc keeps going after 18. Example: hour 20
        // gives 50 degrees, hour 2 becomes 26 and gives 110.
        if (hour <= 12)
            hour = 24 + hour;
        int angle = (hour - 18) * 10 + 30;
        positionPlanet(hour, angle);
    }


    /**
     * 行星轨迹计算（位置） 根据 角度
     */
    public void positionPlanet(int hour, int angle) {

        // hour is only logged; position and size depend on angle alone.
        Logger.debug("WeatherAnimateParentView","planet: position  hour="+hour+"  angle="+angle+"  mRadius="+radius);

        float sin = (float) Math.sin(angle * Math.PI / 180);
        float cos = (float) Math.cos(angle * Math.PI / 180);

        // cx runs from near 0 at small angles to radius at 90 degrees and about 2 * radius near
        // 180, so the planet crosses the view from left to right.
        float cx = radius - radius * cos;
        float cy = sunSize * sin;
        cy += sunPadding;

        // sunView must already be added; the show methods create it before calling this.
        LayoutParams lps = (RelativeLayout.LayoutParams) sunView.getLayoutParams();
        lps.leftMargin = -sunPadding + (int) cx;
        // Example with sunSize 90 and sunPadding 30: at 90 degrees cy is 120, topMargin -30 and
        // size 90; at 30 degrees sin is 0.5, cy 75, topMargin 15 and size 45.
        lps.topMargin = sunSize - (int) cy;
        lps.width = (int) (sunSize * sin); //  根据sin 变化大小
        lps.height = (int) (sunSize * sin);
        sunView.setLayoutParams(lps);
        Logger.debug("WeatherAnimateParentView","planet: position sin="+sin+"  cos="+cos+"cx="+cx+"  cy="+cy);

    }


    /**
     * 根据 天气来 调节 行星的 明暗
     */
    public void adjustSunAlpha(String type) {
        if (TextUtils.isEmpty(type) || sunView == null) {
            return;
        }
        float alpha = 1.0f;
        // Codes are compared as exact strings, so "0" and "00" differ and "0" gets the default
        // 0.2.
        switch (type) {
            case "00":
                alpha = 1.0f;
                break;
            case "02":
                alpha = 0.4f;
                break;
            case "18":
            case "01":
                alpha = 0.6f;
                break;
            default:
                alpha = 0.2f;
                break;
        }
        Logger.debug("WeatherAnimateParentView","adapter sun alpha = "+alpha);
        sunView.setAlpha(alpha);
    }


    /**
     *  对应 行星对象
     */
    public ImageView addPlanetView(int resourceId) {
        ImageView imageView = new ImageView(getContext());
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setBackgroundResource(R.color.transparent);
        imageView.setImageResource(resourceId);
        // These margins hold until positionPlanet replaces them.
        lp.leftMargin = -sunPadding;
        lp.topMargin = -sunPadding;
        addView(imageView, lp);
        return imageView;
    }

    public void updateHeight(int height) {
        // A height of 0 falls back to the view's laid-out height.
        if (height == 0) {
            height = getHeight();
        }
        // offsetX is set only while it is still 0, so later height changes do not alter the drift.
        offsetX = offsetX == 0 ? (int) (height * SCALE) : offsetX;
        this.height = height;
    }


    public int getAnimationHeight() {
        return height;
    }

    /**
     * Keeps the falling bar and its landing point so each finished drop is swapped for one splash
     * at the same spot.
     */
    private class RainDropEndListener implements Animation.AnimationListener{
        private View view;
        private Animation animation;
        private int x;
        private int y;

        public RainDropEndListener(View view, Animation animation, int x, int y) {
            this.view = view;
            this.animation = animation;
            this.x = x;
            this.y = y;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (view != null) {
                view.clearAnimation();
                removeView(view);
            }
            view = null;
            this.animation = null;
            // The splash is added after the bar is removed; it stays until a later addRainDrop or
            // stopAnimations trims it.
            addFlower(x, y); // offset x 坐标，y 坐标
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * 雨滴 进行角度 下落，移除
     */
    class RainAngle {
        /**
         * Picks one of angleStep slanted lanes across the screen and builds a path from it with
         * slope dx/dy equal to SCALE, cut at the left and right edges.
         */
        boolean skip = false;
        int angleIndex;
        int startX,startY,endX,endY;

        public RainAngle(int startX, int startY, int toY, int screenWidth) {

            // Lanes are spread over screenWidth plus startX; for snow the extra offsetX lets the
            // lane start left of the screen. Example: 1080 + 0 gives xStep 54 for rain.
            int xStep = (screenWidth + startX) / angleStep; // 水平方向上 的步进距离    20 等分
            int yStep = toY / angleStep; // 垂直方向上 的步进距离
            angleIndex = new Random().nextInt(angleStep);  // 随机生成角度

            // If the new lane is within 1 of the last one, it moves one lane toward the middle.
            // Example: last 12, new 13 becomes 12; last 4, new 3 becomes 4. A last lane of 0 is
            // never checked.
            if (lastAngleIndex > 0) {
                int delta = Math.abs(angleIndex - lastAngleIndex);
                if (delta <= 1) { // 与上一次的角度 差距 <= 1 时错开
                    if (angleIndex >= 10) {
                        angleIndex -= 1;
                    } else {
                        angleIndex += 1;
                    }
                }
            }
            lastAngleIndex = angleIndex;
            Logger.debug("WeatherAnimateParentView", "animateRainAngle random = " + angleIndex);
            this.startX = angleIndex * xStep;
            this.startY = startY;
            this.startX -= startX;
            // Rain example: lane 7, xStep 54, offsetX 192 gives startX 378 and endX 570.
            this.endX = this.startX + offsetX;
            this.endY = toY;

            // A start left of the screen is moved to x 0 and started lower by the same slope. Snow
            // example: xStep (1080 + 192) / 20 = 63, lane 2 gives startX -66 and endX 126; then
            // startY becomes 66 / 0.58 = 113 and startX 0.
            if (this.startX < 0) {
                this.startX = Math.abs(this.startX);
                this.startY = (int) (this.startX / SCALE);
                this.startX = 0;
            } else if (this.endX > screenWidth) {
                this.endY = (int) ((screenWidth - this.startX) / SCALE);
                this.endX = screenWidth;
            }
        }
    }

    /**
     * Removes its view when the animation ends; the view is not swapped for anything.
     */
    class RemoveOnEndListener implements Animation.AnimationListener {
        private View view;

        public RemoveOnEndListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (view != null) {
                view.clearAnimation();
                removeView(view);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }



    /**
     * The no-argument Handler posts to the looper of the thread that builds the view, so timer
     * ticks reach the spawn methods on that thread.
     */
    public Handler handler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The current height is passed in, so updateHeight keeps it unless it is 0, and sets
            // offsetX the first time.
            updateHeight(height);
            switch (msg.what) {
                case 1:
                    addRainDrop();
                    break;
                case 2:
                    onRainTick();
                    break;
                case 3:
                    spawnSnow();
                    break;
            }
        }
    };

    /**
     * 雪花 平移动画
     */
    public Animation createSnowAnimation(int startX, int toX, int startY, int toY) {

        int duration = animDuration;

        // 按 toX 占 offsetX 的比例缩短时长，取整到秒，至少 1 秒
        if (toX < offsetX && toX > 0) {
            float widthScale = (float) toX / offsetX;
            // duration / 1000 is integer division before the float conversion, so seconds is
            // already whole. Example: offsetX 192, toX 126, animDuration 3000 gives 1968 ms, then
            // 1 second, so 1000 ms; with 5000 it gives 3281 ms, then 3000 ms.
            duration = (int) (widthScale * animDuration);
            float seconds = duration / 1000;
            if ((int) (seconds) > 0) {
                duration = ((int) seconds) * 1000;
            } else {
                duration = 1000;
            }
        }

        Logger.debug("WeatherAnimateParentView", "createSnowAngleAnimate duration=" + duration + " offsetX=" + offsetX
                + " toX=" + toX + " px=" + startX);

        Animation rainDropAnim = new TranslateAnimation(startX, toX, startY, toY);
        rainDropAnim.setInterpolator(new LinearInterpolator());
        rainDropAnim.setFillAfter(true);
        rainDropAnim.setDuration(duration);
        return rainDropAnim;
    }

    /**
     * 启动 雪花定时器
     */
    public void startSnowTimer(int weatherCode) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Sets animDuration to 3000 ms and the interval to 200 ms before the code checks below.
        setDurations(defaultDuration, minStep); // 默认情况下间隔 200 ms
        // Flake sizes are read again on each start.
        snowSize = getResources().getDimensionPixelOffset(R.dimen.snow_size);
        snowGraySize = getResources().getDimensionPixelOffset(R.dimen.snow_gray_size);

        lastAngleIndex = 0;
        // The default interval is minStep (200 ms). Codes 13, 14 and 26 use 600, and 15 and 27 use
        // 500.
        if (weatherCode >= 13 && weatherCode <= 14 || weatherCode == 26) {
            interval = 600;
        }
        if (weatherCode == 15 || weatherCode == 27) {
            interval = 500;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Code 3 makes the handler call spawnSnow on the handler's thread.
                handler.sendEmptyMessage(3);
            }
        }, 1000, interval);
    }


    /**
     * 生成雪花
     */
    public void spawnSnow() {
        // For snow, lanes start offsetX to the left and fall from y 0 to the current height.
        RainAngle angle = new RainAngle(offsetX, 0, height, screenWidth);
        if (angle.skip || angle.endX == 0) {
            return;
        }
        View snowView = new View(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        snowView.setBackgroundResource(R.drawable.icon_cycle_snow);
        params.width = snowSize;
        params.height = snowSize;


        // Lanes 0, 3, 6 and so on up to 18, 7 of the 20, give a larger gray flake that falls over
        // 5 seconds.
        if (angle.angleIndex % 3 == 0) {
            snowView.setBackgroundResource(R.drawable.icon_cycle_snow_gray);
            params.width = snowGraySize;
            params.height = snowGraySize;

            // animDuration is set here because createSnowAnimation reads it.
            animDuration = snowGrayDuration; // 5秒
        } else {
            animDuration = defaultDuration; // 默认 3秒
        }
        // Only a negative start is clamped to 0 here, and RainAngle already moves those to x 0.
        // The margin puts the flake at startX, so the animation moves x from 0 by the path's width.
        params.leftMargin = angle.startX >= 0 ? angle.startX : 0;

        Animation rainDropAnimation = createSnowAnimation(0, angle.endX - angle.startX, angle.startY, angle.endY);
        rainDropAnimation.setAnimationListener(new RemoveOnEndListener(snowView));

        addView(snowView, params);
        // The view is added before the animation starts; the listener removes it when the
        // animation ends.
        snowView.startAnimation(rainDropAnimation);
    }




    /**
     * 被调用时，雾霾 加在天空中央位置, 设成可见性
     */
    public void setHazeVisible(boolean visible) {
        // Both paths do nothing when the haze is already in the wanted state.
        if (visible) {
            addHaze();
        } else {
            removeHaze();
        }
    }

    public void removeHaze() {
        if (hazeView != null) {
            removeView(hazeView);
            hazeView = null;
        }
    }

    public void addHaze() {
        // Only one haze view is added; later calls while it exists do nothing.
        if (hazeView == null) {
            hazeView = new ImageView(getContext());
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The haze is centred horizontally; vertical position takes the layout default.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            hazeView.setImageResource(R.drawable.ic_haze_night);
            addView(hazeView, layoutParams);
        }
    }


    /**
     * 根据天气 刷新，返回天气代码
     */
    public int refreshWeather(WeatherInfo weatherInfo){
        int weatherCode=0;
        // weatherInfo must not be null; an empty type returns 0 and changes nothing.
        String weatherType = weatherInfo.weatherType;
        if (!TextUtils.isEmpty(weatherType)) {
            // Alpha is set before parsing, so a non-numeric type still changes the planet alpha
            // but then returns 0 without stopping animations.
            adjustSunAlpha(weatherInfo.weatherType);
            try {
                weatherCode = Integer.parseInt(weatherType);
            } catch (NumberFormatException e) {
                return weatherCode;
            }
            // Haze is removed and any timer stopped first, so only the codes below bring the haze
            // back.
            setHazeVisible(false);
            stopAnimations();

            Logger.debug("WeatherAnimateParentView", "cycle--->weather refreshWeather wInt=" + weatherCode);
            // 这些天气代码 显示雾霾
            if ((weatherCode == 53) || (weatherCode >= 29 && weatherCode <= 31) || weatherCode == 18) {
                setHazeVisible(true);
            }
        }
        // The returned code is what onWeatherChanged uses to choose rain or snow.
        return weatherCode;
    }

    public void onWeatherChanged(int weatherCode) {
        if (running) {
            // Weather codes 3 to 12 and 21 to 25 start rain, 13 to 17 and 26 to 28 start snow,
            // and any other code changes nothing. This acts only while running is true.
            if ((weatherCode >= 3 && weatherCode <= 12)|| (weatherCode >= 21 && weatherCode <= 25)) {
                // Code ranges overlap the interval rules in startRainTimer; codes 9 to 12 and 23
                // to 25 keep the 200 ms interval.
                startRainTimer(weatherCode);
            } else if ((weatherCode >= 13 && weatherCode <= 17)|| (weatherCode >= 26 && weatherCode <= 28)) {
                // Codes 16, 17 and 28 keep the 200 ms interval set in startSnowTimer.
                startSnowTimer(weatherCode);
            }
        }
    }

}
