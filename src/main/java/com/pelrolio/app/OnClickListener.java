/*
 * Click listener base that counts a click as a double click when it comes within 500 ms of the
 * previous one.
 */
package com.pelrolio.app;

import android.view.View;

public abstract class OnClickListener implements View.OnClickListener {
    private final int SPACE_TIME = 500;
    private long lastClickTime = 0;

    public boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean isClick2;
        if (currentTime - lastClickTime > SPACE_TIME) {
            isClick2 = false;
        } else {
            isClick2 = true;
        }

        // Updated on every call, so three quick clicks report false, true, true.
        lastClickTime = currentTime;
        return isClick2;
    }
}
