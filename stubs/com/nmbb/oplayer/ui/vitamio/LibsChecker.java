package com.nmbb.oplayer.ui.vitamio;

import android.app.Activity;

import io.vov.vitamio.Vitamio;

/**
 * Stand-in for Vitamio's library checker: the stand-in decoders are always present, so the check
 * only runs the initialization.
 */
public class LibsChecker {
    public static boolean checkVitamioLibs(Activity ctx, int msgId) {
        // msgId is ignored here; Vitamio's own checker instead opens its setup activity when
        // uninitialized.
        return Vitamio.initialize(ctx.getApplicationContext());
    }
}
