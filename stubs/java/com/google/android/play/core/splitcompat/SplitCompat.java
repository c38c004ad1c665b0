// Stand-in for Play Core SplitCompat: with no feature splits installed there is nothing to load into an activity.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {

    private SplitCompat() {
    }

    public static boolean installActivity(Context context) {
        return true;
    }
}
