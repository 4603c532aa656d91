/*
 * Turns a millisecond count into a clock string, leaving out the hour part when it is zero.
 */
package com.pelrolio.app;

public class Formatter {

    public static String formatTime(int msec) {
        int ss = 1000;
        int mi = ss * 60;
        int hh = mi * 60;

        int hour = (msec) / hh;
        int minute = (msec - hour * hh) / mi;
        int second = (msec - hour * hh - minute * mi) / ss;

        // Example: 3725000 ms gives hour 1, minute 2, second 5, so "01:02:05"; 65000 ms gives
        // "01:05".
        String strHour = hour > 9 ? hour + ":" : hour > 0 ? ("0" + hour + ":") : "";
        String strMinute = minute > 9 ? minute + ":" : minute > 0 ? ("0" + minute + ":") : "00:";
        String strSecond = second > 9 ? second + "" : second > 0 ? ("0" + second) : "00";
        return strHour + strMinute + strSecond;
    }
}
