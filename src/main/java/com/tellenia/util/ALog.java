/*
 * Thin static wrapper over android.util.Log that returns the logger's result, or 0 when RELEASE is
 * set. Overloads without a tag log under TAG. Throwable overloads turn the stack trace into text
 * through getStackTraceString and pass it to println, except the error ones, which hand the
 * Throwable to Log.e.
 */
package com.tellenia.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ALog {
	/**
	 * Compile-time switch checked by every logging method; while false each call reaches the
	 * platform logger, and when true every method does nothing and returns 0.
	 */
	private static final boolean RELEASE = false;

	public static final String LOG_EVENT = "AIRPLANE";
	private static final String TAG = LOG_EVENT;
	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;
	public static final int ASSERT = Log.ASSERT;

	@SuppressWarnings("unused")
	private ALog() {
	}

	/**
	 * Send a {@link #VERBOSE} log message.
	 * @param msg The message you would like logged.
	 */
	public static int v(String msg) {
		return RELEASE ? 0 : println(VERBOSE, TAG, msg);
	}


	public static int v(String tag, String msg) {
		return RELEASE ? 0 : println(VERBOSE, tag, msg);
	}

	public static int v(String tag, String msg, Throwable tr) {
		// A null tr still appends a trailing newline, because getStackTraceString returns an empty
		// string for it.
		return RELEASE ? 0 : println(VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
	}


	public static int d(String msg) {
		return RELEASE ? 0 : println(DEBUG, TAG, msg);
	}


	public static int d(String tag, String msg) {
		return RELEASE ? 0 : println(DEBUG, tag, msg);
	}


	public static int d(String tag, String msg, Throwable tr) {
		return RELEASE ? 0 : println(DEBUG, tag, msg + '\n' + getStackTraceString(tr));
	}

	public static int i(String msg) {
		return RELEASE ? 0 : println(INFO, TAG, msg);
	}

	public static int i(String tag, String msg) {
		return RELEASE ? 0 : println(INFO, tag, msg);
	}


	public static int i(String tag, String msg, Throwable tr) {
		return RELEASE ? 0 : println(INFO, tag, msg + '\n' + getStackTraceString(tr));
	}


	public static int w(String msg) {
		return RELEASE ? 0 : println(WARN, TAG, msg);
	}

	public static int w(String tag, String msg) {
		return RELEASE ? 0 : println(WARN, tag, msg);
	}


	public static int w(String tag, String msg, Throwable tr) {
		return RELEASE ? 0 : println(WARN, tag, msg + '\n' + getStackTraceString(tr));
	}


	public static int w(String tag, Throwable tr) {
		return RELEASE ? 0 : println(WARN, tag, getStackTraceString(tr));
	}


	public static int e(String msg) {
		return RELEASE ? 0 : println(ERROR, TAG, msg);
	}


	public static int e(String tag, String msg) {
		return RELEASE ? 0 : println(ERROR, tag, msg);
	}


	public static int e(String msg, Throwable tr) {
		// Error logs with a Throwable go straight to Log.e, which formats the trace itself.
		return RELEASE ? 0 : Log.e(TAG, msg, tr);
	}


	public static int e(String tag, String msg, Throwable tr) {
		return RELEASE ? 0 : Log.e(tag, msg, tr);
	}



	public static String getStackTraceString(Throwable tr) {
		// An empty string lets callers concatenate without a null check.
		if (tr == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}


	/**
	 * Single exit to the platform logger for every overload except the Log.e ones.
	 */
	public static int println(int priority, String tag, String msg) {
		return Log.println(priority, tag, msg);
	}
}
