package com.a3650.fsk.lib;

import android.util.Log;

/**
 * Log helper over android.util.Log. The tag is the class's simple name; messages below the level
 * (android.util.Log's numbers: DEBUG 3, ERROR 6) are dropped.
 */
public class Logger {
    private final String tag;
    private final int level;

    public Logger(Class<?> cls) {
        this(cls, Log.VERBOSE);
    }

    public Logger(Class<?> cls, int level) {
        this.tag = cls.getSimpleName();
        this.level = level;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls);
    }

    public void debug(String msg) {
        if (level <= Log.DEBUG)
            Log.d(tag, msg);
    }

    public void error(String msg) {
        if (level <= Log.ERROR)
            Log.e(tag, msg);
    }
}
