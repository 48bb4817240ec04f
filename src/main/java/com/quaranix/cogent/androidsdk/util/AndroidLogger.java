package com.quaranix.cogent.androidsdk.util;

import android.util.Log;

import com.quaranix.cogent.androidsdk.NativeSdkBase;

/**
 * This logging library is a thin wrapper around the native C implementation. It can be used the same way as
 * LogCat; the static <code>isEnabled()</code> can be used to avoid unnecessary calls to the underlying C code.
 *
 * <p>Before the SDK is initialized, messages are written to LogCat only. Routing of the native logs to LogCat can
 * be controlled by a call to <code>setLogToLogCat()</code> (see below).
 */
public class AndroidLogger {

    /** Tag used for the messages this class writes to LogCat itself. */
    public static final String DEFAULT_TAG = "3MCogent";

    /**
     * Enumeration of the available log output levels. It closely follows the LogCat and SLF4J formats for simplicity.
     */
    public enum Level {

        /** Verbose information */
        DEBUG('D'),

        /** Informational messages */
        INFO('I'),

        /** Warnings */
        WARN('W'),

        /** Errors */
        ERROR('E');


        private final byte code;

        private Level(char value) {
            code = (byte) value;
        }

        /**
         * Parses an arbitrary character to find the corresponding log level.
         *
         * @param code the character to parse (case insensitive)
         * @return the corresponding item level, <b>INFO</b> if the value is not recognized
         */
        public static Level fromChar(char code) {
            Level level;

            switch (code) {
                case 'D':
                case 'd':
                    level = DEBUG;
                    break;
                case 'I':
                case 'i':
                    level = INFO;
                    break;
                case 'W':
                case 'w':
                    level = WARN;
                    break;
                case 'E':
                case 'e':
                    level = ERROR;
                    break;
                default:

                    /** This is used as the default value, but a warning is printed out too. */
                    Log.w(DEFAULT_TAG, String.format("Unknown log level '%c'. Using INFO instead", code));
                    level = INFO;
                    break;
            }

            return level;
        }

        /** Returns the string representation of the log code, used when writing messages. */
        public final String getCharValueString() {
            return String.format("%c", (char) this.code);
        }
        
        /** Returns the char representation of the log level */
        public final char getCharValue() {
            return (char) this.code;
        }
    }


    /**
     * Initializes the logging facility. The SDK must be initialized first.
     *
     * @param level the initial log level
     * @param dumpsPath path to where the dump files are to be written
     * @param maxDumpSize controls the size of dump file information
     */
    public static void init(final Level level, final String dumpsPath, final int maxDumpSize) throws Exception {
        if (NativeSdkBase.isInitialized()) {
            synchronized (AndroidLogger.class) {
                init(level.code, dumpsPath, maxDumpSize);
            }
        } else {
            Log.w(DEFAULT_TAG, "Unable to initialize logging! Initialize SDK first.");
        }
    }

    /** Shuts down the native logging facility. */
    public static void deInit() {
        if (NativeSdkBase.isInitialized()) {
            synchronized (AndroidLogger.class) {
                deInitInt();
            }
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Ignoring request.");
        }
    }

    /** Disables or enables the native logging. */
    public static void disable(final boolean disable) {
        if (NativeSdkBase.isInitialized()) {
            disableInt(disable);
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Ignoring request.");
        }
    }

    /** Disables or enables the location logging. */
    public static void disableLocationLog(final boolean disable) {
        if (NativeSdkBase.isInitialized()) {
            disableLocationLogInt(disable);
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Ignoring request.");
        }
    }


    /** Returns the currently configured output level. */
    public static Level getLevel() {
        Level level;

        if (NativeSdkBase.isInitialized()) {
            final byte code = getLevelInt();

            if (code == Level.DEBUG.code) {
                level = Level.DEBUG;
            } else if (code == Level.INFO.code) {
                level = Level.INFO;
            } else if (code == Level.WARN.code) {
                level = Level.WARN;
            } else if (code == Level.ERROR.code) {
                level = Level.ERROR;
            } else {
                Log.e(DEFAULT_TAG, String.format("Unknown log level %d. Using ERROR instead.", code));
                level = Level.ERROR;
            }
        } else {
            Log.e(DEFAULT_TAG, "SDK has not been initialized. Using ERROR by default.");
            level = Level.ERROR;
        }

        return level;
    }

