package com.quaranix.cogent.androidsdk;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class facilitates the retrieval of localized strings, typically used for incorporating
 * error messages or similar textual information into program output.
 */
public final class Strings
{
    private Strings() { }

    /**
     * Gets a string having the specified Id from the package's string bundle.
     * @param id The identifier of the string definition.
     * @return The string having the specified Id, or "", if no such string exists.
     */
    public static String get(final String id)
    {
        String s = "";

        // A null or empty id yields a fixed English message instead of "", so the mistake shows up
        // in output.
        if (null != id && 0 != id.length())
        {
            try {
                final ResourceBundle bundle =
                        ResourceBundle.getBundle("com/quaranix/cogent/androidsdk/strings");
                // A missing key makes getBundle or getString throw. The exception is logged and ""
                // is returned.
                s = bundle.getString(id);
                if (null == s) s = "";
            }
            catch (final Exception e) {
                Logger logger = LoggerFactory.getLogger(Strings.class);
                logger.error(String.format("Error loading string '%s'", id), e);
                s = "";
            }
        }
        else {
            s = "NULL or empty string Id specified.";
        }

        return s;
    }

    /**
     * Gets a string having the specified Id from the package's string bundle, and replaces
     * its format tokens with the values specified by {@code args}.
     *
     * @param id The message Id associated with the desired string within the resource bundle.
     * @param args Object(s) to be used in place of any tokens specified in the retrieved string.
     * @return The desired string.
     */
    public static String get(final String id, final Object... args)
    {
        final String s = get(id);
        // The string is formatted only if it was found. A mismatch between tokens and args throws
        // from String.format, uncaught.
        return 0 != s.length() ? String.format(s, args) : s;
    }
}
