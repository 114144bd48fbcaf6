/*
 * Draws ticks at coordUnit steps, labels on major ticks and bars for recorded events around
 * currentTime, and zooms on a pinch. onSizeChanged computes the rows and calls setScaleLevel,
 * which sets the units onDraw uses, so no ticks are drawn before the view has a size. Drags shift
 * currentTime through updateTimeByCoord. Lifting the finger snaps to a whole minute and reports
 * the event under the cursor, while each draw reports the current time. Between startUpdateTime()
 * and stopUpdateTime() a runnable advances currentTime one second per tick, and a touch stops it.
 */
package com.VelreRel;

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

/**
 * Time axis centred on currentTime, with ticks and event bars, moved by dragging. onDraw and
 * ACTION_UP post to updateHandler, so a handler must be given to the constructor or to
 * setHandler() before the view draws.
 */
public class TimeLineView extends View {
    /**
     * Bundle keys for messages to updateHandler: onDraw sends MSG_UPDATE_TIME with TIME, and
     * ACTION_UP sends MSG_UPDATE_EVENT with EVENT, START_TIME, CURRENT_TIME and PRE_TIME.
     */
    public static final String MSG_KEY_CURRENT_TIME = "CURRENT_TIME";
    public static final String MSG_KEY_EVENT = "EVENT";
    public static final String MSG_KEY_PRE_TIME = "PRE_TIME";
    public static final String MSG_KEY_START_TIME = "START_TIME";
    public static final String MSG_KEY_TIME = "TIME";
    public static final int MSG_UPDATE_DATE = 101;
    public static final int MSG_UPDATE_EVENT = 103;
    public static final int MSG_UPDATE_TIME = 102;
	/**
	 * The static tables are indexed by scaleLevel 0 to 2. Level 0 spans 4 h with a tick every 6
	 * min, minor marks every 30 min and major marks every hour. Level 1 spans 100 min with 2 min
	 * ticks, and level 2 spans 1 h with 1 min ticks.
	 */
	private static final long[] coordUnitTable;
	private static final long[] minorIntervals;
	private static final long[] majorIntervals;
	private static final long[] timeSpans;
	/**
	 * Only the first and last entries are read, as the pinch-zoom bounds 1.0 and 1.5.
	 */
	static final float[] zoomScales;
	
    private float eventOffset;
    /**
     * coordUnit is the time between adjacent ticks in ms; coordWidth is the pixel width of one
     * unit at zoom 1.
     */
    private long coordUnit;
    private float coordWidth;
    /**
     * preTime holds currentTime from the moment the finger went down, so ACTION_UP can report
     * where the drag started.
     */
    private long preTime;
    long currentTime;
	/**
	 * timeStart and timeEnd are the tick times one step beyond the left and right edges, as found
	 * by the last onDraw.
	 */
	private long timeStart;
	private long timeEnd;
    private long currentEventStart;
    private ScrollerCompat scroller;
    private ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
	private Paint tickPaint;
	private Paint minorTickPaint;
	private Paint textPaint;
	private Paint motionPaint;
	private Paint schedulePaint;
	private Paint cursorPaint;
    private float centerX;
    private float density;
    int scaleLevel;
    private long timeSpan;
	private int contentWidth;
	private int contentHeight;
	private float leftPadding;
	private float topPadding;
	private float trackHeight;
	private float cursorTop;
	private float eventHeight;
    public final int TYPE_EVENT_NONE = 0;
    public final int TYPE_EVENT_MOTION = 1;
    public final int TYPE_EVENT_SCHEDULE = 2;
    /**
     * Index 0 is the full track and major ticks, 1 the minor ticks and event bars, and 2 the
     * shorter unit ticks; the offsets centre each row within row 0.
     */
    private float[] rowHeights = new float[3];
    private float[] rowOffsets = new float[3];
    private int currentEventType = 0;
    
	private ArrayList events = new ArrayList();
    private Handler updateHandler = null;
	
	static {
		minorIntervals = new long[]{1800000, 600000, 300000};
		majorIntervals = new long[]{3600000, 1200000, 600000};
		timeSpans = new long[]{3600000 * 4, 3600000 * 5 / 3, 3600000};
		zoomScales = new float[]{1.0f, 1.25f, 1.5f};
        coordUnitTable = new long[] {360000, 120000, 60000};
	}
	
	public TimeLineView(Context context, Handler handler) {
		super(context);
		updateHandler = handler;
		initPaints();
	}
	
