/*
 * Sends library messages to the java.util.logging logger named "org.jpedal": plain strings at
 * INFO, exceptions at WARNING with their message and stack trace.
 */
package org.jpedal.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the library's log messages through java.util.logging.
 */
public class LogWriter {

    private static final Logger LOGGER = Logger.getLogger("org.jpedal");

    public static void writeLog(final String message) {
        LOGGER.info(message);
    }

    public static void writeLog(final Exception e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
    }
}
