/*
 * Keeps a static reference to the running application object and, at startup, turns on the Google
 * Analytics logger and installs an uncaught-exception handler that reports crashes to Google
 * Analytics. The reporter wraps whatever default handler existed before it, and uses a custom
 * parser to describe exceptions.
 */
package com.cylalix.handycontroller;

import android.app.Application;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.belmeria.secsipapp.slf4j.impl.AnalyticsExceptionParser;
import pt.belmeria.secsipapp.slf4j.impl.GoogleAnalyticsLogger;

public class Application_HandyController extends Application {
	
	//Debug tag
	static final Logger logger = LoggerFactory.getLogger(Application_HandyController.class);
	
	// Internal request code.
	static final int REQUEST_CODE = 1234567890;
	
	private static Application_HandyController singleton;
	
	/**
	 * If called before onCreate, this builds a bare instance; once onCreate runs, the field holds
	 * the system-created object instead.
	 */
	public static Application_HandyController getInstance()
	{
		if (singleton == null) {
			singleton = new Application_HandyController();
		}
		return singleton;
	}
	
	public void onCreate()
	{
		super.onCreate();
		// Overwrites any instance made earlier by getInstance, so later callers get the object
		// Android created.
		singleton = this;
		
		//Sets the context for Google Analytics:
		GoogleAnalyticsLogger.setContext(this);
		GoogleAnalyticsLogger.setGoogleAnalyticsEnabled(true);
		
		try{
			// The current default handler is read before it is replaced, so the reporter wraps it
			// rather than losing it.
			ExceptionReporter myHandler = new ExceptionReporter(EasyTracker.getInstance(this), 
					GAServiceManager.getInstance(),
					Thread.getDefaultUncaughtExceptionHandler(),
					this);
			
			// The parser supplies the exception description the reporter sends.
			myHandler.setExceptionParser(new AnalyticsExceptionParser());
			
			//Set the application custom exception handler:
			Thread.setDefaultUncaughtExceptionHandler(myHandler);
		} catch(Exception e) {
			//Uncaught exception handler cannot be set, log the exception:
			logger.error("Exception caught configuring default exception handler.", e);
		}
	}	
	
}