	public TimeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
    /**
     * Classifies a tick time by its epoch-millisecond remainder at the current level: 0 for a
     * major mark, 1 for a minor mark, 2 otherwise. At level 0, 7200000 gives 0, 1800000 gives 1
     * and 360000 gives 2.
     */
    private int tickLevel(long l)
    {
        if(l % majorIntervals[scaleLevel] == 0L)
            return 0;
        if(l % minorIntervals[scaleLevel] == 0L)
            return 1;
        else
            return 2;
    }

	/**
	 * Fills an arrowhead with one-pixel horizontal lines. The first length/3 rows span 1.5*length,
	 * then each row loses a pixel per side, moving away from startY downward or upward. E.g.
	 * length 10 gives three 15 px rows, then rows narrowing to 3 px.
	 */
	private void drawCursorArrow(Canvas canvas, float centerX, float startY, float length, boolean pointDown)
	{
		float halfWidth = 3 * length / 4;
		if (pointDown)
		{
			for (int i = 0; i < (int)(length / 3); i++)
				canvas.drawLine(centerX - halfWidth, startY + i, centerX + halfWidth, startY + i, cursorPaint);
			for (int i = (int)(length / 3); i < length; i++)
				canvas.drawLine(i + (centerX - halfWidth - (int)(length / 3)), startY + i, centerX + halfWidth + (int)(length / 3) - i, startY + i, cursorPaint);
		}
		else
		{
			for (int i = 0; i < (int)(length / 3); i++)
				canvas.drawLine(centerX - halfWidth, startY - i, centerX + halfWidth, startY - i, cursorPaint);
			for (int i = (int)(length / 3); i < length; i++)
				canvas.drawLine(i + (centerX - halfWidth - (int)(length / 3)), startY - i, centerX + halfWidth + (int)(length / 3) - i, startY - i, cursorPaint);
		}
	}
	
