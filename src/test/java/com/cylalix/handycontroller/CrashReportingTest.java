/*
 * Checks how the application class handles an exception that nothing catches. The exception must
 * be described through the Analytics ExceptionReporter, written to the log under the EasyTracker
 * tag, and then passed to whatever default handler was in place before. AppAfterHandler installs a
 * recording handler ahead of super.onCreate so that the reporter wraps it. The test then throws
 * from a named worker thread and reads both the recorded exceptions and the log.
 */
package com.cylalix.handycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.analytics.tracking.android.ExceptionReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportingTest.AppAfterHandler.class)
public class CrashReportingTest {

	/**
	 * Static so that the handler created inside the application class can add to it.
	 */
	static final List<Throwable> handedOn = new ArrayList<Throwable>();

	/** The app, started by Robolectric after a default handler of the test's own is in place. */
	public static class AppAfterHandler extends Application_HandyController {
		@Override
		public void onCreate() {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					handedOn.add(throwable);
				}
			});
			super.onCreate();
		}
	}

	@Test
	public void uncaughtExceptionIsReportedThenHandedOn() throws InterruptedException {
		// Robolectric built the application named in @Config, and getInstance returns that same
		// object, so onCreate has already run when the test body starts.
		assertSame(RuntimeEnvironment.getApplication(), Application_HandyController.getInstance());
		// onCreate replaced the recording handler with an ExceptionReporter, which keeps the
		// recording handler to pass exceptions on to.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("boom");
			}
		}, "worker");
		worker.start();
		// join returns only after the worker has died, and the handler chain runs before that, so
		// the assertions below see its results.
		worker.join();

		assertEquals(1, handedOn.size());
		assertEquals("boom", handedOn.get(0).getMessage());
		String report = ShadowLog.getLogsForTag("EasyTracker").get(0).msg;
		assertTrue(report, report.contains("Thread: worker, Exception: java.lang.IllegalStateException: boom"));
		// The stack line comes from the anonymous Runnable, whose class name starts with
		// CrashReportingTest, so this shows the stack trace is in the description.
		assertTrue(report, report.contains("at com.cylalix.handycontroller.CrashReportingTest"));
	}
}
