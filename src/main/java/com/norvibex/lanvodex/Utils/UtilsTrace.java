package com.norvibex.lanvodex.Utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns stack traces into strings for the log files. toStackTrace only builds the text;
 * printStackTrace also writes it to the platform log.
 */
public final class UtilsTrace {

    private static final String TAG = "Lanvodex";

    private UtilsTrace() {
    }

    /**
     * The full trace of t, causes included. A null throwable gives "null".
     */
    public static String toStackTrace(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter stringWriter = new StringWriter(512);
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * Writes the trace of t to the platform log and returns the same text.
     */
    public static String printStackTrace(Throwable t) {
        String trace = toStackTrace(t);
        Log.e(TAG, trace);
        return trace;
    }

    /**
     * Trace of the calling thread at this point, for logging where a call came from.
     */
    public static String printStackTrace() {
        return printStackTrace(new Throwable("Stack trace of thread " + Thread.currentThread().getName()));
    }

    /**
     * The given stack frames, one per line, also written to the platform log.
     */
    public static String printStackTrace(StackTraceElement[] frames) {
        StringBuilder trace = new StringBuilder();
        if (frames != null) {
            for (StackTraceElement frame : frames) {
                trace.append("\tat ").append(frame).append('\n');
            }
        }
        Log.e(TAG, trace.toString());
        return trace.toString();
    }
}
