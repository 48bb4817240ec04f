/*
 * Stand-in for the logging part of the reader SDK's native library 3mcogentlite, which can't be
 * had: under Robolectric this shadow supplies AndroidLogger's native methods. It keeps the logger's
 * state and writes each message at or above the level to the file 3mcogent.log in the dumps path,
 * and to LogCat when routed there; a dump is cut at the maximum dump size.
 */
package standin;

import android.util.Log;

import com.quaranix.cogent.androidsdk.util.AndroidLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidLogger.class)
public class ShadowAndroidLogger {

	private static final String LEVELS = "DIWE";
	private static boolean initialized, enabled, locationLog, logToLogCat;
	private static byte level = 'I';
	private static File logFile;
	private static int maxDumpSize;

	@Implementation
	protected static void init(byte level, String dumpsPath, int maxDumpSize) throws Exception {
		File dir = new File(dumpsPath);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new Exception("Cannot create the dumps path " + dumpsPath);
		}
		ShadowAndroidLogger.level = level;
		ShadowAndroidLogger.maxDumpSize = maxDumpSize;
		logFile = new File(dir, "3mcogent.log");
		initialized = enabled = locationLog = true;
	}

	@Implementation
	protected static boolean isInitializedInt() {
		return initialized;
	}

	@Implementation
	protected static void disableInt(boolean disable) {
		enabled = !disable;
	}

	@Implementation
	protected static void disableLocationLogInt(boolean disable) {
		locationLog = !disable;
	}

	@Implementation
	protected static byte getLevelInt() {
		return level;
	}

	@Implementation
	protected static boolean isEnabledInt() {
		return initialized && enabled;
	}

	@Implementation
	protected static void setLevel(byte level) {
		ShadowAndroidLogger.level = level;
	}

	@Implementation
	protected static void setLogToLogCatInt(boolean enable) {
		logToLogCat = enable;
	}

	@Implementation
	protected static void deInitInt() {
		initialized = false;
	}

	/** Writes the message when the logger is on and its level is at or above the set one. */
	@Implementation
	protected static synchronized void log(byte level, String header, boolean dump, String message) {
		if (!initialized || !enabled || LEVELS.indexOf(level) < LEVELS.indexOf(ShadowAndroidLogger.level)) {
			return;
		}
		String text = dump && message.length() > maxDumpSize ? message.substring(0, maxDumpSize) : message;
		String where = locationLog ? " [" + Thread.currentThread().getName() + "]" : "";
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
				+ " " + (char) level + "/" + header + where + ": " + text + "\n";
		try (FileWriter w = new FileWriter(logFile, true)) {
			w.write(line);
		} catch (IOException e) {
			Log.e(AndroidLogger.DEFAULT_TAG, "Cannot write " + logFile, e);
		}
		if (logToLogCat) {
			Log.println(LEVELS.indexOf(level) + Log.DEBUG, header, text);
		}
	}
}
