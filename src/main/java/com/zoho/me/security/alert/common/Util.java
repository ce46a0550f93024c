/*
 * Helpers for alert scheduling: they compute the current time shifted by a millisecond offset, at
 * whole-second precision, as a Date or as a "yyyy-MM-dd HH:mm:ss" string. putScheduleInRetry uses
 * the string form to move a task's next run time in Task_Input. allowContactUpdate builds the
 * configured data-handler class by reflection and lets it decide whether the request may update
 * contact details.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class Util
{
		
	/**
	 * Prints the time one day ahead and that date's week-of-month, weekday, hour and minute.
	 */
	public static void main(String[] args)
	{
		Calendar cal = Calendar.getInstance();
		Date dt = date_Increment_Decrement_Milliseconds(86400000L);
		
		System.out.println(increment_Decrement_Milliseconds(86400000L));
		cal.setTime(dt);
		
        System.out.println(cal.get(Calendar.WEEK_OF_MONTH) + " --- "+ cal.get(Calendar.DAY_OF_WEEK) +" --- " +
                                cal.get(Calendar.HOUR_OF_DAY) + " --- " + cal.get(Calendar.MINUTE));
	}
	protected static Date date_Increment_Decrement_Milliseconds(long milliSecond)// No I18N
    {
    	SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// No I18N
    	Date dte = null;
    	
    	try 
		{
			// Parsing the formatted current time drops the milliseconds, so 10:00:00.750 shifted
			// by 86400000 gives 10:00:00 on the next day.
			dte = f1.parse(currentDate());
		} 
    	catch (Exception exx) 
		{
    		exx.printStackTrace();
    		// On a parse failure null is returned instead of a date.
    		return null;
		}
    	long timeInMills = dte.getTime(); 
        timeInMills = timeInMills + milliSecond; 
        return new Date(timeInMills);
    }
    
    protected static String increment_Decrement_Milliseconds(long milliSecond)//No I18N
    {
    	SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//No I18N
    	return f1.format(date_Increment_Decrement_Milliseconds(milliSecond));
    }
    
    protected static String currentDate() //No I18N
    {
    	String dateFormat = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date theCreatedDate = new Date(System.currentTimeMillis());

            dateFormat = formatter.format(theCreatedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateFormat;
    }
    
    /**
     * Sets the task's next schedule time to the current time plus the given number of hours.
     */
    protected static void putScheduleInRetry(Long taskId, int hours)
    {
    	try
    	{
    		UpdateQuery uq = new UpdateQueryImpl("Task_Input");
        	Criteria cri = new Criteria(new Column("Task_Input", 5), taskId, QueryConstants.EQUAL);
        	uq.setCriteria(cri);
        	// The product is worked out in int before the cast to long; 2 hours gives 7,200,000
        	// milliseconds.
        	uq.setUpdateColumn("SCHEDULE_TIME", increment_Decrement_Milliseconds((long)(hours*60*60*1000)));
        	SchedulerBean sb = new SchedulerBean();
        	sb.updateNextScheduleTime(uq);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    
    
    public static boolean allowContactUpdate(HttpServletRequest request)
    {
    	SecurityAlertDataHandler sadh = null;
    	
    	try
		{
    		// A new handler instance is built from the configured class name on each call.
    		sadh = (SecurityAlertDataHandler) Class.forName(Config.getInstance().getDataHandler()).newInstance();
			return sadh.allowUserToUpdate(request);
		}
    	catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			e.printStackTrace();
			// Reflection failures deny the update; exceptions thrown by allowUserToUpdate itself
			// are not caught here.
			return false;
		}
    }
}
