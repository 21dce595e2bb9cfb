/*
 * Builds the exception text Google Analytics reports by joining the thread name with the full
 * printed stack trace of the throwable.
 */
package pt.belmeria.secsipapp.slf4j.impl;

import com.google.analytics.tracking.android.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AnalyticsExceptionParser implements ExceptionParser {
	    @Override
	    public String getDescription(String p_threadName, Throwable p_throwable) {
	    	String desc = "";
	    try
	    	{
	    		// The stack trace string includes any chained causes.
	    		desc = "Thread: " + p_threadName
	                    + ", Exception: " + ExceptionUtils.getStackTrace(p_throwable);
	           
	    	}
	    	catch (Exception e)
	    	{
	    		// fall back to an empty description
	    	}
	        
	        return desc;
	    }
}
