package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for the Vitamio decoder library, which no registry serves. It has no native decoders
 * to unpack or load, so initialization has nothing to do and reports success.
 */
public class Vitamio {
    public static boolean initialize(Context ctx) {
        // Always true here; Vitamio's own initialize unpacks native decoder libraries.
        return true;
    }
}
