/*
 * Application subclass that records the last crash before the process dies. onCreate installs
 * LastExceptionHandler as the default uncaught-exception handler. That handler writes the
 * exception's message and stack trace into the shared preferences under "lastException", then
 * forwards the exception to the handler that was the default before it.
 */
package com.privino.optimizer;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import app.contacts.Helper;

public class ApplicationHolder extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is constructed before it is installed, so its constructor still sees the
		// previous default handler and keeps it for forwarding.
		Thread.setDefaultUncaughtExceptionHandler(new LastExceptionHandler());
	}
	
	/**
	 * Upon an uncaught exception, stores it in the SharedPreferences and passes it on to the previous default handler
	 * 
	 */
	public class LastExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultHandler;
		public LastExceptionHandler() {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		@Override
		public void uncaughtException(Thread thread, Throwable exception) {
			try {
				SharedPreferences prefs = Helper.getPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("lastException", exception.getMessage()+"\n\n"+Log.getStackTraceString(exception));
				// commit writes synchronously, so the entry is stored before the process is torn
				// down. Any failure here is swallowed so that forwarding still happens.
				editor.commit();
			} catch (Exception e) {
			}
			defaultHandler.uncaughtException(thread, exception);
		}
	}

}
