/*
 * Wraps android.util.Log, appending the calling thread's id to every tag. When DO_LOGGING_FILE is
 * true, each call also appends a timestamped line to a file on external storage through
 * writeDataToSDCard. That method is public and also works on its own; it adds no newline, so
 * callers append NEW_LINE themselves.
 */
package net.renvifen.hamiapps.am.utility;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AMLog {
    
    /**
     * Set to true to mirror each message into LOG_FILE_NAME at the external storage root.
     */
    private static final boolean DO_LOGGING_FILE = false;
    
    private static final String LOG_FILE_NAME = "AMLog.txt";
    
	private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Formats the date, the time down to milliseconds, and the zone offset.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss:SSS Z";

    private AMLog() {}
    
    /**
     * Writes only when external storage is mounted and its root is writable, appending rather than
     * overwriting. IOExceptions are swallowed, so logging never throws from here.
     */
    public static void writeDataToSDCard(String filePath, String data) {
		try {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				if ((root != null) && (root.canWrite())) {
					File file = new File(root, filePath);
					FileWriter fileWriter = new FileWriter(file, true); //boolean append
					BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
					try {
						bufferedWriter.write(data);
					} finally {
						bufferedWriter.close();
					}
				}
			}
		}
		catch (IOException e) {
		}
        
    }
    
    private static String getTimeString() {
        Date date = new Date(System.currentTimeMillis());
        // A fresh formatter per call avoids sharing one SimpleDateFormat across threads, since it
        // is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(date);
    }

    private static long getThreadId() {
        Thread thread = Thread.currentThread();
        return thread.getId();
    }

    public static void e(String tag, String msg) {
        // For thread id 12 and tag "UserProvider", logcat shows the tag "UserProvider(12)".
        Log.e(tag + "(" + getThreadId() + ")", msg);
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Error, " + tag + "(" + getThreadId() + "):" + msg + NEW_LINE);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag + "(" + getThreadId() + ")", msg);
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Error, " + tag + "(" + getThreadId() + "):" + msg + NEW_LINE);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag + "(" + getThreadId() + ")", msg);
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Error, " + tag + "(" + getThreadId() + "):" + msg + NEW_LINE);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag + "(" + getThreadId() + ")", msg);
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Debug, " + tag + "(" + getThreadId() + "):" + msg + NEW_LINE);
        }
    }

    /**
     * Logcat receives the full throwable with its stack trace, while the file line gets only
     * ex.toString().
     */
    public static void d(String tag, String msg, Exception ex) {
        Log.d(tag + "(" + getThreadId() + ")", msg, ex);
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Debug, " + tag + "(" + getThreadId() + "):" + msg + NEW_LINE + ex.toString() + NEW_LINE);
        }
    }

    public static void v(String tag, String msg) {
        Log.v(tag + "(" + getThreadId() + ")", msg);
        if (DO_LOGGING_FILE) {
            writeDataToSDCard(LOG_FILE_NAME, getTimeString() + ", Verbose, " + tag + "(" + getThreadId() + "):" + msg + NEW_LINE);
        }
    }
}
