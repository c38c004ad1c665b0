// Stand-in for Play Core SplitCompatApplication: a plain Application, as the app is installed whole, without feature splits.
package com.google.android.play.core.splitcompat;

import android.app.Application;
import android.content.Context;

public class SplitCompatApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