    /** Returns <b>true</b> if logging is enabled and the maximum level is set to DEBUG. */
    public static boolean isDebugEnabled() {
        return isEnabled() && getLevel() == Level.DEBUG;
    }

    /** Returns <b>true</b> if the native logging is enabled. */
    public static boolean isEnabled() {
        if (NativeSdkBase.isInitialized()) {
            return isEnabledInt();
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Assuming logging is disabled.");

            return false;
        }
    }

    /** Returns <b>true</b> if logging is enabled and the maximum level is at least INFO. */
    public static boolean isInfoEnabled() {
        if (isEnabled()) {
            final Level level = getLevel();

            return level == Level.INFO || level == Level.DEBUG;
        } else {
            return false;
        }
    }

    /** Sanity check routine. */
    public static boolean isInitialized() {
        if (NativeSdkBase.isInitialized()) {
            return isInitializedInt();
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Assuming logging is not initialized.");

            return false;
        }
    }

    /** Returns <b>true</b> if logging is enabled and the maximum level is at least WARN. */
    public static boolean isWarnEnabled() {
        if (isEnabled()) {
            final Level level = getLevel();

            return level != Level.ERROR;
        } else {
            return false;
        }
    }

    /**
     * Logs a message with the given level and tag. Before the SDK is initialized the message goes to LogCat only.
     */
    public static void log(final Level level, final String tag, final String text) {
        if (NativeSdkBase.isInitialized()) {
            log(level.code, tag, false, text);
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Logging to LogCat only!");
            logToLogCat(level, tag, text);
        }
    }

    /** Logs an object dump with the provided header. */
    public static void logDump(final Level level, final String header, final String dump) {
        if (NativeSdkBase.isInitialized()) {
            log(level.code, header, true, dump);
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Logging to LogCat only!");
            logToLogCat(level, header, dump);
        }
    }

    /** Helper method. */
    private static void logToLogCat(final Level level, final String tag, final String text) {
        if (level == Level.DEBUG) {
            Log.d(tag, text);
        } else if (level == Level.INFO) {
            Log.i(tag, text);
        } else if (level == Level.WARN) {
            Log.w(tag, text);
        } else {
            Log.e(tag, text);
        }
    }

    /** Sets the output level of the native logging. */
    public static void setLevel(final Level level) {
        if (NativeSdkBase.isInitialized()) {
            setLevel(level.code);
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Ignoring request.");
        }
    }

    /** Enables or disables routing the native logs to LogCat. */
    public static void setLogToLogCat(final boolean logToLogCat) {
        if (NativeSdkBase.isInitialized()) {
            setLogToLogCatInt(logToLogCat);
        } else {
            Log.w(DEFAULT_TAG, "SDK has not been initialized. Ignoring request.");
        }
    }


    /** @see #init(Level, String, int) */
    private static native void init(byte level, String dumpsPath, int maxDumpSize) throws Exception;

    /** @see #isInitialized() */
    private static native boolean isInitializedInt();

    /** @see #disable(boolean) */
    private static native void disableInt(boolean disable);

    /** @see #disableLocationLog(boolean) */
    private static native void disableLocationLogInt(boolean disable);

    /** @see #getLevel() */
    private static native byte getLevelInt();

    /** @see #isEnabled() */
    private static native boolean isEnabledInt();

    /** @see #log(Level, String, String) */
    private static native void log(byte level, String header, boolean dump, String message);

    /** @see #deInit() */
    private static native void deInitInt();

    /** @see #setLevel(com.quaranix.cogent.androidsdk.util.AndroidLogger.Level) */
    private static native void setLevel(byte level);

    /** @see #setLogToLogCat(boolean) */
    private static native void setLogToLogCatInt(boolean enable);
}
