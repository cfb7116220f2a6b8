package com.ixberio.roomdisplay.v4.library.utils;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ThreadFileWriter {

	/**
	 * Splits the file into its parent directory path and name; a file without a parent path makes
	 * getParentFile return null.
	 */
	public static void writeText(File file, String text, boolean append) {

		ThreadFileWriter.writeText(file.getParentFile().getAbsolutePath(), file.getName(), text, append);
	}

	public static void writeText(String fileName, String text, boolean append) {

		ThreadFileWriter.writeText(null, fileName, text, append);
	}

	/**
	 * Writes or appends text to a file on a new thread, so the call returns at once and the caller
	 * gets no result or completion signal. A null directory means the external storage root, which
	 * is looked up on the calling thread.
	 */
	public static void writeText(String directory, String fileName, String text, boolean append) {
		final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				try {

					File aFile = new File(directory == null ? baseDir : directory, fileName);
					// createNewFile returns false without error when the file already exists, so
					// append mode keeps earlier content.
					aFile.createNewFile();

					FileWriter fstream = new FileWriter(aFile, append);
					BufferedWriter out = new BufferedWriter(fstream);
					out.write(text);
					out.close();
				} catch (Exception e) {
					// Write errors are only logged; separate calls run on separate threads with no
					// ordering between them.
					Log.e("ThreadFileWriter", "writeText:", e);
				}
			}
		});
		// Logs anything thrown out of run that the inner catch does not handle.
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread crashedThread, Throwable throwable) {
				Log.e("ThreadFileWriter", "Thread crashed: ", throwable);
			}
		});
		
		thread.start();
	}
}
