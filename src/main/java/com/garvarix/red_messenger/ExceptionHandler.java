/*
 * Replaces the default uncaught-exception handler for every thread with one that prints and logs
 * the throwable, requests a start of BGService, and then kills the app's own process.
 */
package com.garvarix.red_messenger;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	

	private Context m_context;

	/**
	 * Attach to all threads
	 */
	public static void attach(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
	}

	/**
	 * Private constructor to prevent instantiation
	 */
	private ExceptionHandler(Context context) {
		m_context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {

		System.out.println("ERROR IS " + exception);

		Log.e("Uncaught Exception", "Handler", exception);

		

		Intent intentNEW = new Intent(m_context, BGService.class);
		m_context.startService(intentNEW);

		/*
		 * Force quit the application.
		 */
		android.os.Process.killProcess(android.os.Process.myPid());
		// Runs only if killProcess has not already ended the process, and exits with code 10.
		System.exit(10);
	}
}
