/*
 * Holds the settings Logger reads on each write: the file path, and whether lines go to the file
 * and to logcat; none can change after construction.
 */
package com.pelnemex.common.logger;

/**
 * 日志配置：日志文件路径，是否写入文件，是否输出到 logcat。
 */
public class LogConfig {

    public final String logPath;
    public final boolean writeToFile;
    public final boolean printToLogcat;

    public LogConfig(String logPath, boolean writeToFile, boolean printToLogcat) {
        this.logPath = logPath;
        this.writeToFile = writeToFile;
        this.printToLogcat = printToLogcat;
    }
}
