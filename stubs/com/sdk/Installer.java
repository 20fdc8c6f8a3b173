// Stand-in for an outside SDK that can't be had here: installing it does nothing.
package com.sdk;

import android.content.Context;

public class Installer {
    public static void install(Context context) {
    }
}
