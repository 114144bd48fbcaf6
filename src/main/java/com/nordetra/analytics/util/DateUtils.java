/*
 * Converts between Date and the text form yyyy-MM-dd HH:mm:ss through one shared formatter; parse
 * and format failures yield null rather than exceptions, and now() stamps the current time.
 */
package com.nordetra.analytics.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils{

	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	
	public static Date parse(String s){
		Date res = null;
		try {
			res = formatter.parse(s);
		} catch (Exception e) {}
		return res;
	}
	
	private static String formatDate(Date d){
		String res = null;
		try {
			res = formatter.format(d);
		} catch (Exception e) {}
		return res;
	}
	
	public static String now(){
		return formatDate(new Date(System.currentTimeMillis()));
	}
}
