/*
 * A thin static logging layer over android.util.Log with several aliases per level. The verbose
 * names go to Log.v, the debug names to Log.d, the info names (including notice, log and print) to
 * Log.i, warn to Log.w, and the error names to Log.e. Most messages pass through one of two
 * private helpers: format, which calls String.format only when arguments were given, and join,
 * which concatenates parts with no separator. Overloads that take a message and a Throwable give
 * the Throwable to Log so its stack trace follows the message.
 */
package com.seltatra.gaia.helper.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Static logging over android.util.Log, tag first. Messages are formatted with String.format only
 * when format arguments are given; the Object[] forms join their parts.
 */
public final class Logger {

    private Logger() {
    }

    // verbose

    public static void verbose(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void verbosef(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void trace(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    // debug

    public static void debug(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    /**
     * Two arguments can only bind here, because the other debug overload needs a String message
     * before its varargs.
     */
    public static void debug(String tag, Object[] parts) {
        Log.d(tag, join(parts));
    }

    public static void debugf(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    // info

    public static void info(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    /**
     * When the third argument is a single Throwable, Java picks this overload over the varargs
     * one. The exception then goes to Log with its stack trace instead of being treated as a
     * format argument.
     */
    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void infof(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void notice(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    /**
     * Parts are joined rather than formatted, so any '%' in them is printed as is.
     */
    public static void log(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void logArgs(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void logJoined(String tag, Object[] parts) {
        Log.i(tag, join(parts));
    }

    public static void logFormat(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void logFormatted(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    /**
     * Callers pass either a format with its arguments or a label followed by values (a String[]
     * spreads into args), so the message is formatted only when it holds a '%'.
     */
    public static void print(String tag, String msg, Object... args) {
        // For example, print(tag, "size", 3) has no '%', so the parts become ["size", 3] and the
        // log reads "size3". In contrast, print(tag, "n=%d", 3) logs "n=3".
        if (msg.indexOf('%') >= 0) {
            Log.i(tag, format(msg, args));
        } else {
            Object[] parts = new Object[args.length + 1];
            parts[0] = msg;
            System.arraycopy(args, 0, parts, 1, args.length);
            Log.i(tag, join(parts));
        }
    }

    public static void printAll(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    // warn

    public static void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    /**
     * Java chooses this overload over the varargs warn whenever the third argument is a single
     * Throwable, as in the runHere failure log, so Log.w receives the stack trace.
     */
    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    // error

    public static void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void error(String tag, Throwable tr) {
        // Only the stack trace text is logged, with no separate message.
        Log.e(tag, Log.getStackTraceString(tr));
    }

    public static void error(String tag, Object[] parts) {
        Log.e(tag, join(parts));
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, Log.getStackTraceString(tr));
    }

    public static void errorTrace(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logThrowable(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void printStack(String tag, Throwable tr) {
        Log.e(tag, Log.getStackTraceString(tr));
    }

    private static String format(String fmt, Object[] args) {
        // With no arguments, the text is used as is, so a lone '%' in a plain message does not
        // reach String.format. With arguments, a '%' that matches none of them makes String.format
        // throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    private static String join(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // A nested Object[] is shown with Arrays.toString: "ids" followed by {1, 2} gives
            // "ids[1, 2]". Every other part goes through String.valueOf, so null prints as "null".
            sb.append(part instanceof Object[] ? Arrays.toString((Object[]) part) : String.valueOf(part));
        }
        return sb.toString();
    }
}
