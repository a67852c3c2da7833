/*
 * Sets the level of one shared SLF4J logger backed by Logback, and builds tagged or boxed message
 * text. The formatting methods only return strings and log nothing themselves.
 */
package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    /**
     * A plus sign followed by 59 dashes, 60 characters in all, drawn above and below each header.
     */
    private static final String BOX_LINE = "+" + "-".repeat(59);

    public static Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static int maxHistory;

    // 0: off, 1: error, 2: warn, 3: info, 4: debug, 5: verbose
    public static void setLogLevel(int level) {
        // The level is clamped to 0..5 before indexing, so 9 selects TRACE and -2 selects OFF
        // rather than throwing. The cast needs Logback as the SLF4J binding; with another binding
        // it throws ClassCastException.
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        ((ch.qos.logback.classic.Logger) logger).setLevel(levels[Math.max(0, Math.min(level, 5))]);
    }

    public static void setMaxHistory(int max) {
        maxHistory = max;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String ok(String message) {
        return "[OK] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String info(String message) {
        return "[INFO] " + message;
    }

    /**
     * header("Sync") gives a newline, the box line, "| Sync", the box line, and a final newline.
     */
    public static String header(String title) {
        return "\n" + BOX_LINE + "\n| " + title + "\n" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }
}
