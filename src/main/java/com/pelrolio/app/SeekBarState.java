/*
 * Constants naming the stages of a seek-bar drag.
 */
package com.pelrolio.app;

public interface SeekBarState {
    int START_TRACKING = 1;
    int IN_PROGRESS = 2;
    int STOP_TRACKING = 3;
}
