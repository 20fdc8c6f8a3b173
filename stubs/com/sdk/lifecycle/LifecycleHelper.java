// Stand-in for an outside SDK that can't be had here: it ignores the lifecycle events.
package com.sdk.lifecycle;

import android.app.Activity;

public class LifecycleHelper {
    public static void onPaused(Activity activity) {
    }

    public static void onResumed(Activity activity) {
    }
}
