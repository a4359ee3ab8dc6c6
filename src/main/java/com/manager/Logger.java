/*
 * Wraps android.util.Log with a global level filter and a prefix naming the calling class, method
 * and line, found by reading fixed frames of the current stack. Every d/e/i/v/w method first asks
 * isLoggable, which compares only the level. It then builds the prefix with
 * getMethodNameAndLineNumber and logs under the caller's tag, because privateTag returns true.
 * recordOperation instead appends timestamped lines to log.txt in the app's external storage.
 */
package com.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志输出管理器
 */
@SuppressWarnings("unused")
public class Logger {
    /**
     * This is the lowest level that is written; with the default DEBUG, v calls produce nothing.
     */
    private static int CURRENT_LEVEL = Log.DEBUG;
    public final static String TAG = "TestLocker-Logger";
    private static final boolean GLOBAL_TAG = true;
    public static final boolean DEBUGABLE = true;

    /**
     * Returns the existing file, a newly created one, or the file object even when creation threw;
     * it returns null only when createNewFile reports false.
     */
    private static File createFile(String dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            try {
                if (file.createNewFile())
                    return file;
            } catch (IOException e) {
                e.printStackTrace();
                return file;
            }
            return null;
        }
        return file;
    }

    /**
     * Each log method builds its prefix here, so the stack depth between the caller and
     * getMethodNameAndLineNumber stays the same for all of them.
     */
    public static void d(String tag, String msg) {
        if (isLoggable(tag, Log.DEBUG)) {
            String temp = getMethodNameAndLineNumber();
            Log.d((!privateTag()) ? getTag() : tag, temp + msg, null);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.DEBUG)) {
            String temp = getMethodNameAndLineNumber();
            Log.d((!privateTag()) ? getTag() : tag, temp + msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(tag, Log.ERROR)) {
            String temp = getMethodNameAndLineNumber();
            Log.e((!privateTag()) ? getTag() : tag, temp + msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.ERROR)) {
            String temp = getMethodNameAndLineNumber();
            Log.e((!privateTag()) ? getTag() : tag, temp + msg, tr);
        }
    }

    /**
     * Index 5 is one frame deeper than in getMethodNameAndLineNumber, because this is called from
     * there, so both read the same external caller frame.
     */
    private static String getClassName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // 获取调用者类名信息
        if ((stackTraceElements != null) && (stackTraceElements.length > 5)) {
            String className = stackTraceElements[5].getClassName();
            if (className == null) {
                return null;
            }
            // Strips the package and inner-class suffix. For example, "com.drasator.LottieManip$1"
            // becomes "LottieManip".
            int lastIndex = className.lastIndexOf(".");
            if (lastIndex != -1) {
                className = className.substring(lastIndex + 1);
            }
            int nestIndex = className.indexOf('$');
            if (nestIndex != -1) {
                className = className.substring(0, nestIndex);
            }

            // 返回
            return className;
        }
        return null;
    }

    public static File getExternalStorageDir(Context context, String fileName) {
        String rootPath;
        // The folder is a "log" subdirectory of the app's external cache directory.
        File dir = new File(context.getExternalCacheDir(), "log");
        boolean result = dir.exists();
        if (!result) {
            result = dir.mkdir();
        }
        // The app's external Documents directory is used only when the log folder can't be made.
        if (result) {
            rootPath = dir.getAbsolutePath();
        } else {
            rootPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        }
        // Used by recordOperation with "log.txt", so a null return there skips writing.
        return createFile(rootPath, fileName);
    }

    @SuppressLint("DefaultLocale")
    private static String getMethodNameAndLineNumber() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Index 4 is meant to be the code that called a Logger method, past the stack-trace,
        // helper and Logger frames.
        if ((stackTraceElements != null) && (stackTraceElements.length > 4)) {
            String methodName = stackTraceElements[4].getMethodName();
            int lineNumber = stackTraceElements[4].getLineNumber();
            // This produces a prefix such as "LottieManip.run : 57 ---> ".
            return String.format(Locale.US, "%s.%s : %d ---> ", getClassName(), methodName, lineNumber, Locale.CHINESE);
        }

        return null;
    }

    /**
     * This is used as the log tag only when privateTag returns false.
     */
    private static String getTag() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // 获取调用者类名信息
        if ((stackTraceElements != null) && (stackTraceElements.length > 4)) {
            String className = stackTraceElements[4].getClassName();
            if (className == null) {
                return null;
            }
            int lastIndex = className.lastIndexOf(".");
            if (lastIndex != -1) {
                className = className.substring(lastIndex + 1);
            }
            int nestIndex = className.indexOf('$');
            if (nestIndex != -1) {
                className = className.substring(0, nestIndex);
            }

            return className;
        }
        return null;
    }

    public static void i(String tag, String msg) {
        if (isLoggable(tag, Log.INFO)) {
            String temp = getMethodNameAndLineNumber();
            Log.i((!privateTag()) ? getTag() : tag, temp + msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.INFO)) {
            String temp = getMethodNameAndLineNumber();
            Log.i((!privateTag()) ? getTag() : tag, temp + msg, tr);
        }
    }

    /**
     * The tag argument is ignored; for example, after setLogLevel(Log.WARN), i and d calls are
     * dropped while w and e are written.
     */
    private static boolean isLoggable(String tag, int level) {
        return (CURRENT_LEVEL <= level);
    }

    @SuppressLint("SimpleDateFormat")
    public static void recordOperation(String msg, Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate) + " : ";
        try {
            File saveFile = getExternalStorageDir(context, "log.txt");
            if (saveFile != null) {
                try (Writer writer = new FileWriter(saveFile.getAbsoluteFile(), true)) {
                    writer.write(str + msg + "\n");
                }
            }
        } catch (Exception e) {
            // Write failures are only reported at debug level, so a level above DEBUG hides them.
            d(TAG, "error : " + e);
        }

    }

    /**
     * Changes the threshold for every caller at once, because CURRENT_LEVEL is static.
     */
    public static void setLogLevel(int logLevel) {
        CURRENT_LEVEL = logLevel;
    }

    public static void v(String tag, String msg) {
        if (isLoggable(tag, Log.VERBOSE)) {
            String temp = getMethodNameAndLineNumber();
            Log.v((!privateTag()) ? getTag() : tag, temp + msg, null);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.VERBOSE)) {
            String temp = getMethodNameAndLineNumber();
            Log.v((!privateTag()) ? getTag() : tag, temp + msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(tag, Log.WARN)) {
            String temp = getMethodNameAndLineNumber();
            Log.w((!privateTag()) ? getTag() : tag, temp + msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.WARN)) {
            String temp = getMethodNameAndLineNumber();
            Log.w((!privateTag()) ? getTag() : tag, temp + msg, tr);
        }
    }

    // Use the caller's own tag instead of one derived from the stack
    private static boolean privateTag() {
        return true;
    }
}
