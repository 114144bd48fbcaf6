/*
 * Draws a horizontal timeline with a fixed cursor at its centre. The cursor marks mCurrentTime,
 * with tick marks, time labels and event bars placed around it. onSizeChanged fixes the geometry
 * and then calls setScaleLevel, which derives mUnitLen, the pixel length of one tick. onDraw
 * paints ticks, then events, then the cursor, and drawEvents also records the type of the event
 * under the cursor. A one-finger drag shifts mCurrentTime, and a pinch changes mScaleFactor and
 * the level index shared by the per-level tables. Each frame sends MSG_UPDATE_TIME to mHandler,
 * and lifting the finger sends MSG_UPDATE_EVENT.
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

import com.me.renvidex.utility.ScreenAdapterUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimeLineView extends View {

    private static final String TAG = "TimeLine";

    // Constants for message
    public static final int MSG_UPDATE_DATE = 101;
    public static final int MSG_UPDATE_TIME = 102;
    public static final int MSG_UPDATE_EVENT = 103;

    // Constants for message data
    public static final String MSG_KEY_TIME = "TIME";
    public static final String MSG_KEY_EVENT = "EVENT";
    public static final String MSG_KEY_START_TIME = "START_TIME";
    public static final String MSG_KEY_CURRENT_TIME = "CURRENT_TIME";
    public static final String MSG_KEY_PRE_TIME = "PRE_TIME";

    private static final int[] SCALE_LEVELS = { 0, 1, 2 };
    /**
     * Tick spacing in milliseconds for each level: 6, 2 and 1 minutes. This table and the three
     * beside it are all indexed by mLevel, so each needs SCALE_COUNT entries.
     */
    private static final long[] COORD_UNITS = { 6 * 60 * 1000, 2 * 60 * 1000, 1 * 60 * 1000 };
    /**
     * getScaleLevel marks a tick as class 1 when it is a multiple of this unit but not of the main
     * unit. drawScales draws class 1 and class 2 ticks the same short way.
     */
    private static final long[] HALF_COORD_UNITS = { 30 * 60 * 1000, 10 * 60 * 1000, 5 * 60 * 1000 };
    private static final long[] MAIN_COORD_UNITS = { 60 * 60 * 1000, 20 * 60 * 1000, 10 * 60 * 1000 }; // 主坐标：1时，20分，10分
    /**
     * Time spanned by the full page width at scale factor 1. Level 0 shows 240 minutes, which is
     * 40 ticks of 6 minutes.
     */
    private static final long[] PAGE_DURATIONS = { 240 * 60 * 1000, 100 * 60 * 1000, 60 * 60 * 1000 }; 

    private static final float ONLINE_HEIGHT = 50.0f;

    private static final float COORD_HEIGHT = 10.0f;
    private static final float MAIN_COORD_HEIGHT = 30.0f;
    private static final float CURSOR_HEIGHT = 30.0f;

    private static final float STROKE_WIDTH1 = 4.0f;
    private static final float STROKE_WIDTH2 = 2.0f;
    private static final float TEXT_SIZE = 12.0f;
    private static final float DATE_TOP_MARGIN = 5.0f;


    private static final int SCALE_COUNT = 3;

    /**
     * Level thresholds for pinch zoom: onScale picks level 0 below 1.25, level 1 below 1.5 and
     * level 2 otherwise.
     */
    private static final float[] SCALE_FACTOR = { 1f, 1.25f, 1.5f };
    private static final float MIN_SCALE_FACTOR = 0.9f;
    private static final float MAX_SCALE_FACTOR = 1.5f;

    private static final long HOUR_TIME = 60 * 60 * 1000;
    private static final long DAY_TIME = 24 * HOUR_TIME;
    private static final long MINUTES_TIME = 60 * 1000;

    /**
     * Assigned the same values in every constructor. drawEvents only compares event types against
     * TYPE_EVENT_MOTION, and every other type gets the record paint.
     */
    public final int TYPE_EVENT_NONE;
    public final int TYPE_EVENT_MOTION;
    public final int TYPE_EVENT_SCHEDULE;

    private int mPageWidth;
    private int mPageHeight;

    private float mDensity;

    private float mAxisStartX;
    private float mAxisStartY;

    private float mCursorStartY;
    private float mEventStartY;

    /**
     * Filled in onSizeChanged. Index 0 spans the full height and sets the ticks and the cursor,
     * while index 1 sets the event band.
     */
    private float[] mScaleHeight = new float[SCALE_COUNT];
    private float[] mScaleStartY = new float[SCALE_COUNT];

    private float mAxisWidth;
    private float mCursorHeight;
    private float mEventHeight;
    private float mCursorX;
    /**
     * Pixels between two ticks at scale factor 1; drawScales multiplies it by mScaleFactor.
     */
    private float mUnitLen;
    private float mLineY;
    
    private Paint mAxisPaint1;
    private Paint mAxisPaint1_1;
    private Paint mAxisPaint2;
    private Paint mAxisPaint2_2;
    private Paint mTextPaint;
    private Paint mRecordPaint;
    private Paint mMotionPaint;
    private Paint mCursorPaint;

    /**
     * Index into the per-level tables, from 0 to SCALE_COUNT - 1.
     */
    private int mLevel;
    private boolean mbValidTime = false;
    private long mCurrentTime;
    private long mCurrentStartTime;
    private long mPreTime;
    private long mCoordUnit;
    private long mPageDuration;
    private long mTimeStart;
    private long mTimeEnd;
    /**
     * Recomputed by every drawEvents pass; it is 0 when no event covers the cursor time.
     */
    private int mCurrentEventType = 0;
    public int GetCurrentEventType() {
        return mCurrentEventType;
    }
    
    public long GetCurrentTime() {
        return mCurrentTime;
    }

	private  ScreenAdapterUtility sau;
	private int viewmode = 0; 

    private ArrayList<RecordEvent> mEventList = new ArrayList<RecordEvent>();

    Handler mHandler = null;
    Handler mUpdateTimeHandler = new Handler();

    /**
     * Follows the live clock once a second and reposts itself until stopUpdateTime removes it.
     */
    Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            mCurrentTime = getLiveTime() * 1000 / 1000;
            Log.d(TAG, "mUpdateTimeHandler => mCurrentTime = " + mCurrentTime);
            updateTime(mCurrentTime);

            mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 1000);
        }
    };

    /**
     * Shifts the time by mDeltaX pixels through the same conversion a drag uses.
     */
    Runnable mFlingTask = new Runnable() {
        public void run() {
            updateTimeByCoord(mDeltaX);
        }
    };

    /**
     * Cumulative pinch factor that multiplies the pixel scale; onScale clamps it to 0.9–1.5.
     */
    private float mScaleFactor = 1.f;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Set on ACTION_DOWN so that ACTION_MOVE follows the same finger; -1 until the first touch.
     */
    private int mActivePointerId = -1;

    private ScaleGestureDetector mScaleDetector;
    private VelocityTracker mVelocityTracker = null;
    private ScrollerCompat mScroller;
    private float mXVelocity;

    private float mDeltaX;
    /**
     * Last index whose event lay wholly left of the axis on the previous draw. The next draw
     * starts 100 entries earlier, and updateTime resets it to 0.
     */
    private int mMinEventIndex = 0;

  
    private static int EVENT_BUFFER = 20;

    /**
     * Only this constructor sets mHandler; the two layout constructors leave it null until
     * setHandler is called.
     */
    public TimeLineView(Context context, Handler handler) {
        super(context);
        mHandler = handler;

        TYPE_EVENT_NONE = 0;
        TYPE_EVENT_MOTION = 1;
        TYPE_EVENT_SCHEDULE = TYPE_EVENT_MOTION + 1;

		sau = new ScreenAdapterUtility(context);
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TYPE_EVENT_NONE = 0;
        TYPE_EVENT_MOTION = 1;
        TYPE_EVENT_SCHEDULE = TYPE_EVENT_MOTION + 1;
		sau = new ScreenAdapterUtility(context);
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TYPE_EVENT_NONE = 0;
        TYPE_EVENT_MOTION = 1;
        TYPE_EVENT_SCHEDULE = TYPE_EVENT_MOTION + 1;

		sau = new ScreenAdapterUtility(context);
        init();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Stroke widths are raw pixels, while text size is scaled by screen density. The start time is
     * read from the clock here, so the view shows the current time before the first update task
     * runs.
     */
    private void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDensity = dm.density;

        mAxisPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint1.setColor(Color.rgb(0x90, 0x90, 0x90));
        mAxisPaint1.setStrokeWidth(STROKE_WIDTH1);
        
        mAxisPaint1_1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint1_1.setColor(Color.rgb(0x90, 0x90, 0x90));
        mAxisPaint1_1.setStrokeWidth(STROKE_WIDTH1);

        mAxisPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint2.setColor(Color.rgb(0xC7, 0xC7, 0xC7));
        mAxisPaint2.setStrokeWidth(STROKE_WIDTH2);
        
        mAxisPaint2_2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint2_2.setColor(Color.rgb(0xC7, 0xC7, 0xC7));
        mAxisPaint2_2.setStrokeWidth(STROKE_WIDTH2);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.rgb(0xE9, 0xE7, 0xE4));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(TEXT_SIZE * mDensity);

        mRecordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRecordPaint.setColor(Color.argb(0x55, 0xB8, 0xE4, 0x33));
        mRecordPaint.setStyle(Paint.Style.FILL);
        
        mMotionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMotionPaint.setColor(Color.YELLOW);
        mMotionPaint.setStyle(Paint.Style.FILL);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(Color.rgb(0xB8, 0xE4, 0x33));
        mCursorPaint.setStrokeWidth(STROKE_WIDTH1);

        mLevel = 0;
        
        mCurrentTime = getLiveTime() * 1000 / 1000;

        mScroller = ScrollerCompat.create(getContext());

        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken as offered. Height is built from a fixed base plus two text lines and
        // padding, then adapted by sau. With density 2 the text size is 24, so mode 0 gives
        // 300+5+30+48+5 = 388 plus padding, and other modes give 178.
        int inWidth = MeasureSpec.getSize(widthMeasureSpec);

		int inHeight = 0;
		if(viewmode == 0 ){
		int surhei = 300;
		inHeight = surhei+5+30+(int)(mTextPaint.getTextSize()*2)+(5)+(getPaddingTop()+ getPaddingBottom());
		inHeight=sau.getHeightAfterAdapt2(inHeight);
		} else {
		int surhei = 90;
		inHeight = surhei+5+30+(int)(mTextPaint.getTextSize()*2)+(5)+(getPaddingTop()+ getPaddingBottom());
		inHeight=sau.getFullHeightAfterAdapt2(inHeight);
		}
		Log.i("timeline:", "h:"+inHeight);
        setMeasuredDimension(inWidth, inHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width excludes horizontal padding. Because heights 0 and 1 are equal, mScaleStartY[1] is
        // 0; height 400 gives index 2 a height of 240 starting at 80.
        mPageWidth = w - getPaddingLeft() - getPaddingRight();
        mPageHeight = h;
        Log.i("timeline:", "mPageHeight:"+mPageHeight);
        mAxisWidth = mPageWidth;

        mScaleHeight[0] = mPageHeight;
        mScaleHeight[1] = mPageHeight;
        mScaleHeight[2] = mScaleHeight[1] * 0.6f;

        mScaleStartY[0] = 0;
        mScaleStartY[1] = (mScaleHeight[0] - mScaleHeight[1]) / 2;
        mScaleStartY[2] = (mScaleHeight[0] - mScaleHeight[2]) / 2;

        mCursorHeight = mScaleHeight[0];
        mCursorStartY = mScaleStartY[0];

        mEventHeight = mScaleHeight[1];
        mEventStartY = mScaleStartY[1];

        mAxisStartX = getPaddingLeft();
        mAxisStartY = 0;

        // The cursor sits at the horizontal centre: width 1080 with no padding puts it at 540.
        mCursorX = mAxisStartX + (mPageWidth >> 1);

        // Recomputes mUnitLen now that mPageWidth is known.
        setScaleLevel(mLevel);
    }
    
    /**
     * Keeps the caller's list itself, so later changes to that list show on the next draw;
     * mMinEventIndex is left as it was.
     */
    public void setEvents(ArrayList<RecordEvent> array) {
        mEventList = array;
    }
    
    public long getLiveTime() {
        return System.currentTimeMillis();
    }

    public long getTimeStart() {
        return mTimeStart;
    }

    public long getTimeEnd() {
        return mTimeEnd;
    }
    
    /**
     * level must be 0, 1 or 2, otherwise the table lookups throw ArrayIndexOutOfBoundsException.
     */
    public void setScaleLevel(int level) {
        mLevel = level;
        
        mPageDuration = PAGE_DURATIONS[mLevel];
        mCoordUnit = COORD_UNITS[mLevel];
        // The product is computed in float arithmetic, so the fraction is kept: width 1080 at
        // level 0 gives 1080 * 360000 / 14400000 = 27, and width 1070 gives 26.75. Before the
        // first layout mPageWidth is 0, so this is 0 and
        // drawScales draws nothing.
        mUnitLen = (float) mPageWidth * mCoordUnit / mPageDuration;

        invalidate();
        requestLayout();
        
        Log.d(TAG, "setScaleLevel => mCoordUnit = " + mCoordUnit);
    }

    /**
     * The first update comes after one second. Calling this twice without stopUpdateTime queues
     * two self-reposting tasks.
     */
    public void startUpdateTime() {
        mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    public void stopUpdateTime() {
        mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
    }

    public void updateTime(long time) {
    	Log.i("updateTime", "updateTime");
        mCurrentTime = time;
        // Resets the scan start because the new time may be earlier than every event past the old
        // index.
        mMinEventIndex = 0;
        invalidate();
        requestLayout();
    }

    public void updateCurrentTimebyMin() {
        // Integer division floors to the whole minute: 10:15:42.500 becomes 10:15:00.000.
        mCurrentTime = mCurrentTime / MINUTES_TIME * MINUTES_TIME; 
        mMinEventIndex = 0;
        invalidate();
        requestLayout();
    }

    public void updateTimeByCoord(float dx) {
        // Converts pixels to milliseconds. At level 0, width 1080 and scale 1, one pixel is about
        // 13,333 ms, so a 10 px drag to the right moves the time back about 133,333 ms. Content
        // therefore follows the finger.
        long dTime = (long) (((float) mPageDuration / (mPageWidth * mScaleFactor)) * dx);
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

    private int getScaleLevel(long time) {
        // Class 0 is a multiple of the main unit, class 1 a multiple of the half unit, and
        // anything else is 2. The test runs on epoch milliseconds, so ticks line up with UTC
        // multiples while getTimeStr labels them in local time.
        return (time % MAIN_COORD_UNITS[mLevel] == 0) ? 0 : (time % HALF_COORD_UNITS[mLevel] == 0) ? 1 : 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer division of the height: 400 gives 133 + 25 = 158.
        float axisY = mPageHeight/3+25;
        mLineY = axisY;

        // Events paint over ticks and the cursor paints over both. drawEvents also sets
        // mCurrentEventType, which ACTION_UP sends.
        drawScales(canvas);
        drawEvents(canvas);
        drawCursor(canvas);

        // Posts on every frame, so mHandler must be given to the constructor or set through
        // setHandler before the view is first drawn.
        postUpdateTimeMsg(mCurrentTime);
    }

    private void drawScales(Canvas canvas) {
        // mUnitLen is 0 before the first layout, and the loops below would then never advance x.
        if (mUnitLen == 0) {
            return;
        }
        float unitLen = mUnitLen * mScaleFactor;
        float sY = mAxisStartY;

        float x;
        float startOffset;
        long offset;
        // Drops milliseconds so tick positions step in whole seconds.
        long time = mCurrentTime / 1000 * 1000;
        long stime = time;

        // 绘制游标左区域
        offset = stime % mCoordUnit;
        // offset is the time since the last tick. Three minutes past a 6-minute tick with unitLen
        // 27 gives 180,000 * 27 / 360,000 = 13.5, so that tick is drawn 13.5 px left of the
        // cursor.
        startOffset = offset * unitLen / mCoordUnit;
        x = mCursorX - startOffset;
        time = stime - offset;

        // Walks left one tick per pass while x stays positive; x is measured from the axis start.
        while (x > 0) {
            int level = getScaleLevel(time);
            float lineX = mAxisStartX + x;
            if (level == 0) {
                // Major ticks cover the top and bottom fifth of the height and carry a label;
                // minor ticks cover a tenth.
                canvas.drawLine(lineX, sY, lineX, sY + (mScaleHeight[0] + sY) /5, mAxisPaint1);
                canvas.drawLine(lineX, (mScaleHeight[0] + sY)*4/5, lineX, sY + mScaleHeight[0], mAxisPaint1_1);

				if(viewmode == 0 ){

				canvas.drawText(getTimeStr(time), lineX + 20, (mScaleHeight[0] )/5, mTextPaint);
				} else {
				canvas.drawText(getTimeStr(time), lineX + 20, (mScaleHeight[0] )/3, mTextPaint);
				}
            }
            else {
                canvas.drawLine(lineX, sY, lineX, sY + (mScaleHeight[0] + sY) /10, mAxisPaint2);
                canvas.drawLine(lineX, (mScaleHeight[0] + sY)*9/10, lineX, sY + mScaleHeight[0], mAxisPaint2);
            }
            x -= unitLen;
            time -= mCoordUnit;
        }
        // The first tick time beyond the left edge, one unit before the last tick drawn.
        mTimeStart = time;

        // 绘制游标右区域
        offset = mCoordUnit - stime % mCoordUnit;
        startOffset = offset * unitLen / mCoordUnit;
        x = mCursorX + startOffset;
        time = stime + offset;
        while (x <= mPageWidth) {
            int level = getScaleLevel(time);
            float lineX = mAxisStartX + x;
            if (level == 0) {
            	  canvas.drawLine(lineX, sY, lineX, sY + (mScaleHeight[0] + sY) /5, mAxisPaint1);
                  canvas.drawLine(lineX, (mScaleHeight[0] + sY)*4/5, lineX, sY + mScaleHeight[0], mAxisPaint1_1);

				if(viewmode == 0 ){
				  canvas.drawText(getTimeStr(time), lineX + 20, (mScaleHeight[0] )/5, mTextPaint);
				} else {
				  canvas.drawText(getTimeStr(time), lineX + 20, (mScaleHeight[0] )/3, mTextPaint);
				}
            }
            else {
                canvas.drawLine(lineX, sY, lineX, sY + (mScaleHeight[0] + sY) /10, mAxisPaint2);
                canvas.drawLine(lineX, (mScaleHeight[0] + sY)*9/10, lineX, sY + mScaleHeight[0], mAxisPaint2);
            }
            x += unitLen;
            time += mCoordUnit;
        }
        // The first tick time past the right edge.
        mTimeEnd = time;
    }
	
	/**
	 * Chooses the height formula in onMeasure and the label height in drawScales. This method
	 * requests no layout itself.
	 */
	public void setCurrentType(int mode) {
		viewmode = mode;
	}

    private void drawEvents(Canvas canvas) {
        // Backs off 100 entries from the remembered index, clamped at 0.
        int index = mMinEventIndex - 100;
        if (index < 0) {
            index = 0;
        }
        
        mCurrentEventType = 0;

        for (int i = index; i < mEventList.size(); ++i) {
            RecordEvent event = mEventList.get(i);
            float startX = getTimeCoordinate(event.startTime);
            // Each event's end is extended by one minute. An event whose end equals its start
            // still gets a bar 4.5 px wide at level 0, width 1080 and scale 1.
            float endX = getTimeCoordinate(event.endTime + 60 * 1000);

            Log.i("drawEvents", "startX:"+startX);
            Log.i("drawEvents", "mPageWidth:"+mPageWidth);
            // Events wholly left of the axis are skipped and their index remembered. There is no
            // right-edge cutoff, so later events are still passed to the canvas, which clips them.
            if (endX < mAxisStartX) {
                mMinEventIndex = i;
                continue;
            }
                
            // Inclusive hit test with the same one-minute extension; if events overlap, the last
            // one in the list wins.
            if ((mCurrentTime >= event.startTime) && (mCurrentTime <= event.endTime + 60 * 1000)) {
                mCurrentEventType = event.type;
                mCurrentStartTime = event.startTime;
            }

            Log.i("drawEvents", "mCurrentEventType:"+mCurrentEventType);
            Log.i("drawEvents", "mCurrentStartTime:"+mCurrentStartTime);
               
            if (event.type == TYPE_EVENT_MOTION) {
                float startY = mAxisStartY + mEventStartY;
                float endY = mAxisStartY + mEventStartY  + mEventHeight;
                canvas.drawRect(startX, startY, endX, endY, mMotionPaint);
            }
            else {
                float startY = mAxisStartY + mEventStartY;
                float endY = mAxisStartY + mEventStartY  + mEventHeight;
                canvas.drawRect(startX, startY, endX, endY, mRecordPaint);
            }
        }
    }
    /*游标两端的三角形*/
	private void drawTriangle(Canvas canvas, float CX, float CY, float Size, boolean bAntiTriangle)
	{
		// Draws a filled triangle as horizontal lines. The first Size/3 rows are 1.5·Size wide,
		// then each row shrinks one pixel per side. Size 30 gives 10 rows 45 px wide, narrowing to
		// 7 px at row 29. When true, rows grow downward from CY; when false, upward.
		float HalfWidth = Size * 3/4;
		int i;

		if( bAntiTriangle  )
		{
			for(i=0;i<(int)(Size/3);i++)
			{
                canvas.drawLine(CX-HalfWidth, CY+i, CX+HalfWidth, CY+i, mCursorPaint);
			}
			for(i=(int)(Size/3);i<Size;i++)
			{
                canvas.drawLine(i+(CX-HalfWidth-(int)(Size/3)), CY+i, 
                                CX+HalfWidth+(int)(Size/3)-i, CY+i, mCursorPaint);
			}
		}
		else
		{
			for(i=0;i<(int)(Size/3);i++)
			{
                canvas.drawLine(CX-HalfWidth, CY-i, CX+HalfWidth, CY-i, mCursorPaint);
			}
			for(i=(int)(Size/3);i<Size;i++)
			{
                canvas.drawLine(i+(CX-HalfWidth-(int)(Size/3)), CY-i,
                                CX+HalfWidth+(int)(Size/3)-i, CY-i, mCursorPaint);
			}
		} 		
	}

    private void drawCursor(Canvas canvas) {
    	// The triangles are one thirteenth of the cursor height (about 30.8 at height 400). The
    	// line is shortened by that amount at both ends so it meets their points.
    	float TriangleSize = mCursorHeight/13;
        canvas.drawLine(mCursorX, mCursorStartY+TriangleSize, mCursorX, mCursorStartY + mCursorHeight-TriangleSize, mCursorPaint);
        drawTriangle(canvas, mCursorX, mCursorStartY, TriangleSize, true);
        drawTriangle(canvas, mCursorX, mCursorStartY + mCursorHeight, TriangleSize, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With two or more fingers only the pinch detector sees the event, so no drag happens.
        if (MotionEventCompat.getPointerCount(ev) > 1) {
            return mScaleDetector.onTouchEvent(ev);
        }

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Stops the live clock so it can't overwrite the dragged time. Nothing in this method
            // restarts it.
            stopUpdateTime();
            // Time before the drag; ACTION_UP sends it with the result.
            mPreTime = mCurrentTime;
            mXVelocity = 0;
            
            final int pointerIndex = MotionEventCompat.getActionIndex(ev);
            final float x = MotionEventCompat.getX(ev, pointerIndex);
            final float y = MotionEventCompat.getY(ev, pointerIndex);
            
            // Remember where we started
            mLastTouchX = x;
            mLastTouchY = y;
            mActivePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
            
            // One tracker is obtained on the first touch and then cleared and reused.
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            else {
                mVelocityTracker.clear();
            }
            mVelocityTracker.addMovement(ev);

            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // If the tracked pointer can't be found, the lookup or getX throws. The exception is
            // swallowed, so that move event is simply skipped.
            try 
            {
	            final int pointerIndex2 = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
	            
	            float x2 = MotionEventCompat.getX(ev, pointerIndex2);
	            float y2 = MotionEventCompat.getY(ev, pointerIndex2);
	
	            float dx = x2 - mLastTouchX;
	            float dy = y2 - mLastTouchY;
	
	            mLastTouchX = x2;
	            mLastTouchY = y2;
	            
	            mVelocityTracker.addMovement(ev);
	            mVelocityTracker.computeCurrentVelocity(1000);
	            mXVelocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerIndex2);
	
	            // A positive dx moves mCurrentTime earlier.
	            updateTimeByCoord(dx);
            }
            catch (Exception ex)
            {
            	
            }
            break;

        case MotionEvent.ACTION_UP:
            // Snaps to the minute, then sends the event type found by the last completed draw.
            // That draw ran before the snap, because invalidate only schedules a redraw.
            updateCurrentTimebyMin();
            postUpdateEventMsg(mCurrentEventType, mCurrentStartTime, mCurrentTime, mPreTime);
            break;
        }
        
        return true;
    }

    /**
     * Hour unpadded and minute padded to two digits, in local time: 9:05, 14:30.
     */
    private String getTimeStr(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        String h = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        String m = String.format("%02d", c.get(Calendar.MINUTE));
        
        return h + ":" + m;
    }

    /**
     * Medium-style date in the default locale.
     */
    private String getDateStr(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        return df.format(c.getTime());
    }

    /**
     * Inverse of updateTimeByCoord: earlier times land left of the cursor. One hour earlier at
     * level 0, width 1080 and scale 1 lands 3,600,000 * 1080 / 14,400,000 = 270 px left.
     */
    private float getTimeCoordinate(long time) {
        long dTime = mCurrentTime - time;
        float dX = (float)dTime * (mPageWidth * mScaleFactor / mPageDuration);
        
        return mCursorX - dX;
    }

    /**
     * Sends the cursor time under MSG_KEY_TIME; a null mHandler throws NullPointerException here.
     */
    private void postUpdateTimeMsg(long time) {
        Message msg = mHandler.obtainMessage(MSG_UPDATE_TIME);
        Bundle b = new Bundle();
        b.putLong(MSG_KEY_TIME, time);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * The receiver reads the type, event start, snapped time and pre-drag time under the four
     * MSG_KEY constants.
     */
    private void postUpdateEventMsg(int eventType, long eventStartTime, long currentTime, long preTime) {
        Message msg = mHandler.obtainMessage(MSG_UPDATE_EVENT);
        Bundle b = new Bundle();
        b.putInt(MSG_KEY_EVENT, eventType);
        b.putLong(MSG_KEY_START_TIME, eventStartTime);
        b.putLong(MSG_KEY_CURRENT_TIME, currentTime);
        b.putLong(MSG_KEY_PRE_TIME, preTime);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * The pinch multiplies the running factor, so successive gestures compound.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Starts at the top level and the loop lowers it. A factor of 1.1 gives level 0, 1.3
            // gives level 1 and 1.5 stays at 2. The change of level and the factor both affect the
            // pixel scale.
            mLevel = SCALE_COUNT - 1;
            
            // Don't let the object get too small or too large.
            if (mScaleFactor >= MAX_SCALE_FACTOR) {
                mScaleFactor = MAX_SCALE_FACTOR;
            }

            if (mScaleFactor <= MIN_SCALE_FACTOR) {
                mScaleFactor = MIN_SCALE_FACTOR;
            }

            for (int i = 0; i < (SCALE_COUNT - 1); ++i) {
                if (mScaleFactor < SCALE_FACTOR[i + 1]) {
                    mLevel = i;
                    break;
                }
            }

            setScaleLevel(mLevel);
            
            invalidate();
            
            return true;
        }
    }
}
