/*
 * Reads and forces screen orientation for an activity, mapping landscape to HORIZONTAL and every
 * other configuration to VERTICAL. forceOrientation both requests the orientation and switches the
 * full-screen window flag, and changeOrientation asks for the opposite of what getOrientation
 * reports.
 */
package com.pelrolio.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Window;
import android.view.WindowManager;

public class OrientationUtil {
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 0;

    //获取当前屏幕是横屏还是竖屏
    public static int getOrientation(Context cxt) {
        return cxt.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? HORIZONTAL : VERTICAL;
    }

    //强制横竖屏切换
    public static void forceOrientation(Activity act, int activityOrientation) {
        int oriOrientation = act.getRequestedOrientation();

        Window window = act.getWindow();
        if (activityOrientation == HORIZONTAL) {//全屏
            // The request changes only from unspecified or the opposite fixed orientation; other
            // requested values, such as sensor modes, are kept while the full-screen flag still
            // changes.
            if (oriOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    || oriOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (oriOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    || oriOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Leaving landscape removes the full-screen flag and the no-limits layout flag, so the
            // status bar comes back.
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setAttributes(attr);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    //横竖屏切换
    public static void changeOrientation(Activity act) {
        int activityOrientation = HORIZONTAL;
        if (getOrientation(act) == OrientationUtil.HORIZONTAL) {
            activityOrientation = VERTICAL;
        }
        forceOrientation(act, activityOrientation);
    }
}
