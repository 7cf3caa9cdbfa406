package com.priratra.djtiktok.offline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    // screen width in portrait, the smaller side of the display
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // adaptive columns setting, on unless turned off
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("adaptive_columns", true);
    }
}
