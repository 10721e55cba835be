package com.ralretia.gd145.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Test mode log: while running, each line written goes to a file in the app's external files
 * folder (or its internal files folder when there is none).
 */
public class LogToFile {
	private static final LogToFile instance = new LogToFile();
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private File dir;
	private PrintWriter writer;

	public static LogToFile getInstance() {
		return instance;
	}

	private LogToFile() {
	}

	/**
	 * Picks the folder; call before start.
	 */
	public synchronized void init(Context context) {
		dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
	}

	/**
	 * Opens a new file named by the start time. Does nothing when already running.
	 */
	public synchronized void start() {
		if (writer != null) {
			return;
		}
		String name = "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
		try {
			writer = new PrintWriter(new FileWriter(new File(dir, name), true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	public synchronized boolean isRunning() {
		return writer != null;
	}

	/**
	 * One line: time, tag and message.
	 */
	public synchronized void write(String tag, String msg) {
		if (writer != null) {
			writer.println(format.format(new Date()) + " " + tag + ": " + msg);
			writer.flush();
		}
	}
}
