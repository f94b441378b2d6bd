/*
 * Sets up process-wide behaviour when the app process starts. It starts logging tagged with the
 * package version and installs a default handler that logs uncaught exceptions and ends the
 * process. It also swaps four of the platform's static default typefaces for one font loaded from
 * assets.
 */
package com.intel.authenticate;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.intel.authenticate.utils.MfaLog;

import java.lang.reflect.Field;

public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Logging is set up first so the handler and font steps below can already write to the
		// log.
		MfaLog.instance().initLogging(getApplicationContext(), versionName());
		MfaLog.i("MainApplication: onCreate()");

		setUncaughtExceptionHandler();
		setDefaultFont(this, "DEFAULT");
		setDefaultFont(this, "MONOSPACE");
		setDefaultFont(this, "SERIF");
		setDefaultFont(this, "SANS_SERIF");
	}

	@Override
	public void onTerminate() {
		MfaLog.release();
		super.onTerminate();
	}

	private String versionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return "No version name found";
		}
	}

	private void setUncaughtExceptionHandler() {
		// A per-thread handler takes precedence over this default, so the handler BaseActivity
		// installs on its own thread wins there.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				onHandleUncaughtException(thread, ex);
			}
		});
	}

	private void onHandleUncaughtException(Thread thread, Throwable ex) {
		MfaLog.e("----- Unhandled exception: tread=" + thread.getId() + "Exception=" + ex.getMessage() +
				" stack=\n" + MfaLog.traceStack(ex) + "\n\n\n");
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	private void setDefaultFont(Context context, String staticTypefaceFieldName) {
		Typeface regular = Typeface.createFromAsset(context.getAssets(), "IntelClear_Lt.ttf");
		replaceFont(staticTypefaceFieldName, regular);
	}

	private void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
		try {
			// Each name is a static field of Typeface, so set receives null as its target. A name
			// the platform lacks is logged and skipped.
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, newTypeface);
		} catch (IllegalAccessException ex) {
			MfaLog.e("Error setting font: " + ex.getMessage());
		} catch (NoSuchFieldException ex) {
			MfaLog.e("Error setting font field: " + ex.getMessage());
		}
	}
}
