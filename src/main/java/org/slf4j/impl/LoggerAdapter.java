/*
 * Forwards SLF4J logging calls for one named logger to AndroidLogger. Each level first checks the
 * matching AndroidLogger switch, and only then formats the message. Messages with arguments are
 * filled in by SLF4J's MessageFormatter. Variants that take a Throwable go through logThrowable,
 * which writes a summary, the message and then the stack trace. Trace output is switched off:
 * isTraceEnabled returns false and each trace method does nothing. Markers are ignored through
 * MarkerIgnoringBase.
 */
package org.slf4j.impl;

import com.quaranix.cogent.androidsdk.util.AndroidLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Implements the Simple Logging Facade for Java.
 */

public class LoggerAdapter extends MarkerIgnoringBase
{
    /**
     * Stores loggerName in the inherited name field, which is passed as the tag on every
     * AndroidLogger call this logger makes.
     */
    public LoggerAdapter(String loggerName)
    {
        name = loggerName;
    }

    @Override
    public void debug(String msg)
    {
        // The check comes before any formatting, so a disabled level costs no MessageFormatter
        // work.
        if (AndroidLogger.isDebugEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.DEBUG, name, msg);
        }
    }

    @Override
    public void debug(String msg, Object arg1)
    {
        if (AndroidLogger.isDebugEnabled())
        {
            // msg is an SLF4J pattern: arguments fill the "{}" anchors, and any other text, a %
            // included, stays as it is. A null msg is logged as null.
            AndroidLogger.log(AndroidLogger.Level.DEBUG, name, MessageFormatter.format(msg, arg1).getMessage());
        }
    }

    @Override
    public void debug(String msg, Object[] argArray)
    {
        if (AndroidLogger.isDebugEnabled())
        {
            // Each element of argArray fills the next "{}" anchor.
            AndroidLogger.log(AndroidLogger.Level.DEBUG, name, MessageFormatter.arrayFormat(msg, argArray).getMessage());
        }
    }

    @Override
    public void debug(String msg, Throwable throwable)
    {
        if (AndroidLogger.isDebugEnabled())
        {
            logThrowable(AndroidLogger.Level.DEBUG, msg, throwable);
        }
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2)
    {
        if (AndroidLogger.isDebugEnabled())
        {
            // The first "{}" takes arg1 and the second takes arg2, so format("a={} b={}", 1, 2)
            // yields "a=1 b=2".
            AndroidLogger.log(AndroidLogger.Level.DEBUG, name, MessageFormatter.format(msg, arg1, arg2).getMessage());
        }

    }

    @Override
    public void error(String msg)
    {
        // The error level is gated by AndroidLogger.isEnabled, not by a level-specific method, and
        // isErrorEnabled below uses the same check.
        if (AndroidLogger.isEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.ERROR, name, msg);
        }
    }

    @Override
    public void error(String msg, Object arg1)
    {
        if (AndroidLogger.isEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.ERROR, name, MessageFormatter.format(msg, arg1).getMessage());
        }
    }

    @Override
    public void error(String msg, Object[] argArray)
    {
        if (AndroidLogger.isEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.ERROR, name, MessageFormatter.arrayFormat(msg, argArray).getMessage());
        }
    }

    @Override
    public void error(String msg, Throwable throwable)
    {
        if (AndroidLogger.isEnabled())
        {
            logThrowable(AndroidLogger.Level.ERROR, msg, throwable);
        }
    }

    @Override
    public void error(String msg, Object arg1, Object arg2)
    {
        if (AndroidLogger.isEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.ERROR, name, MessageFormatter.format(msg, arg1, arg2).getMessage());
        }

    }

    @Override
    public void info(String msg)
    {
        if (AndroidLogger.isInfoEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.INFO, name, msg);
        }
    }

    @Override
    public void info(String msg, Object arg1)
    {
        if (AndroidLogger.isInfoEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.INFO, name, MessageFormatter.format(msg, arg1).getMessage());
        }
    }

    @Override
    public void info(String msg, Object[] argArray)
    {
        if (AndroidLogger.isInfoEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.INFO, name, MessageFormatter.arrayFormat(msg, argArray).getMessage());
        }
    }

    @Override
    public void info(String msg, Throwable throwable)
    {
        if (AndroidLogger.isInfoEnabled())
        {
            logThrowable(AndroidLogger.Level.INFO, msg, throwable);
        }
    }

    @Override
    public void info(String msg, Object arg1, Object arg2)
    {
        if (AndroidLogger.isInfoEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.INFO, name, MessageFormatter.format(msg, arg1, arg2).getMessage());
        }

    }

    @Override
    public boolean isDebugEnabled()
    {
        return AndroidLogger.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled()
    {
        // This matches the gate in the error methods, so a caller that tests isErrorEnabled first
        // gets the same answer those methods act on.
        return AndroidLogger.isEnabled();
    }

    @Override
    public boolean isInfoEnabled()
    {
        return AndroidLogger.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled()
    {
        // This is always false, in line with the trace methods, which discard their input.
        return false;
    }

    @Override
    public boolean isWarnEnabled()
    {
        return AndroidLogger.isWarnEnabled();
    }

    /**
     * Writes up to four entries at logLevel, in this order: a summary line, the raw msg, a "Stack
     * trace" header and the trace dump. Callers have already checked that the level is enabled.
     */
    private void logThrowable(AndroidLogger.Level logLevel, String msg, Throwable throwable)
    {

        String errorMsg;

        // With a null throwable only "Error NULL" and msg are logged, and the stack trace block
        // below is skipped.
        if (throwable == null)
        {
            errorMsg = "Error NULL";
        }
        else
        {
            String message = throwable.getMessage();
            if (message == null)
            {
                message = "NULL";
            }

            // For example, new IllegalStateException("bad") gives "Error
            // java.lang.IllegalStateException : bad", and the same exception with a null message
            // gives "... : NULL".
            errorMsg = String.format("Error %s : %s", throwable.getClass().getName(), message);
        }

        AndroidLogger.log(logLevel, name, errorMsg );

        // msg is not passed through MessageFormatter, so any "{}" in it appears literally.
        AndroidLogger.log(logLevel, name, msg );

        if (throwable != null)
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            // Closing the PrintWriter flushes it, so stringWriter holds the full trace before
            // toString is called.
            printWriter.close();

            AndroidLogger.log(logLevel, name, "Stack trace");
            // The trace spans many lines, so it goes through logDump instead of log.
            AndroidLogger.logDump(logLevel, name, stringWriter.toString() );
        }
    }


    /**
     * Trace calls are dropped whatever AndroidLogger's state.
     */
    @Override
    public void trace(String msg)
    {
        // NOP
    }

    @Override
    public void trace(String msg, Object arg1)
    {
        // NOP
    }

    @Override
    public void trace(String msg, Object[] argArray)
    {
        // NOP
    }

    @Override
    public void trace(String msg, Throwable throwable)
    {
        // NOP
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2)
    {
        // NOP
    }

    @Override
    public void warn(String msg)
    {
        // The warn methods are gated by AndroidLogger.isWarnEnabled, the same check isWarnEnabled
        // returns.
        if (AndroidLogger.isWarnEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.WARN, name, msg);
        }
    }

    @Override
    public void warn(String msg, Object arg1)
    {
        if (AndroidLogger.isWarnEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.WARN, name, MessageFormatter.format(msg, arg1).getMessage());
        }
    }

    @Override
    public void warn(String msg, Object[] argArray)
    {
        if (AndroidLogger.isWarnEnabled())
        {
            // As in debug, each array element fills the next "{}" anchor in turn.
            AndroidLogger.log(AndroidLogger.Level.WARN, name, MessageFormatter.arrayFormat(msg, argArray).getMessage());
        }
    }

    @Override
    public void warn(String msg, Throwable throwable)
    {
        if (AndroidLogger.isWarnEnabled())
        {
            logThrowable(AndroidLogger.Level.WARN, msg, throwable);
        }
    }

    @Override
    public void warn(String msg, Object arg1, Object arg2)
    {
        if (AndroidLogger.isWarnEnabled())
        {
            AndroidLogger.log(AndroidLogger.Level.WARN, name, MessageFormatter.format(msg, arg1, arg2).getMessage());
        }
    }
}
