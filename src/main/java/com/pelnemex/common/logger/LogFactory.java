package com.pelnemex.common.logger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Opens the log file writer and builds the text of each log line.
 */
public class LogFactory {

    /**
     * SimpleDateFormat is not thread-safe, and Logger calls formatLine only inside its
     * synchronized write. Locale.US keeps the digits ASCII whatever the system locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Opens the file in append mode, so lines written by an earlier run or another process stay.
     */
    Writer openWriter(String path) throws IOException {
        return new FileWriter(path, true);
    }

    /**
     * 例如 "2017-07-24 10:20:30.123 D/SR: message"。
     */
    String formatLine(char level, String tag, String msg) {
        return timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
    }
}
