/*
 * Queues timestamped log lines and appends them to one file per session, named from the configured
 * directory, app version and start time. init must run first, because it creates the queue, reads
 * the directory and level from the error reporter and deletes older optimizer_ files. Each logged
 * line is flushed at once, and both logging and flushing swallow exceptions. Level 10 discards
 * output and skips cleanup.
 */
package app.logging;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.contacts.Helper;

public abstract class DebugLog {
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static String logFile;
	public static String logDirectory;
	public static int logLevel;
	/**
	 * Lines not yet written to disk, oldest first; created by init and drained front to back by
	 * flushToFile.
	 */
	private static ArrayList pending;
	/**
	 * Set by deleteOldLogs once a cleanup pass is reached and cleared by setLogLevel(10); callers
	 * test it before building log text.
	 */
	public static boolean enabled;
	
	public static String formatException(Exception ex) {
		if (ex == null) {
			return "__EXC__ null";
		}
		// The result is "__EXC__" + toString + "###" + message + "###" + stack trace, so a null
		// message shows up as the text null.
		String message = ex.toString() + "###" + ex.getMessage() + "###";
		message += Log.getStackTraceString(ex);
		return "__EXC__" + message;
	}
	
	public static void flushToFile() {
		try {
			if (logFile.isEmpty()) {
				return;
			}
			if (logLevel == 10) {
				pending.clear();
				return;
			}
			FileOutputStream logFileStream = new FileOutputStream(new File(logFile), true);
			try {
				while (pending.size() > 0) {
					String nextMessage = (String) pending.get(0);
					logFileStream.write(nextMessage.getBytes());
					// A line is removed only after its write succeeded, so lines left by a failed
					// write stay queued for the next flush.
					pending.remove(0);
				}
			}
			finally {
				logFileStream.close();
			}
		}
		catch (Exception ex) {
		}
	}

	public static void init() {
		pending = new ArrayList();
		logDirectory = Helper.getOptimizer().errorReporter.getLogDirectory();
		logLevel = Helper.getOptimizer().errorReporter.getLogLevel(10);
		logFile = DebugLog.createLogFileName(logDirectory);
		deleteOldLogs();
	}

	public static void logMessage(String context, String code, String message) {
		logAtLevel(context, code, message, 1);
	}
	
	public static void logAtLevel(String context, String code, String message, int level) {
		try {
			// A higher level means more detail: logMessage uses level 1, so its lines are dropped
			// only when logLevel is 0 or lower.
			if (level > logLevel) {
				return;
			}
			String line = timestampFormat.format(new Date()) + "     " + context + ":" + code + " (" + message + ")\r\n";
			pending.add(line);
			flushToFile();
		}
		catch (Exception ex) {
		}
	}

	private static void deleteOldLogs() {
		if (logFile.isEmpty()) {
			return;
		}
		if (logLevel == 10) {
			return;
		}
		try {
			File[] files = new File(logDirectory).listFiles();
			for (int i = 0; i < files.length; i++) {
				// Every regular file whose name starts with optimizer_ is deleted, which covers
				// every name createLogFileName builds.
				if (files[i].isFile() && files[i].getName().startsWith("optimizer_")) {
					files[i].delete();
				}
			}
		}
		catch (Exception ex) {
		}
		// Reached whenever a file name exists and the level is not 10, even if listing or deleting
		// failed.
		DebugLog.enabled = true;
	}
	
	private static String createLogFileName(String logDirectory) {
		// Example: directory "logs" becomes "logs/", then "logs/optimizer_" + version + "_" + a
		// yyyy-MM-dd_HH-mm-ss stamp + ".log".
		if (!logDirectory.endsWith("/")) {
			logDirectory += "/";
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		java.util.Date now = new java.util.Date();
		return logDirectory + "optimizer_" + Helper.getVersionName() + "_" + format.format(now) + ".log";
	}

	public static void setLogDirectory(String logDirectory) {
		Helper.getOptimizer().errorReporter.saveLogDirectory(logDirectory);
		DebugLog.logDirectory = logDirectory;
		logFile = DebugLog.createLogFileName(logDirectory);
		deleteOldLogs();
	}
	
	public static void setLogLevel(int level) {
		DebugLog.logLevel = level;
		if (level == 10) {
			DebugLog.enabled = false;
		}
		Helper.getOptimizer().errorReporter.saveLogLevel(level);
		deleteOldLogs();
	}
}