	/**
	 * Uses the default time zone; hours are not zero-padded but minutes are, so the result is 9:05
	 * rather than 09:05.
	 */
	private static String formatTime(long timeStamp)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeStamp);
		return String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
	}
	
	private void initPaints()
	{
		// Text size is 12 scaled by screen density, so the height onMeasure reports grows with
		// density.
		density = getResources().getDisplayMetrics().density;
		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor(Color.rgb(144, 144, 144));
		tickPaint.setStrokeWidth(4);
		minorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		minorTickPaint.setColor(Color.rgb(199, 199, 199));
		minorTickPaint.setStrokeWidth(2);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.rgb(255, 255, 255));
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(12 * density);
		schedulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		schedulePaint.setColor(Color.argb(85, 184, 228, 51));
		schedulePaint.setStyle(Paint.Style.FILL);
		motionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		motionPaint.setColor(Color.YELLOW);
		motionPaint.setStyle(Paint.Style.FILL);
		cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setColor(Color.rgb(184, 228, 51));
		cursorPaint.setStrokeWidth(4);
		scaleLevel = 0;
		currentTime = getLiveTime() * 1000 / 1000;
		scroller = ScrollerCompat.create(getContext());
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
	}
	
	/**
	 * Maps a time to x by its distance from currentTime at the current span and zoom. E.g. at
	 * width 1000, level 0 and zoom 1, an event one hour before currentTime lands 250 px left of
	 * centerX.
	 */
	private float timeToX(long t) {
		return centerX - (currentTime - t) * (contentWidth * zoomScale / timeSpan);
	}
	
	public int GetCurrentEventType() {
        return currentEventType;
    }	
	
	public long GetCurrentTime() {
        return currentTime;
    }	
	
    public String getCurrDate() {
    	long time = currentTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        DateFormat dataPattern = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM,   
                Locale.getDefault());   
        return dataPattern.format(calendar.getTime());   
    }	
	
	public String getCurrTime()
	{
		return formatTime(currentTime);
	}
	
	public long getLiveTime()
	{
		return System.currentTimeMillis();
	}
	
	public long getTimeEnd()
	{
		return timeEnd;
	}
	
	public long getTimeStart()
	{
		return timeStart;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int height = contentHeight;
		int width = contentWidth;
        // coordWidth stays 0 until onSizeChanged has run setScaleLevel with a width, and ticks are
        // skipped until then.
        if (coordWidth != 0.0F)
        {
            float perUnitSize = coordWidth * zoomScale;
            float top = topPadding;
            float left = leftPadding;
            // currentTime is cut to whole seconds, mover is how far it lies past the last unit
            // boundary, and cursor is that boundary's x. E.g. at level 0 with 25 px per unit,
            // mover 210000 ms gives 210000*25/360000 ≈ 14.6 px, so the first tick sits 14.6 px
            // left of centre.
            long coordinate = currentTime / 1000L * 1000L;
            long mover = coordinate % coordUnit;
            float moverPx = mover * perUnitSize / (float)coordUnit;
            float cursor = centerX - moverPx;
            long l1 = coordinate - mover;
            // Steps left one unit per tick until x reaches 0; after the loop l1 is one unit before
            // the last tick drawn.
            for(; cursor > 0.0F; l1 -= coordUnit)
            {
                int j = tickLevel(l1);
                float f5 = leftPadding + cursor;
                if(j == 0)
                {
                	canvas.drawLine(f5, top, f5, top + rowHeights[0], tickPaint);
                	canvas.drawText(formatTime(l1), f5 + 5, top + rowHeights[0] - 10, textPaint);
                } else
                {
                	canvas.drawLine(f5, top + rowOffsets[j], f5, top + rowOffsets[j] + rowHeights[j], minorTickPaint);
                }
                cursor -= perUnitSize;
            }

            timeStart = l1;
            // The right walk starts at the next boundary, so a boundary exactly at currentTime
            // (mover 0) is drawn only once, by the left loop.
            float l2 = (coordUnit - mover) * perUnitSize / (float)coordUnit;
            float f7 = centerX + l2;
            long l3 = coordinate + (coordUnit - mover);
            for(; f7 <= (float)width; l3 += coordUnit)
            {
                int j1 = tickLevel(l3);
                float f8 = leftPadding + f7;
                if(j1 == 0)
                {
                	canvas.drawLine(f8, top, f8, top + rowHeights[0], tickPaint);
                	canvas.drawText(formatTime(l3), f8 + 5, top + rowHeights[0] - 10, textPaint);
                } else
                {
                    canvas.drawLine(f8, top + rowOffsets[j1], f8, top + rowOffsets[j1] + rowHeights[j1], minorTickPaint);
                }
                f7 += perUnitSize;
            }

            long l4 = l3;
            timeEnd = l4;
        }
        // The event scan restarts up to 100 entries before the last event found wholly left of the
        // view. Breaking once an event starts past the right edge relies on the list being sorted
        // by start time.
        int j = eventScanIndex - 100;
        if(j < 0)
            j = 0;
        // currentEventType returns to 0 on each draw and takes the type of the last visible event
        // that contains currentTime.
        currentEventType = 0;
        for(int k = j; k < events.size(); k++)
        {
            RecordEvent info = (RecordEvent)events.get(k);
            float startX = timeToX(info.startTime);
            // Each bar is extended one minute past endTime, and the same extended end decides
            // whether the cursor lies inside the event.
            float endX = timeToX(info.endTime + 60000L);
            if(startX > (float)width)
                break;
            if(endX < leftPadding)
            {
                eventScanIndex = k;
            } else
            {
                if(currentTime >= info.startTime && currentTime <= info.endTime + 60000L)
                {
                    currentEventType = info.type;
                    currentEventStart = info.startTime;
                }
                if (info.type == TYPE_EVENT_MOTION)
                	canvas.drawRect(startX, topPadding + eventOffset, endX, topPadding + eventOffset + eventHeight, motionPaint);
                else
                	canvas.drawRect(startX, topPadding + eventOffset, endX, topPadding + eventOffset + eventHeight, schedulePaint);
            }
        }
        
		canvas.drawLine(leftPadding, topPadding, leftPadding + width, topPadding, tickPaint);
		canvas.drawLine(leftPadding, topPadding + rowHeights[0], leftPadding + width, topPadding + rowHeights[0], tickPaint);
		// The cursor line is trimmed by a fifth of the track at each end, where two arrowheads of
		// that length point inward from the top and bottom.
		float offsetY = trackHeight / 5;
		canvas.drawLine(centerX, cursorTop + offsetY, centerX, cursorTop + trackHeight - offsetY, cursorPaint);
		drawCursorArrow(canvas, centerX, cursorTop, offsetY, true);
		drawCursorArrow(canvas, centerX, cursorTop + trackHeight, offsetY, false);
		
		long timecopy = currentTime;
        // Every draw sends currentTime to the handler, so a message follows each scroll, clock
        // tick or zoom.
        Message message = updateHandler.obtainMessage(MSG_UPDATE_TIME);
        Bundle bundle = new Bundle();
        bundle.putLong(MSG_KEY_TIME, timecopy);
        message.setData(bundle);
        updateHandler.sendMessage(message);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		// The height ignores heightMeasureSpec: padding plus 70 plus twice the text size plus 30.
		// At density 2 the text is 24 px, giving 148 px plus padding.
		int height = paddingTop + paddingBottom + 60 + 5 + (int)(textPaint.getTextSize() * 2 + 30) + 5;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		contentWidth = w - paddingLeft - paddingRight;
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		contentHeight = h - paddingTop - paddingBottom;
		int width = contentWidth;
		rowHeights[0] = contentHeight;
        rowHeights[1] = contentHeight;
        rowHeights[2] = rowHeights[1] * 0.6F;
        rowOffsets[0] = 0.0F;
        rowOffsets[1] = (rowHeights[0] - rowHeights[1]) / 2.0F;
        rowOffsets[2] = (rowHeights[0] - rowHeights[2]) / 2.0F;
        trackHeight = rowHeights[0];
        cursorTop = rowOffsets[0];
        eventHeight = rowHeights[1];
        eventOffset = rowOffsets[1];
		leftPadding = getPaddingLeft();
		topPadding = getPaddingTop();
		// centerX includes the left padding; setScaleLevel then recomputes coordWidth for the new
		// width.
		centerX = leftPadding + (contentWidth >> 1);
		setScaleLevel(scaleLevel);
	}
    
	private Runnable timeTicker = new UpdateTimeRunnable(this);
	/**
	 * timerHandler uses the looper of the thread that constructs the view.
	 */
	Handler timerHandler = new Handler();
    float zoomScale = 1.0F;
    private int activePointerId = -1;
    private VelocityTracker velocityTracker = null;
    /**
     * Index from which the previous onDraw found the last bar ending left of the view; updateTime
     * and updateCurrentTimebyMin reset it to 0.
     */
    private int eventScanIndex = 0;
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With two or more pointers the gesture goes only to the pinch detector and does not drag.
		if (MotionEventCompat.getPointerCount(event) > 1)
			return scaleDetector.onTouchEvent(event);
        
        switch (MotionEventCompat.getActionMasked(event))
        {
        case MotionEvent.ACTION_DOWN: // 0
        	// A touch halts the live clock and any running scroller animation.
        	stopUpdateTime();
        	preTime = currentTime;
            int pis = MotionEventCompat.getActionIndex(event);
            float x = MotionEventCompat.getX(event, pis);
            float y = MotionEventCompat.getY(event, pis);
            lastX = x;
            lastY = y;
            activePointerId = MotionEventCompat.getPointerId(event, pis);
            if(velocityTracker == null)
                velocityTracker = VelocityTracker.obtain();
            else
                velocityTracker.clear();
            velocityTracker.addMovement(event);
        	if (!scroller.isFinished())
            	scroller.abortAnimation();
            break;
        case MotionEvent.ACTION_MOVE: // 2
            try
            {
            	// If the active pointer is not in this event, the exception is swallowed and this
            	// move is ignored.
            	int pi = MotionEventCompat.findPointerIndex(event, activePointerId);
	            float x1 = MotionEventCompat.getX(event, pi);
	            float y1 = MotionEventCompat.getY(event, pi);
	            float dx = x1 - lastX;
	            float dy = y1 - lastY;
	            lastX = x1;
	            lastY = y1;
	            velocityTracker.addMovement(event);
	            velocityTracker.computeCurrentVelocity(1000);
	            VelocityTrackerCompat.getXVelocity(velocityTracker, pi);
            	updateTimeByCoord(dx);
            }
            catch(Exception e)
            {
            }
            break;
        case MotionEvent.ACTION_UP: // 1
        	// currentEventType and currentEventStart still come from the last onDraw, before this
        	// snap, because invalidate() only schedules a redraw.
        	updateCurrentTimebyMin();
        	int eventType = currentEventType;
        	long eventStart = currentEventStart;
        	long time = currentTime;
        	long preTime = this.preTime;
            Message message = updateHandler.obtainMessage(MSG_UPDATE_EVENT);
            Bundle bundle = new Bundle();
            bundle.putInt(MSG_KEY_EVENT, eventType);
            bundle.putLong(MSG_KEY_START_TIME, eventStart);
            bundle.putLong(MSG_KEY_CURRENT_TIME, time);
            bundle.putLong(MSG_KEY_PRE_TIME, preTime);
            message.setData(bundle);
            updateHandler.sendMessage(message);
        	break;
        case MotionEvent.ACTION_CANCEL:
        default:
            break;
        }

		return true;
	}

	/**
	 * The list is stored by reference and read at the next draw; its entries are cast to
	 * RecordEvent.
	 */
	public void setEvents(ArrayList arrayList)
	{
		events = arrayList;
	}
	
	public void setHandler(Handler handler)
	{
		updateHandler = handler;
	}
	
	/**
	 * scaleLevel must be 0, 1 or 2, the valid indexes of the static tables.
	 */
	public void setScaleLevel(int scaleLevel)
	{
		this.scaleLevel = scaleLevel;
		timeSpan = timeSpans[this.scaleLevel];
		coordUnit = coordUnitTable[this.scaleLevel];
		// Float arithmetic keeps the fraction. E.g. width 1000 at level 0 gives 1000*360000/14400000
		// = 25 px per unit, and width 1001 gives 25.025.
		coordWidth = (float) contentWidth * coordUnit / timeSpan;
		invalidate();
		requestLayout();
		Log.d("TimeLine", "setScaleLevel => mCoordUnit = " + coordUnit);
	}
	
	public void startUpdateTime()
	{
		// The first tick fires after one second; UpdateTimeRunnable then reposts itself until
		// stopUpdateTime() removes it.
		timerHandler.postDelayed(timeTicker, 1000);
	}
	
	public void stopUpdateTime()
	{
		timerHandler.removeCallbacks(timeTicker);
	}
	
	public void updateCurrentTimebyMin()
	{
		// Floors to a whole minute, e.g. 125999 becomes 120000. The scan index is reset because
		// the time may have moved back.
		currentTime /= 60000;
		currentTime *= 60000;
		eventScanIndex = 0;
		invalidate();
		requestLayout();
	}
	
	public void updateTime(long time)
	{
		currentTime = time;
		eventScanIndex = 0;
		invalidate();
		requestLayout();
	}
	
	public void updateTimeByCoord(float dx)
	{
		// Dragging right (dx > 0) moves to earlier times. E.g. a 4 h span over 1000 px gives 14400
		// ms per pixel at zoom 1.
		long timeDelta = (long) ((float) timeSpan / (contentWidth * zoomScale) * dx);
		// At zoom 1.5 the same span gives 9600 ms per pixel, so a drag moves time more slowly.
		currentTime -= timeDelta;
		invalidate();
		requestLayout();
	}
	
	/**
	 * Each step turns the scroller's negated x into a pixel delta against lastX and moves time by
	 * it. It reposts itself until the scroller finishes, then snaps to a minute.
	 */
	class CoordUpdateRunnable implements Runnable {
		
	   @Override
	    public void run() 
	    {
	        if(scroller.computeScrollOffset())
	        {
	            int deltaX = (-scroller.getCurrX()) - (int)lastX;
	            lastX = -scroller.getCurrX();
	            updateTimeByCoord(deltaX);
	            timerHandler.post(this);
	        } else
	        {
	            updateCurrentTimebyMin();
	        }
	    }
	}
	
	class ScaleListener extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		
	   @Override
	    public boolean onScale(ScaleGestureDetector scaleGestureDetector)
	    {
	        // A scale step that would leave the 1.0 to 1.5 range is dropped, not clamped: zoom 1.4
	        // times 1.1 gives 1.54, so the zoom stays at 1.4.
	        float zoomScale = TimeLineView.this.zoomScale * scaleGestureDetector.getScaleFactor();
	        if(zoomScale >= zoomScales[0] && zoomScale <= zoomScales[zoomScales.length - 1])
	        {
	        	TimeLineView.this.zoomScale = zoomScale;
	            invalidate();
	        }
	        // Return true since the event is consumed
	        return true;
	    }

	    @Override
	    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
	    {
	    }
	}
	
	class UpdateTimeRunnable implements Runnable {
		
	    TimeLineView mTimeLine;
		
	    public UpdateTimeRunnable(TimeLineView timeLine)
	    {
	    	mTimeLine = timeLine;
	    }
		
		@Override
		public void run() {
	        // Advances one second and schedules timeTicker, the field holding this runnable, again
	        // one second later, so it repeats until stopUpdateTime().
	        mTimeLine.updateTime(mTimeLine.currentTime + 1000);
	        timerHandler.postDelayed(timeTicker, 1000);
		}
		
	}
}
