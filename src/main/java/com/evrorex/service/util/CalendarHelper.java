/*
 * Turns a slash-separated event string into an Android ACTION_EDIT intent for the event MIME type
 * and starts it from the given activity. The first five fields are URL-decoded. Start and end
 * times are parsed either as Unix seconds or with a date pattern supplied in the string. An
 * optional repeat section becomes an rrule extra. A separate helper builds epoch seconds from
 * calendar fields.
 */
package com.evrorex.service.util;

import android.content.Intent;

import com.evrorex.ui.activities.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarHelper {
	
	public static boolean addCalendarEvent(final BaseActivity activity, String eventData){
		return addEvent(activity, eventData);
	}

	private static boolean addEvent(final BaseActivity activity, final String event){
		// Fields by position: 0 title, 1 location, 2 start, 3 end, 4 date format. With more than
		// eight fields, 6 is the repeat code, 7 the interval and 8 the repeat end. Fewer than five
		// fields returns false without starting anything.
		final String[] eventItems = event.split("/");		
		if(eventItems.length < 5){
			return false;
		}
		final String title = ABUrlEncoder.decode(eventItems[0]);
        final String location = ABUrlEncoder.decode(eventItems[1]);
        final String startTime = ABUrlEncoder.decode(eventItems[2]);
        final String endTime = ABUrlEncoder.decode(eventItems[3]);
        final String dateFormat = ABUrlEncoder.decode(eventItems[4]);

        // A time that fails to parse becomes 0, so the intent carries the epoch rather than the
        // call failing.
        final long beginTimestamp = parseTime(startTime, dateFormat);
        final long endTimestamp = parseTime(endTime, dateFormat);
        
        String rRule = "";
        String freq = "";
        String until = "";
        String interval = "";
        if(eventItems.length > 8){
        	// Unlike the first five fields, the repeat fields are used without URL decoding.
        	final String endRepeatTime = eventItems[8];
        	final long endRepeatTimeStamp = parseTime(endRepeatTime, dateFormat);
        	Calendar untilCal = Calendar.getInstance();
        	untilCal.setTimeInMillis(endRepeatTimeStamp);
        	// The UNTIL value is formatted in UTC with a literal Z, so the device time zone cannot
        	// shift it.
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        	until = sdf.format(untilCal.getTime());
        	interval = eventItems[7];
        	final String repeat = eventItems[6];
        	
        	// Repeat codes are matched case-insensitively. Any other code leaves freq empty, so no
        	// rrule is added even though until and interval were computed.
        	if("d".equalsIgnoreCase(repeat)){
        		freq = "DAILY";
        	}else if("m".equalsIgnoreCase(repeat)){
        		freq = "MONTHLY";
        	}else if("h".equalsIgnoreCase(repeat)){
        		freq = "HOURLY";
        	}else if("y".equalsIgnoreCase(repeat)){
        		freq = "YEARLY";
        	}else if("w".equalsIgnoreCase(repeat)){
        		freq = "WEEKLY";
        	}
        }
        
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", title);
        intent.putExtra("beginTime", beginTimestamp);
        intent.putExtra("endTime", endTimestamp);
        intent.putExtra("description", title);
        intent.putExtra("eventLocation", location); 
        
        // For example, repeat "w" with interval "2" yields "FREQ=WEEKLY;INTERVAL=2;UNTIL="
        // followed by the UTC stamp.
        if(freq.trim().length() > 0){
	        rRule = "FREQ=" + freq + 
	                ";INTERVAL=" + interval + 
	                ";UNTIL="+ until;
	        
	        intent.putExtra("rrule", rRule);
        }
        
        activity.startActivity(intent);
        
        // Logged once startActivity returns, so it records that the intent was launched, not that
        // the user saved the event.
        AnalyticsHelper.logEvent(activity, "Calendar", "Completed", title);
        
        return true;
	}
	
    /**
     * Starts from the current instant in the default zone and replaces year, month (zero-based, as
     * Calendar expects), day, hour and minute. It zeroes seconds and millis, then divides by 1000
     * and casts the whole seconds to int.
     */
    public static int getTimeStamp(int year, int month, int day, int hour, int minute){
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.YEAR, year);
        c.set(java.util.Calendar.MONTH, month);
        c.set(java.util.Calendar.DATE, day);
        c.set(java.util.Calendar.HOUR_OF_DAY, hour);
        c.set(java.util.Calendar.MINUTE, minute);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        int tStamp = (int)(c.getTimeInMillis()/1000);
        return tStamp;
    }
	
	/**
	 * "unix" in any case means the input is seconds, multiplied by 1000 to get millis, with
	 * non-numeric text defaulting to 0. Otherwise the pattern is applied in the default locale and
	 * zone, and a ParseException returns 0.
	 */
	private static long parseTime(String startTime, String dateFormat) {
		long timestamp = 0;
		if("unix".equalsIgnoreCase(dateFormat)){			
			timestamp = ConvertHelper.stringToLong(startTime, 0L) * 1000;
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			Date d = null;
			try{
				d = sdf.parse(startTime);
			}catch(ParseException px){
				return timestamp;
			}
			
			// The Calendar only carries the parsed Date so its millisecond value can be read.
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			
			timestamp = c.getTimeInMillis();
		}
		return timestamp;
	}
}
