/*
 * Draws a horizontal time ruler with a centre cursor that marks mCurrentTime, tick marks spaced by
 * the current zoom level, and recorded events shaded as rectangles behind them. A one-finger drag
 * turns pixel movement into a time shift through the page duration. On release the time is floored
 * to the whole minute and an event message goes to the owner's Handler. A two-finger pinch changes
 * mScaleFactor and picks one of three levels, whose arrays set the tick interval and the span of
 * one page width. Every onDraw reports the cursor time as a MSG_UPDATE_TIME message, so a Handler
 * must be set before the first draw; ticks appear only after onSizeChanged has computed mUnitLen.
 */
package com.me.renvidex.TimeLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimeLineView2 extends View {
    private static final String TAG = "TimeLine";

    /**
     * Bounds that onScale clamps the pinch factor to; the maximum is also the last threshold in
     * SCALE_FACTOR.
     */
    private static final float MAX_SCALE_FACTOR = 1.5f;
    private static final float MIN_SCALE_FACTOR = 0.9f;
    private static final float STROKE_WIDTH1 = 4;
    private static final float STROKE_WIDTH2 = 2;
    private static final float TEXT_SIZE = 12;
    private static final float DATE_TOP_MARGIN = 5;
    private static final float COORD_HEIGHT = 10;
    private static final float MAIN_COORD_HEIGHT = 30;
    private static final float CURSOR_HEIGHT = 30;
    private static final long MINUTES_TIME = 60 * 1000L;
    private static final long HOUR_TIME = 60 * MINUTES_TIME;
    private static final long DAY_TIME = 24 * HOUR_TIME;

    private static final float ONLINE_HEIGHT = 50;
    private float mDensity; // 屏幕密度

    /**
     * SCALE_LEVELS, COORD_UNITS, MAIN_COORD_UNITS, HALF_COORD_UNITS, PAGE_DURATIONS and
     * SCALE_FACTOR are all indexed by mLevel, so each must keep SCALE_COUNT entries.
     */
    private static final int SCALE_COUNT = 3;
    private static final int[] SCALE_LEVELS = {0, 1, 2};
    private static final long COORD_UNITS[] = {6 * MINUTES_TIME, 2 * MINUTES_TIME, MINUTES_TIME}; // 刻度表示的时间间隔
    private static final long MAIN_COORD_UNITS[] = {1 * HOUR_TIME, 20 * MINUTES_TIME, 10 * MINUTES_TIME}; // 主刻度间隔
    private static final long HALF_COORD_UNITS[] = {30 * MINUTES_TIME, 10 * MINUTES_TIME, 5 * MINUTES_TIME}; // 中间刻度间隔
    /**
     * Level 1 spans 100 minutes per page width: 3,600,000 * 100 / 60 = 6,000,000 ms.
     */
    private static final long PAGE_DURATIONS[] = {4 * HOUR_TIME, HOUR_TIME * 100 / 60, HOUR_TIME}; // 页面宽度表示的时间间隔
    /**
     * Pinch thresholds: a factor below 1.25 selects level 0, below 1.5 selects level 1, and
     * anything else selects level 2.
     */
    private static final float SCALE_FACTOR[] = {1, 1.25f, MAX_SCALE_FACTOR}; // 缩放因子

    private int mLevel; // 级别
    private long mCoordUnit; // 单位表示的时间间隔
    private long mPageDuration; // 页面宽度表示的时间间隔
    /**
     * Pixels per COORD_UNIT at scale factor 1; it stays 0 until onSizeChanged supplies a width,
     * and drawScales draws nothing while it is 0.
     */
    private float mUnitLen;


    private long mCurrentTime; // 当前时间
    private int mPageWidth; // 页面宽度
    private int mPageHeight; // 页面高度

    private long mTimeStart; // 左端时间
    private long mTimeEnd; // 右端时间

    private float mAxisStartX; // 轴起始坐标x
    private float mAxisStartY; // 轴起始坐标y
    private float mAxisWidth; // 轴宽度

    private float mLineY; // y坐标

    /**
     * Height and top offset of each tick kind: 0 is the labelled main tick, 1 the half tick, 2 the
     * minor tick.
     */
    private float[] mScaleHeight = new float[SCALE_COUNT];
    private float[] mScaleStartY = new float[SCALE_COUNT];

    private float mCursorHeight;
    private float mCursorStartY;

    private float mEventHeight;
    private float mEventStartY;

    private float mCursorX; // 游标位置
    private Paint mAxisPaint1;
    private Paint mAxisPaint2;
    private Paint mTextPaint;
    private Paint mRecordPaint;
    private Paint mCursorPaint;
    private Paint mMotionPaint;

    /**
     * Codes compared with RecordEvent.type in drawEvents; only MOTION gets its own colour.
     */
    public final int TYPE_EVENT_NONE    = 0;
    public final int TYPE_EVENT_MOTION  = 1;
    public final int TYPE_EVENT_SCHEDULE= 2;

    /**
     * Recomputed on each drawEvents call: the type of the last event in list order that covers
     * mCurrentTime, or TYPE_EVENT_NONE.
     */
    private int mCurrentEventType;
    public int GetCurrentEventType(){
        return mCurrentEventType;
    }

    /**
     * Not cleared when no event covers the cursor, so it may keep an older event's start.
     */
    private long mCurrentStartTime;

    private boolean mbValidTime = false;

    public long GetCurrentTime() {
        return mCurrentTime;
    }

    private ArrayList<RecordEvent> mEventList = new ArrayList<RecordEvent>();
    private static int EVENT_BUFFER = 20;

    public static final String MSG_KEY_TIME = "TIME";
    public static final String MSG_KEY_EVENT = "EVENT";
    public static final String MSG_KEY_START_TIME = "START_TIME";
    public static final String MSG_KEY_CURRENT_TIME = "CURRENT_TIME";
    public static final String MSG_KEY_PRE_TIME = "PRE_TIME";

    public static final int MSG_UPDATE_DATE = 101;
    public static final int MSG_UPDATE_TIME = 102;
    public static final int MSG_UPDATE_EVENT = 103;

    /**
     * Receives MSG_UPDATE_TIME on every draw and MSG_UPDATE_EVENT on touch release.
     */
    Handler mHandler = null;
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    Handler mUpdateTimeHandler = new Handler();
    /**
     * Reposts itself after each run, so it ticks once a second, moving the cursor to the wall
     * clock, until stopUpdateTime removes it.
     */
    Runnable mUpdateTimeTask = new Runnable(){
        @Override
        public void run() {
            mCurrentTime = getLiveTime() * 1000 / 1000;
            Log.d(TAG, "mUpdateTimeHandler => mCurrentTime = " + mCurrentTime);
            updateTime(mCurrentTime);
            mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 1000);
        }
    };

    Runnable mFlingTask = new Runnable(){
        @Override
        public void run() {
            updateTimeByCoord(mDeltaX);
        }
    };

    public long getLiveTime() {
        return System.currentTimeMillis();
    }

    /**
     * Set by drawScales to one tick interval before the leftmost drawn tick, so it is meaningful
     * only after a draw.
     */
    public long getTimeStart() {
        return mTimeStart;
    }

    /**
     * Set by drawScales to the first tick time past the right edge.
     */
    public long getTimeEnd() {
        return mTimeEnd;
    }

    public TimeLineView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeLineView2(Context context, Handler handler) {
        super(context);
        init();
        mHandler = handler;
    }

    public TimeLineView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        init();
    }
    /**
     * Text size is scaled by screen density, but stroke widths are raw pixels; the scroller and
     * scale detector created here are used by onTouchEvent.
     */
    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mDensity = metrics.density;

        mAxisPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint1.setColor(Color.rgb(144, 144, 144));
        mAxisPaint1.setStrokeWidth(STROKE_WIDTH1);

        mAxisPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint2.setColor(Color.rgb(199, 199, 199));
        mAxisPaint2.setStrokeWidth(STROKE_WIDTH2);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.rgb(255, 255, 255));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(TEXT_SIZE * mDensity);

        mRecordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRecordPaint.setColor(Color.argb(85, 184, 228, 51));
        mRecordPaint.setStyle(Paint.Style.FILL);

        mMotionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMotionPaint.setColor(Color.YELLOW);
        mMotionPaint.setStyle(Paint.Style.FILL);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(Color.rgb(184, 228, 51));
        mCursorPaint.setStrokeWidth(STROKE_WIDTH1);

        mLevel = 0;
        mCurrentTime = getLiveTime()*1000/1000;

        mScroller = ScrollerCompat.create(getContext());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * Width is taken from the parent as given, while height is fixed: with density 2 the text is
     * 24 px, so the height is padding + 60 + 5 + (48 + 30) + 5 = 148 px plus padding.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getPaddingTop()
                + getPaddingBottom()
                + 60
                + (int) DATE_TOP_MARGIN
                + (int) (mTextPaint.getTextSize()*2 + CURSOR_HEIGHT)
                + (int) DATE_TOP_MARGIN;
        setMeasuredDimension(width, height);
    }

    /**
     * Derives all ruler geometry from the padded size, then calls setScaleLevel so mUnitLen
     * follows the new width.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPageWidth = w - getPaddingLeft() - getPaddingRight();
        mPageHeight = h - getPaddingTop() - getPaddingBottom();
        mAxisWidth = mPageWidth;

        mScaleHeight[0] = mPageHeight;
        mScaleHeight[1] = mPageHeight;
        // Minor ticks are 60% of the height and centred: a 100 px page gives ticks 60 px tall
        // starting at 20 px; half ticks use the full height.
        mScaleHeight[2] = mScaleHeight[1] * 0.6f;
        mScaleStartY[0] = 0;
        mScaleStartY[1] = (mScaleHeight[0] - mScaleHeight[1])/2;
        mScaleStartY[2] = (mScaleHeight[0] - mScaleHeight[2])/2;

        mCursorHeight = mScaleHeight[0];
        mCursorStartY = mScaleStartY[0];

        mEventHeight = mScaleHeight[1];
        mEventStartY = mScaleStartY[1];

        mAxisStartX = getPaddingLeft();
        mAxisStartY = getPaddingTop();

        // The cursor sits at the horizontal centre of the padded area, and every time-to-x mapping
        // is relative to it.
        mCursorX = mAxisStartX + (mPageWidth >> 1);

        setScaleLevel(mLevel);
    }

    /**
     * Stores the list reference without redrawing. drawEvents stops at the first event starting
     * past the right edge, so the list must be sorted by ascending startTime.
     */
    public void setEvents(ArrayList<RecordEvent> events) {
        mEventList = events;
    }

    /**
     * level indexes the per-level arrays, so only 0 to 2 are valid.
     */
    public void setScaleLevel(int level) {
        mLevel = level;
        mPageDuration = PAGE_DURATIONS[mLevel];
        mCoordUnit = COORD_UNITS[mLevel];
        // Pixels per tick, worked out in float so that fractional spacing is kept.
        // Example: 1080 px at level 0 gives 1080 * 360000 / 14400000 = 27 px per 6-minute tick.
        mUnitLen = (float)mPageWidth * mCoordUnit / mPageDuration;
        invalidate();
        requestLayout();

        Log.d(TAG, "setScaleLevel => mCoordUnit = " + mCoordUnit);
    }

    /**
     * The first refresh happens one second after the call; each run then reschedules the next.
     */
    public void startUpdateTime(){
        mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    public void stopUpdateTime(){
        mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Resets mMinEventIndex because the new time may be earlier than the cached scan position, so
     * drawEvents rescans from the list start.
     */
    public void updateTime(long current) {
        mCurrentTime = current;
        mMinEventIndex = 0;
        invalidate();
        requestLayout();
    }

    // 当前时间取整到分钟
    public void updateCurrentTimebyMin(){
        // Floors to the minute: 125,400 ms becomes 120,000 ms.
        mCurrentTime = (mCurrentTime/(60*1000)) * (60*1000);
        mMinEventIndex = 0;
        invalidate();
        requestLayout();
    }
    /**
     * Milliseconds per pixel is pageDuration / (width * scale). At level 0 with 1080 px and factor
     * 1, that is about 13,333 ms/px, so a 10 px drag to the right moves time about 133 s earlier.
     */
    public void updateTimeByCoord(float deltaX) {
        long dTime = (long)((float)mPageDuration / (mPageWidth * mScaleFactor) * deltaX);
        mCurrentTime -= dTime;

        invalidate();
        requestLayout();
    }

    public String getCurrDate() {
        return getDateStr(mCurrentTime);
    }

    public String getCurrTime() {
        return getTimeStr(mCurrentTime);
    }

    /**
     * Classifies a tick by divisibility of the epoch milliseconds. At level 0, a tick on a whole
     * hour gives 0, a tick on the half hour gives 1, and any other 6-minute tick gives 2.
     */
    private int getScaleLevel(long Time) {
        return Time%MAIN_COORD_UNITS[mLevel] == 0 ? 0 : (Time%HALF_COORD_UNITS[mLevel] == 0 ? 1 : 2);
    }

    /**
     * Drawing order matters: ticks first, translucent events over them, the top and bottom border
     * lines, then the cursor on top.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float axisY = mPageHeight / 3 + 25;
        mLineY = axisY;

        drawScales(canvas);

        drawEvents(canvas);

        canvas.drawLine(mAxisStartX, mAxisStartY, mAxisStartX + mPageWidth, mAxisStartY, mAxisPaint1);
        canvas.drawLine(mAxisStartX, mAxisStartY + mScaleHeight[0], mAxisStartX + mPageWidth, mAxisStartY + mScaleHeight[0], mAxisPaint1);

        drawCursor(canvas);

        postUpdateTimeMsg(mCurrentTime);
    }

    /**
     * Draws ticks in two passes outward from the cursor, left to earlier times and right to later
     * times, recording the end times reached.
     */
    private void drawScales(Canvas canvas) {
        if (mUnitLen == 0) {
            return;
        }

        // The pinch factor stretches spacing within a level; the level itself changes the tick
        // interval.
        float unitLen = mUnitLen * mScaleFactor;

        float coordY = mAxisStartY;
        float coordX = mAxisStartX;

        // Truncated to whole seconds before tick alignment.
        long time = mCurrentTime/1000 * 1000;
        long currTime = time;

        // Distance back to the previous tick. For example, at 10:04:30 with 6-minute ticks and 27
        // px spacing, the offset is 270,000 ms, so the 10:00 tick is drawn 20.25 px left of the
        // cursor.
        long timeOffset = time%mCoordUnit;
        float startOffset = timeOffset * unitLen / mCoordUnit;
        float offset = mCursorX - startOffset;
        time -= timeOffset;

        int scaleLevel;
        // The loop stops once offset reaches 0, so a tick exactly on the left padding edge is not
        // drawn.
        while (offset > 0) {
            scaleLevel = getScaleLevel(time);
            coordX = mAxisStartX + offset;
            //0:主刻度(带时间文字)，1:中间刻度，2:小刻度
            if (scaleLevel == 0){
                canvas.drawLine(coordX, coordY, coordX, coordY + mScaleHeight[0], mAxisPaint1);
                canvas.drawText(getTimeStr(time), coordX + 5, coordY + mScaleHeight[0] - 10, mTextPaint);
            }else{
                canvas.drawLine(coordX, coordY + mScaleStartY[scaleLevel], coordX, coordY + mScaleStartY[scaleLevel] + mScaleHeight[scaleLevel], mAxisPaint2);
            }

            offset -= unitLen;
            time -= mCoordUnit;
        }

        mTimeStart = time;

        time = currTime;
        // Continuing the example, the next tick at 10:06 lies 1.5 minutes = 6.75 px right of the
        // cursor. When timeOffset is 0, this becomes a full unit, so a tick on the cursor is drawn
        // only by the left pass.
        timeOffset = mCoordUnit - timeOffset;
        startOffset = timeOffset * unitLen / mCoordUnit;
        offset = mCursorX + startOffset;
        time += timeOffset;
        while (offset <= mPageWidth) {
            scaleLevel = getScaleLevel(time);
            coordX = mAxisStartX + offset;
            if (scaleLevel == 0){
                canvas.drawLine(coordX, coordY, coordX, coordY + mScaleHeight[0], mAxisPaint1);
                canvas.drawText(getTimeStr(time), coordX + 5, coordY + mScaleHeight[0] - 10, mTextPaint);
            }else{
                canvas.drawLine(coordX, coordY + mScaleStartY[scaleLevel], coordX, coordY + mScaleStartY[scaleLevel] + mScaleHeight[scaleLevel], mAxisPaint2);
            }

            offset += unitLen;
            time += mCoordUnit;
        }

        mTimeEnd = time;
    }

    /**
     * Index of the last event found entirely left of the view; later draws start scanning 100
     * entries before it.
     */
    private int mMinEventIndex = 0;
    private void drawEvents(Canvas canvas) {
        int start = mMinEventIndex - 100;
        if (start < 0)
            start = 0;

        mCurrentEventType = TYPE_EVENT_NONE;

        for (int index = start; index < mEventList.size(); index++) {
            RecordEvent e = mEventList.get(index);
            float startX = getTimeCoordinate(e.startTime);
            // The end is widened by one minute, so an event's last minute is covered in full; the
            // same span is used for the cursor test below.
            float endX = getTimeCoordinate(e.endTime + MINUTES_TIME);

            // Relies on ascending startTime: once an event starts past the right edge, no later
            // one can be visible.
            if (startX > mPageWidth)
                break;

            if(endX < mAxisStartX) {
                mMinEventIndex = index;
                continue;
            }

            // Inclusive on both ends; when events overlap, the later one in the list wins.
            if(mCurrentTime >= e.startTime && mCurrentTime <= e.endTime + MINUTES_TIME){     //记录当前事件类型和当前事件开始时间
                mCurrentEventType = e.type;
                mCurrentStartTime = e.startTime;
            }
            if(e.type == TYPE_EVENT_MOTION)
                canvas.drawRect(startX, mAxisStartY + mEventStartY, endX,  mAxisStartY + mEventStartY + mEventHeight, mMotionPaint);
            else{
                canvas.drawRect(startX, mAxisStartY + mEventStartY, endX,  mAxisStartY + mEventStartY + mEventHeight, mRecordPaint);
            }
        }
    }
    /**
     * Fills the shape one horizontal line per pixel row for Size rows. The first third of the rows
     * is a bar 1.5 * Size wide, then each row narrows by 1 px per side. With Size 20, rows 0 to 5
     * span CX ± 15, and row 19 spans CX ± 2. When true the rows grow downward from CY; otherwise
     * they grow upward.
     */
    private void drawTriangle(Canvas canvas, float CX, float CY, float Size, boolean bAntiTriangle){    //Size:三角形边长，true:倒三角形;false：正三角形
        float CenterX = CX;
        float CenterY = CY;
        float HalfWidth = Size*3/4;

        int i;
        if(bAntiTriangle){
            for(i=0; i<(int)(Size/3); i++){//上部分三角形
                canvas.drawLine(CenterX-HalfWidth, CenterY+i, CenterX+HalfWidth, CenterY+i, mCursorPaint);
            }
            for(i=(int)(Size/3); i<Size; i++){//下部分三角形
                canvas.drawLine(CenterX-HalfWidth-(int)(Size/3)+i, CenterY+i, CenterX+HalfWidth+(int)(Size/3)-i, CenterY+i, mCursorPaint);
            }
        }else{
            for(i=0; i<(int)(Size/3); i++){//下部分三角形
                canvas.drawLine(CenterX-HalfWidth, CenterY-i, CenterX+HalfWidth, CenterY-i, mCursorPaint);
            }
            for(i=(int)(Size/3); i<Size; i++){
                canvas.drawLine(CenterX-HalfWidth-(int)(Size/3)+i, CenterY-i, CenterX+HalfWidth+(int)(Size/3)-i, CenterY-i, mCursorPaint);
            }
        }
    }
    /**
     * Each end marker is one fifth of the cursor height. With a 100 px height, the markers fill 20
     * px at the top and bottom, and the line runs between them from 20 to 80.
     */
    private void drawCursor(Canvas canvas) {
        float TriangleSize = mCursorHeight/5;
        canvas.drawLine(mCursorX, mCursorStartY + TriangleSize, mCursorX, mCursorStartY + mCursorHeight - TriangleSize, mCursorPaint);

        drawTriangle(canvas, mCursorX, mCursorStartY, TriangleSize, true);
        drawTriangle(canvas, mCursorX, mCursorStartY + mCursorHeight, TriangleSize, false);
    }

    private float mLastTouchX;
    private float mLastTouchY;
    private float mDeltaX;
    private float mXVelocity;
    /**
     * -1 until the first ACTION_DOWN records the tracked pointer.
     */
    private int mActivePointerId = -1;
    private VelocityTracker mVelocityTracker = null;
    private ScrollerCompat mScroller;

    /**
     * With two or more pointers, events go only to the scale detector; otherwise a drag pans the
     * time. Returning true keeps the gesture stream coming. The live clock stopped on touch-down
     * is not restarted here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (MotionEventCompat.getPointerCount(ev) > 1) {
            return mScaleDetector.onTouchEvent(ev);
        } else {
            final int action = MotionEventCompat.getActionMasked(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    stopUpdateTime();
                    // Time before the drag, reported as MSG_KEY_PRE_TIME on release.
                    mPreTime = mCurrentTime;
                    mXVelocity = 0;

                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                    // One tracker is kept and cleared per gesture rather than obtained each time.
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    } else {
                        mVelocityTracker.clear();
                    }
                    mVelocityTracker.addMovement(ev);

                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                }

                break;
                case MotionEvent.ACTION_MOVE: {
                    // Any exception, such as an index of -1 when the tracked pointer is absent,
                    // drops just that move event.
                    try {
                        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);

                        // Calculate the distance moved
                        final float dx = x - mLastTouchX;
                        final float dy = y - mLastTouchY;

                        // Remember this touch position for the next move event
                        mLastTouchX = x;
                        mLastTouchY = y;

                        mVelocityTracker.addMovement(ev);
                        mVelocityTracker.computeCurrentVelocity(1000 /* pixels per second */);
                        mXVelocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerIndex);

                        // A positive dx, finger moving right, shifts the cursor to earlier times.
                        updateTimeByCoord(dx);
                    } catch(Exception e) {
                    }
                }

                break;
                case MotionEvent.ACTION_UP: {
                    // The event type and start time still come from the last draw, while
                    // mCurrentTime has just been floored to the minute.
                    updateCurrentTimebyMin( );
                    postUpdateEventMsg(mCurrentEventType,mCurrentStartTime,mCurrentTime,mPreTime);
                }
            }

            return true;
        }
    }

    /**
     * Persists across gestures; after any pinch it stays within 0.9 to 1.5.
     */
    private float mScaleFactor = 1.0f;
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a cumulative factor of 1.3 fails 1.3 < 1.25 and passes 1.3 < 1.5, giving
            // level 1; 0.95 gives level 0; 1.5 matches no threshold and keeps the preset level 2.
            mScaleFactor *= detector.getScaleFactor();
            mLevel = 2;

            // Don't let the object get too small or too large.
            if (mScaleFactor >= MAX_SCALE_FACTOR) mScaleFactor = MAX_SCALE_FACTOR;
            if (mScaleFactor <= MIN_SCALE_FACTOR) mScaleFactor = MIN_SCALE_FACTOR;

            for (int i = 0; i < SCALE_COUNT - 1; i++) {
                if (mScaleFactor < SCALE_FACTOR[i+1]) {
                    mLevel = i;
                    break;
                }
            }

            setScaleLevel(mLevel);

            invalidate();

            return true;
        }
    }
    private ScaleGestureDetector mScaleDetector;

    /**
     * Uses the default time zone; the hour is unpadded and the minute two-digit, for example 9:05.
     */
    private String getTimeStr(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", c.get(Calendar.MINUTE));
        String daystr = hour + ":" + minute;

        return daystr;
    }

    /**
     * Medium-style date in the default locale.
     */
    private String getDateStr(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        DateFormat f = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault());

        return f.format(c.getTime());
    }

    // 时间对应的X坐标
    private float getTimeCoordinate(long time) {
        long dTime = mCurrentTime - time;
        float dX = (float)dTime * ( (float)mPageWidth * mScaleFactor / mPageDuration);

        return mCursorX - dX;
    }

    /**
     * Sent from every onDraw, so the receiver sees each time change the view paints.
     */
    private void postUpdateTimeMsg(long currTime)
    {
        Message m = null;
        m = mHandler.obtainMessage(MSG_UPDATE_TIME);
        Bundle b = new Bundle();
        b.putLong(MSG_KEY_TIME, currTime);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    /**
     * Carries the event type and its start under the cursor, the floored current time, and the
     * time before the drag.
     */
    private void postUpdateEventMsg(int currEvent,long StartTime,long currTime,long preTime)
    {
        Message m = null;
        m = mHandler.obtainMessage(MSG_UPDATE_EVENT);
        Bundle b = new Bundle();
        b.putInt(MSG_KEY_EVENT, currEvent);
        b.putLong(MSG_KEY_START_TIME, StartTime);
        b.putLong(MSG_KEY_CURRENT_TIME, currTime);
        b.putLong(MSG_KEY_PRE_TIME, preTime);
        m.setData(b);
        mHandler.sendMessage(m);
    }
    /**
     * Written on ACTION_DOWN and read on ACTION_UP.
     */
    private long mPreTime;
}
