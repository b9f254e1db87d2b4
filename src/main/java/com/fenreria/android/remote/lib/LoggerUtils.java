package com.fenreria.android.remote.lib;

import android.util.Log;

/**
 * @ClassName: LoggerUtils
 * @Description: 日志工具类, 所有类共用一个标签
 */
public class LoggerUtils {
	/** 库的日志标签: adb shell setprop log.tag.RemoteControlLib DEBUG 打开调试日志 */
	public static final String TAG = "RemoteControlLib";

	private String name;

	private LoggerUtils(Class<?> cls) {
		this.name = cls.getSimpleName();
	}

	public static LoggerUtils getInstance(Class<?> cls) {
		return new LoggerUtils(cls);
	}

	/**
	 * Log.DEBUG when debug logging is switched on for the library's tag, otherwise Log.INFO (4).
	 */
	public int getLocalLevel() {
		return Log.isLoggable(TAG, Log.DEBUG) ? Log.DEBUG : Log.INFO;
	}

	public void debug(String msg) {
		if (getLocalLevel() <= Log.DEBUG) {
			Log.d(TAG, name + ": " + msg);
		}
	}

	public void error(String msg) {
		Log.e(TAG, name + ": " + msg);
	}
}
