/*
 * Writes to Logcat under a fixed tag, and only when the configured level's ordinal is at most the
 * method's own level. For example, with level I, debug is suppressed (2 > 1) while info and warn
 * print. With W or E, debug and info are both suppressed.
 */
package com.dalteza.yling.util.common;

import android.util.Log;

/**
 * 按级别输出日志。
 */
public class LogUtil {

    public enum LogLevel {
        V, D, I, W, E
    }

    private String tag;
    private LogLevel level;

    public LogUtil(String tag, LogLevel level) {
        this.tag = tag;
        this.level = level;
    }

    public void debug(String msg) {
        if (level.ordinal() <= LogLevel.D.ordinal()) {
            Log.d(tag, msg);
        }
    }

    /** 信息级日志 */
    public void info(String msg) {
        if (level.ordinal() <= LogLevel.I.ordinal()) {
            Log.i(tag, msg);
        }
    }

    public void warn(String msg) {
        if (level.ordinal() <= LogLevel.W.ordinal()) {
            Log.w(tag, msg);
        }
    }
}
