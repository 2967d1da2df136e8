/*
 * Sends every log call, whatever its name, to one synchronized write that prints to logcat and
 * appends a formatted line to the log file. init sets the line formatter and the default tag, and
 * configure then opens the file writer. Until a config is set, lines go to logcat only. All state
 * is static and shared by the whole process; the one instance carries no state, and init returns
 * it so configure can be chained.
 */
package com.pelnemex.common.logger;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;

/**
 * 全局日志：每条日志输出到 logcat，并追加一行（时间、级别、标签、内容）到配置的日志文件。
 * Calls with one argument use the tag given to init().
 */
public class Logger {

    /**
     * Returned by init and configure for chaining; it holds no fields of its own.
     */
    private static final Logger instance = new Logger();

    /**
     * Used until init replaces it, so formatting and file opening work even if init is never
     * called.
     */
    private static LogFactory factory = new LogFactory();
    private static String defaultTag = "Logger";
    /**
     * Null until configure runs; while it is null, write still prints every line to logcat.
     */
    private static LogConfig config;
    /**
     * Stays null when writing to a file is off or opening the file failed, and lines then skip the
     * file.
     */
    private static Writer writer;

    private Logger() {
    }

    public static Logger init(LogFactory logFactory, String tag) {
        factory = logFactory;
        defaultTag = tag;
        return instance;
    }

    /**
     * Opens the log file of the config; lines logged before this only reach logcat.
     */
    public Logger configure(LogConfig logConfig) {
        // Locks the class, which is the same monitor the static synchronized write holds, so a
        // line is never written while the config or writer is being swapped.
        synchronized (Logger.class) {
            config = logConfig;
            if (config.writeToFile) {
                try {
                    writer = factory.openWriter(config.logPath);
                } catch (IOException e) {
                    // A failed open is only reported to logcat, and logging carries on without a
                    // file.
                    Log.e(defaultTag, "open log file fail: " + config.logPath, e);
                }
            }
        }
        return this;
    }

    public static void debug(String msg) {
        write(Log.DEBUG, defaultTag, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logWithTag(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logMessage(String msg) {
        write(Log.DEBUG, defaultTag, msg, null);
    }

    public static void info(String msg) {
        write(Log.INFO, defaultTag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void i(String msg) {
        write(Log.INFO, defaultTag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void logInfo(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void infoWithTag(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void warn(String msg) {
        write(Log.WARN, defaultTag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void error(String msg) {
        write(Log.ERROR, defaultTag, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(Throwable tr, String msg) {
        write(Log.ERROR, defaultTag, msg, tr);
    }

    public static void e(String msg) {
        write(Log.ERROR, defaultTag, msg, null);
    }

    public static void e(Throwable tr, String msg) {
        write(Log.ERROR, defaultTag, msg, tr);
    }

    public static void logError(String msg) {
        write(Log.ERROR, defaultTag, msg, null);
    }

    public static void exception(Throwable tr, String msg) {
        write(Log.ERROR, defaultTag, msg, tr);
    }

    public static void logException(Throwable tr, String msg) {
        write(Log.ERROR, defaultTag, msg, tr);
    }

    /**
     * The stack trace, if any, follows the message on the next lines. Each line is flushed at once
     * so it is kept when the process dies right after.
     */
    private static synchronized void write(int priority, String tag, String msg, Throwable tr) {
        // The trace joins the message text, so logcat and the file both receive it.
        String text = tr == null ? msg : msg + "\n" + Log.getStackTraceString(tr);
        // With no config yet, logcat is the only output, so lines print there by default.
        if (config == null || config.printToLogcat) {
            Log.println(priority, tag, text);
        }
        if (writer != null) {
            // A write or flush error is printed and dropped, so a logging call never throws to its
            // caller.
            try {
                writer.write(factory.formatLine(levelChar(priority), tag, text));
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the level letter for the file line; any priority other than DEBUG, INFO or WARN, ERROR
     * included, becomes 'E'.
     */
    private static char levelChar(int priority) {
        switch (priority) {
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            default:
                return 'E';
        }
    }
}
