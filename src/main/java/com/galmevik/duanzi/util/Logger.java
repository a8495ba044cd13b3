/*
 * Holds a log file name, a log directory fetched from FileUtil with the application context, and
 * two date formats, all set when the class loads. The three entry points have empty bodies.
 */
package com.galmevik.duanzi.util;

import android.annotation.SuppressLint;

import com.galmevik.duanzi.JokeApplication;

import java.text.SimpleDateFormat;

public class Logger {
    private static String LOG_FILE_NAME = "Log.txt";
    private static String logDirectory = FileUtil.getLogDirectory(JokeApplication.getAppContext());
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // Logging is disabled: these methods do nothing.
    public static void logMessage(String message, int messageType) {
    }

    public static void logError(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }
}
