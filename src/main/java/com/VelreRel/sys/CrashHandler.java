package com.VelreRel.sys;

import android.content.Context;
import android.util.Log;

import com.quarotec.cloudtalk.CloudTalkRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes uncaught exceptions, and the errors of failed camera requests, to the crash log
 * (crash/crash.log under the app's files folder), then lets the default handler end the process
 * as before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	/**
	 * Set by init; until then nothing is written.
	 */
	private static File logFile;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Chooses the log file and installs this handler in front of the current default one.
	 */
	public void init(Context context) {
		File dir = new File(context.getFilesDir(), "crash");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		logFile = new File(dir, "crash.log");
		// A second init (a new Application in the same process) keeps the handler found the first time.
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		write("Uncaught exception in thread " + thread.getName(), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Appends a failed request to a camera: its uid, the request's namespace, command and message,
	 * and the error with its stack trace.
	 */
	public static void saveThrowableInfo2File(String uid, CloudTalkRequest request, Throwable error) {
		StringBuilder sb = new StringBuilder();
		sb.append("Request failed, uid=").append(uid);
		if (request != null) {
			sb.append(", namespace=").append(request.getNamespace());
			sb.append(", command=").append(request.getCommand());
			sb.append(", message=").append(request.getMessage());
		}
		write(sb.toString(), error);
	}

	private static synchronized void write(String title, Throwable error) {
		if (logFile == null) {
			return;
		}
		StringWriter stack = new StringWriter();
		PrintWriter pw = new PrintWriter(stack);
		if (error != null) {
			error.printStackTrace(pw);
		}
		pw.close();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try {
			FileWriter writer = new FileWriter(logFile, true);
			writer.write(time + " " + title + "\n" + stack.toString() + "\n");
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "Cannot write the crash log", e);
		}
	}
}
