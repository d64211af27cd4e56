/*
 * Mirrors every log call to Logcat and, once initLogFile has opened a writer, also appends a
 * formatted line to a file in the given directory. Each level method writes to the file first and
 * then returns the Log result. While writer is null, file output is skipped silently. initLogFile
 * truncates the file, calls a native method to switch native logging to append mode, then reopens
 * the file for appending. All file state is static and guarded by the class lock through the
 * synchronized static methods.
 */
package com.example.flutter_gphoto;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    public static final String TAG = "FileLogger";
    public static final String LOG_FILE_NAME = "libgphoto2_log_all.log"; // 指定日志文件名
    public static File logFile;
    public static FileWriter writer;
    /**
     * These carry the same numbers as the android.util.Log priorities.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    // SimpleDateFormat 并不是线程安全类
    // Only writeLog uses it, and writeLog is synchronized.
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    public native static int changeLogMessageFileOpenModeToAppend();

    //Log 类提供了 Log.v、Log.d、Log.i、Log.w 和 Log.e 方法来记录不同级别的日志
    public static int verbose(String tag, String msg) {
        // Returns Log.v's result, the number of bytes written to Logcat.
        writeLog(Log.VERBOSE, tag, msg, null);
        return Log.v(tag, msg);
    }
    public static int verbose(String tag, String msg, Throwable tr) {
        writeLog(Log.VERBOSE, tag, msg, tr);
        return  Log.v(tag, msg, tr);
    }
    public static int debug(String tag, String msg) {
        writeLog(Log.DEBUG, tag, msg, null);
        return Log.d(tag, msg);
    }
    public static int debug(String tag, String msg, Throwable tr) {
        writeLog(Log.DEBUG, tag, msg, tr);
        return Log.d(tag, msg, tr);
    }
    public static int info(String tag, String msg) {
        writeLog(Log.INFO, tag, msg, null);
        return Log.i(tag, msg);
    }
    public static int info(String tag, String msg, Throwable tr) {
        writeLog(Log.INFO, tag, msg, tr);
        return Log.i(tag, msg, tr);
    }
    public static int warn(String tag, String msg) {
        writeLog(Log.WARN, tag, msg, null);
        return Log.w(tag, msg);
    }
    public static int warn(String tag, String msg, Throwable tr) {
        writeLog(Log.WARN, tag, msg, tr);
        return Log.w(tag, msg, tr);
    }
    public static int error(String tag, String msg) {
        writeLog(Log.ERROR, tag, msg, null);
        return Log.e(tag, msg);
    }
    public static int error(String tag, String msg, Throwable tr) {
        writeLog(Log.ERROR, tag, msg, tr);
        return Log.e(tag, msg, tr);
    }

    // 初始化日志文件
    public static synchronized boolean initLogFile(String logDir) {
        try {
            if (logDir == null || logDir.isEmpty()) {
                Log.e(TAG, "日志目录不能为空");
                return false;
            }
            File dir = new File(logDir);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "无法创建日志目录: " + logDir);
                return false;
            }

            // 创建日志文件：日志目录/libgphoto2_log_all.log
            logFile = new File(dir, LOG_FILE_NAME);

            // A file opened by an earlier call is closed before the new one replaces it.
            closeLogFile();
            // 先创建文件并关闭（确保文件存在，再进行后续操作）
            writer = new FileWriter(logFile, false); // 先以覆盖模式创建文件
            writer.close();
            // 调用本地方法将文件模式改为追加
            changeLogMessageFileOpenModeToAppend();
            // 重新以追加模式打开文件
            writer = new FileWriter(logFile, true);
        } catch (IOException e) {
            Log.e(TAG, "初始化日志文件失败", e);
            return false;
        }
        return true;
    }

    // 关闭日志文件
    public static synchronized void closeLogFile() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "关闭日志文件失败", e);
        }
    }

    // 转换日志级别字符串
    public static String getLevelString(int priority) {
        // DEBUG and any unknown priority both map to "D".
        return switch (priority) {
            case Log.VERBOSE -> "V";
            case Log.INFO -> "I";
            case Log.WARN -> "W";
            case Log.ERROR -> "E";
            default -> "D";
        };
    }

    // 写入日志到文件
    public static synchronized void writeLog(int priority, String tag, String msg, Throwable tr) {
        if (writer == null) return;

        try {
            String levelStr = getLevelString(priority);

            String timestamp = DATE_FORMAT.format(new Date());

            // 获取当前线程名称
            String threadName = Thread.currentThread().getName();

            // 构建日志内容
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(timestamp).append(" ")
                    .append(threadName).append(" ")
                    .append(levelStr).append("/")
                    .append(tag).append(": ")
                    .append(msg);

            // 添加异常信息
            if (tr != null) {
                logBuilder.append("\n").append(Log.getStackTraceString(tr));
            }
            logBuilder.append("\n");

            // 写入文件
            writer.write(logBuilder.toString());
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "写入日志文件失败", e);
        }
    }
}
