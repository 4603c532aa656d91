package cn.jpush.android.util;

/** Stand-in for the push SDK's logger, which no registry serves: DownloadService compiles against it. */
public class Logger {
    public static void debug() {
    }

    public static void verbose() {
    }

    public static void warn() {
    }

    public static void error() {
    }

    public static void exception() {
    }
}
