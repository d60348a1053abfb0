/*
 * Installs itself as the process-wide uncaught-exception handler, writes each crash's details to a
 * timestamped ".cr" file in a logs folder on external storage, shows a toast and then kills the
 * process. A later sendCrashLogs call reads each stored ".cr" file, sends its text through
 * AppApi.reportException, and deletes the files whose send returned true. init must run first,
 * since both paths use the context it stores.
 */
package com.dorleno.crash;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dorleno.init.AppApi;
import com.dorleno.utils.ApkInstaller;
import com.dorleno.utils.FileUtils;
import com.dorleno.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

/**
 * 全局异常捕获
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Fixed-width fields, most significant first, make file names sort in time order, which the
	 * TreeSet in uploadAllLogs relies on; two crashes in the same second produce the same name, so
	 * the second overwrites the first.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	private Context context;
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private static final String logDir = Environment.getExternalStorageDirectory() + "/lendapp/logs/";

	/**
	 * Returns true once the whole file has been read and passed to reportException; returns false
	 * without reading when the network check fails or when an IOException is thrown. The result
	 * does not reflect whether reportException itself succeeded.
	 */
	private boolean uploadLogFile(File file) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				InputStream stream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder builder = new StringBuilder();
				boolean finished = false;

				while (!finished) {
					String line = reader.readLine();
					finished = line == null;
					if (line != null) {
						builder.append(line).append("\n");
					}
				}

				reader.close();
				stream.close();
				AppApi api = new AppApi();
				api.reportException(context, builder.toString());
				return true;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * File.list returns null when the directory is missing, which the null check covers; the
	 * TreeSet orders names ascending, so the oldest crash is sent first.
	 */
	private void uploadAllLogs(Context context) {
		String[] crashFiles = this.listCrashFiles(context);
		if (crashFiles != null && crashFiles.length > 0) {
			TreeSet<String> sortedFiles = new TreeSet<String>();
			sortedFiles.addAll(Arrays.asList(crashFiles));

			for (String fileName : sortedFiles) {
				File crashFile = new File(logDir, fileName);
				// Deletes the file only once uploadLogFile has sent it.
				if (this.uploadLogFile(crashFile)) {
					crashFile.delete();
				}
			}
		}

	}

	/**
	 * Always returns true, so uncaughtException never hands the throwable to the previous handler.
	 * A toast needs a thread with a Looper, so a new thread prepares one and loops, letting the
	 * message show during the sleep in uncaughtException.
	 */
	private boolean handleException(Throwable ex) {
		if (ex != null) {
			ex.printStackTrace();
			final String msg = ex.getLocalizedMessage();
			(new Thread() {
				public void run() {
					Looper.prepare();
					Toast.makeText(CrashHandler.this.context, "程序出错，即将退出:\\r\\n。" + msg, Toast.LENGTH_LONG).show();
					Looper.loop();
				}
			}).start();
			this.saveCrashLog(ex);
		}

		return true;
	}

	private String[] listCrashFiles(Context context) {
		return (new File(logDir)).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".cr");
			}
		});
	}

	/**
	 * Returns the written file name, or null if writing threw; when external storage is not
	 * mounted, it still returns the name although nothing was written.
	 */
	public String saveCrashLog(Throwable ex) {
		String time = this.dateFormat.format(new Date());
		String stackTrace = ApkInstaller.getCrashInfo(this.context, ex);
		String fileName = null;

		try {
			fileName = "crash_" + time + ".cr";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(logDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// Pruning runs only when the directory already holds more than 10 entries, e.g. 11
				// triggers FileUtils.trimOldFiles and 10 does not, before the new file is added.
				if (dir.list().length > 10) {
					FileUtils.trimOldFiles(dir.getPath());
				}

				FileOutputStream out = new FileOutputStream(logDir + fileName);
				out.write(stackTrace.getBytes());
				out.close();
			}
		} catch (Exception writeException) {
			Log.e("com.lendapp", "an error occured while writing file...", writeException);
			fileName = null;
		}

		return fileName;
	}

	/**
	 * The previous default handler is saved before replacement so uncaughtException has something
	 * to delegate to.
	 */
	public void init(Context context) {
		this.context = context;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void sendCrashLogs() {
		this.uploadAllLogs(this.context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Because handleException returns true, the else branch is taken: it waits 3 seconds so
		// the toast can appear, then kills the process and exits with status 10.
		if (!this.handleException(ex) && this.defaultHandler != null) {
			this.defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException interruptedException) {
				Log.e("com.lendapp", "Error : ", interruptedException);
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}

	}

}
