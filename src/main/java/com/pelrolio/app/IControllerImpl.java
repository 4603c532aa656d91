/*
 * Callbacks a player controller makes for play toggle, progress and orientation.
 */
package com.pelrolio.app;

public interface IControllerImpl {
    void onPlayTurn();

    void onProgressChange(int pos, int duration);

    void onOrientationChange();
}
