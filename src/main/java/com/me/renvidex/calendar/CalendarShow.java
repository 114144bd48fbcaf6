/*
 * Drives a month calendar inside a caller-supplied layout: a ViewFlipper holds a 7-column GridView
 * backed by CalendarAdapter, a header shows the shown year and month, and the prev/next buttons or
 * a horizontal fling swap in the neighbouring month. The constructor records today's date;
 * doCreate must run next to bind views and listeners and show the first month, using the date
 * saved in default SharedPreferences under year, month and sky when sky is non-zero. Month steps
 * build up in monthchange, and setCalendar turns base date plus offset into jumpYear, jumpMonth
 * and jumpDay. Tapping a day cell saves it when it is not after today and always reports it
 * through OnClearFloatCalendar.clear.
 */
package com.me.renvidex.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.me.renvidex.inter.OnClearFloatCalendar;
import com.renvidex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarShow implements View.OnClickListener{
	private String currentDate = "";
	private Context context = null;
	private LinearLayout layout = null;
	private OnClearFloatCalendar clear = null;
	private GestureDetector gestureDetector = null;
	private TextView currentMonth;
	private ImageView prevMonth;
	private ImageView nextMonth;
	private CalendarAdapter calV = null;
	private ViewFlipper flipper = null;
	private GridView gridView = null;
	/**
	 * jumpMonth holds Calendar's 0-based month, which is why callers add 1 before passing it to
	 * CalendarAdapter.
	 */
	private int jumpMonth = 0;      
	private int jumpYear = 0;
	private int jumpDay = 0;       
	private int year_c = 0;
	private int month_c = 0;
	private int day_c = 0;
	/**
	 * Passed by value into enterNextMonth and enterPrevMonth, whose increments touch only their
	 * parameter, so this stays 0 and each new grid is added at index 1.
	 */
	private int gvFlag = 0;        
	int month;
	/**
	 * Signed month offset from the base date: doCreate resets it to 0 and each step adds or
	 * subtracts 1.
	 */
	private int monthchange = 0; 
	String sys_day;

	String sys_month;
	/**
	 * Set by doCreate when a saved day exists; tells setCalendar whether to start from the saved
	 * date or from today.
	 */
	private boolean isSaved = false;
	SharedPreferences prefs;
	public CalendarShow(Context context,LinearLayout layout,OnClearFloatCalendar clear){
		//获取系统当前时间
		this.context = context;
		this.layout = layout;
		this.clear = clear;
		Date date = new Date();
		 
		// Pattern yyyy-M-d yields numbers without leading zeros, so the split parts parse directly
		// as ints and month_c is 1-based.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		 
	    currentDate = sdf.format(date);  //当期日期
	    year_c = Integer.parseInt(currentDate.split("-")[0]);
	    month_c = Integer.parseInt(currentDate.split("-")[1]);
	    day_c = Integer.parseInt(currentDate.split("-")[2]);
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);   //初始化Pref对象 
	}
	
	/**
	 * Subtracts 1 from the stored month because Calendar months are 0-based, then adds monthchange
	 * and lets Calendar roll the year: base month 12 with monthchange 1 gives jumpMonth 0 in the
	 * next year, and CalendarAdapter then gets month 1. A day missing from the target month is
	 * clamped by add to that month's last day.
	 */
	private void setCalendar(){
	     Calendar c = Calendar.getInstance();
	     
	     if(isSaved){
			     c.set(prefs.getInt("year", 0), prefs.getInt("month", 0) - 1, prefs.getInt("sky", 0));
			     
		       }
	     
	     else{
		    	 c.set(year_c, month_c-1, day_c);           //初始时设置成系统时间

	     }
	     
		 c.add(Calendar.MONTH, monthchange);               //加减月份
		 
		 jumpYear = c.get(Calendar.YEAR);                   //年

		 jumpMonth = c.get(Calendar.MONTH);                //月

		 jumpDay = c.get(Calendar.DATE);                    //日
	}
	
	public void doCreate(){
		 currentMonth = (TextView) layout.findViewById(R.id.currentMonth);
	     prevMonth = (ImageView)layout.findViewById(R.id.prevMonth);
	     nextMonth = (ImageView)layout.findViewById(R.id.nextMonth);
	     
		 setListener();
		 monthchange = 0;                                       //首先将加减月份设置成0
		 gestureDetector = new GestureDetector(context, new MyGestureListener()); //新建手势管理器
		 flipper = (ViewFlipper) layout.findViewById(R.id.flipper);           //页面航时器
		 // Clears grids left from an earlier doCreate so the flipper holds only the first month,
		 // at index 0.
		 flipper.removeAllViews();                                      //航时器中：删除所有子视图
		 //若获得的最新日期为0，则用系统日期创建CalendarAdapter calV
		 if((prefs.getInt("sky", 0) != 0))
			 
		 {
			 // The saved month is stored 1-based, matching what CalendarAdapter receives on the
			 // other paths.
			 isSaved = true;
		     calV = new CalendarAdapter(context, context.getResources(),prefs.getInt("year", 0), prefs.getInt("month", 0), prefs.getInt("sky", 0)); 

			   }else{
				   calV = new CalendarAdapter(context, context.getResources(),year_c, month_c, day_c); 
			   }

		addGridView();  //添加一个gridview

		gridView.setAdapter(calV);
		flipper.addView(gridView,0); 
		 
		addTextToTopTextView(currentMonth); //设置界面最上方的年，月
	}
	 
	/**
	 * Builds a new grid and adapter for the next month, sets the header after calV is replaced
	 * because the header reads calV, adds the grid at index 1, animates to it, then removes the
	 * old grid at index 0 so the flipper again holds a single child.
	 */
	private void enterNextMonth(int gvFlag){
        addGridView();   
        monthchange++;                                     //增加月份value一次
        setCalendar();
		calV = new CalendarAdapter(context,context.getResources(),jumpYear,jumpMonth + 1 ,jumpDay );
		gridView.setAdapter(calV);
		
		addTextToTopTextView(currentMonth);
		
		gvFlag++;
		Log.i("CloudPB","向后滑动 gvFlag  = "+gvFlag+"  jumpMonth = "+jumpMonth+"月  |jumpYear = "+jumpYear+"年 |year_c = "+year_c+"年 |month_c = "+month_c+"月 |day_c = "+day_c);

		flipper.addView(gridView,gvFlag);  
		//加动画
		flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(context,R.anim.push_left_out));   
        flipper.showNext();
        flipper.removeViewAt(0);
	}
	
	 
	/**
	 * Same steps as enterNextMonth with the offset decremented and right-side animations; the new
	 * grid still goes in at index 1, and with two children showPrevious wraps round to it before
	 * index 0 is removed.
	 */
	private void enterPrevMonth(int gvFlag){
        addGridView();     
        monthchange--;      
        setCalendar();
		calV = new CalendarAdapter(context,context.getResources(),jumpYear,jumpMonth + 1 ,jumpDay);
		gridView.setAdapter(calV);		
		gvFlag++;
		Log.i("CloudPB","向前滑动 gvFlag  = "+gvFlag+"  jumpMonth = "+jumpMonth+"月  |jumpYear = "+jumpYear+"年 |year_c = "+year_c+"年 |month_c = "+month_c+"月 |day_c = "+day_c);

        addTextToTopTextView(currentMonth);
		flipper.addView(gridView,gvFlag); 
		
		flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
        flipper.showPrevious();
        flipper.removeViewAt(0);
	}
	
	 
	/**
	 * The header is the adapter's shown year and month, each followed by its Chinese year or month
	 * character, then a tab.
	 */
	public void addTextToTopTextView(TextView view){

		StringBuffer textDate = new StringBuffer();
	    textDate.append(calV.getShowYear()).append("年")
	    .append(calV.getShowMonth()).append("月").append("\t");
		view.setText(textDate);
		
    }
	 
	/**
	 * Each call replaces the gridView field with a new grid, so callers must attach the adapter
	 * and add it to the flipper afterwards. Touches are passed to gestureDetector, which doCreate
	 * creates before any grid can be touched.
	 */
	private void addGridView(){

		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		gridView = new GridView(context);
		gridView.setNumColumns(7);
		gridView.setColumnWidth(40);
		// 去除gridView边框
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setOnTouchListener(new View.OnTouchListener() {
			//将gridview中的触摸事件回传给gestureDetector
			public boolean onTouch(View v, MotionEvent event){
			 return gestureDetector.onTouchEvent(event);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  //gridView中的每一个item的点击事件
		   
			 
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				//点击任何一个item，得到这个item的日期(排除点击的是周日到周六(点击不响应))
				String scheduleDay;
				String scheduleYear;
				String scheduleMonth;
				String scheduleChoosed;
				TextView scheduleTextView = (TextView) view.findViewById(R.id.tvtext);
				int startPosition = calV.getStartPositon();
				int endPosition = calV.getEndPosition();
				// Worked example: with start position 10 and end position 40, positions 3 through
				// 33 are accepted and other taps do nothing.
				if(startPosition  <= position+7  && position <= endPosition - 7){
				// The adapter's date text is split at the first dot, and the part before it is
				// taken as the day number.
				scheduleDay = calV.getDateByClickItem(position).split("\\.")[0];  //这一天的阳历
				scheduleYear = calV.getShowYear();   
				scheduleMonth = calV.getShowMonth();
				
				scheduleChoosed = scheduleYear+"-"+scheduleMonth+"-"+scheduleDay;
				
				// Both strings are parsed with yyyy-MM-dd, so the comparison below is between
				// local midnights of the two days.
				Long current = getMillisecondValue(day());
				Long choose = getMillisecondValue(scheduleChoosed);
				
				
                // 跳转过去要选择日历的月份
				if(Integer.parseInt(scheduleMonth) < prefs.getInt("month", 0) ){
					jumpMonth ++;
				}
				// Only today or an earlier day is stored, as three separate commits; a later day
				// is not saved but is still passed to clear below.
				if(current >= choose){
				 prefs.edit().putInt("sky", Integer.parseInt(scheduleDay)).commit();
				 prefs.edit().putInt("year", Integer.parseInt(scheduleYear)).commit();
				 prefs.edit().putInt("month", Integer.parseInt(scheduleMonth)).commit();
				}
				
					Log.i("CloudPB","所选的月份  = "+scheduleMonth+" 月份！");
					Log.i("CloudPB","保存的月份  = "+prefs.getInt("month", 0)+" 月份！");
					Log.i("CloudPB","month  = "+month+" 月份！");
    				 clear.clear(scheduleChoosed);
		
				}
			}});
		gridView.setLayoutParams(params);}
	
	/**
	 * Returns today as yyyy-MM-dd and also stores the zero-padded day and month strings in sys_day
	 * and sys_month.
	 */
	public String day(){
		Date date = new Date(); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				 String sysDate = sdf.format(date);
				 sys_day = sysDate.split("-")[2];  //今天的阳历
				 sys_month = sysDate.split("-")[1];   //截取到月，显示时用来对比

		 return sysDate;
		 }
	
	/**
	 * Returns epoch milliseconds at local midnight of the given day; if the string does not parse,
	 * date stays null and getTime throws NullPointerException.
	 */
	public Long getMillisecondValue(String pattern){ 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(pattern);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
		} 
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
		    // A fling counts only when the horizontal travel passes 120 pixels: from x 400 to x
		    // 250 is 150 to the left, so the next month is shown. A rightward travel past 120
		    // shows the previous month, and anything shorter returns false.
		    if (e1.getX() - e2.getX() > 120) {                   //像左滑动		    	            
		         enterNextMonth(gvFlag);
				return true;
			} else if (e1.getX() - e2.getX() < -120) {           //向右滑动	
		    	 enterPrevMonth(gvFlag);
				return true;
			}
			return false;
		}
	}
 
	private void setListener(){
	    prevMonth.setOnClickListener(this);
        nextMonth.setOnClickListener(this);
	}
	
	public void onClick(View v) {

		// Both arrow buttons reuse the same month-step methods as the fling gesture.
		switch (v.getId()) {
		case R.id.prevMonth:
			enterPrevMonth(gvFlag);
		    break;
			
		case R.id.nextMonth:
			enterNextMonth(gvFlag);

			break;
		 
		}
		
	}
	
	
}
