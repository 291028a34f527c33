/*
 * A process-wide singleton that must be installed with init. On any uncaught exception it appends
 * the time, thread name and stack trace to crash.log in the files directory, then passes the
 * exception to the handler that was the default when init ran.
 */
package net.galvelix.service.exception;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 未捕获的异常：堆栈写入应用 files 目录下的 crash.log，再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String CRASH_FILE = "crash.log";

	private static final CrashHandler mInstance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	private File crashFile;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return mInstance;
	}

	/**
	 * init must run before the first crash, since uncaughtException writes to crashFile. The check
	 * keeps a repeated init from recording this handler as its own predecessor, which would make
	 * uncaughtException call itself without end.
	 */
	public void init(Context context) {
		crashFile = new File(context.getFilesDir(), CRASH_FILE);
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Append mode keeps earlier crashes. try-with-resources closes the file before the
		// previous handler runs, and that handler may end the process.
		try (PrintWriter out = new PrintWriter(new FileWriter(crashFile, true))) {
			out.println(new Date() + " " + thread.getName());
			ex.printStackTrace(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when there was no default handler at init; the exception then stops here after
		// being logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
