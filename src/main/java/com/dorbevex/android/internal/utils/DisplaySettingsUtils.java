package com.dorbevex.android.internal.utils;

import android.app.Activity;
import android.view.View;

public final class DisplaySettingsUtils {
    private DisplaySettingsUtils() {
    }

    /**
     * Hides the system bars for an immersive display, or shows them again.
     */
    public static void immersiveDisplaying(Activity activity, boolean immersive) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(immersive
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
