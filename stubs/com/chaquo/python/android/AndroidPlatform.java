/*
 * Stand-in for Chaquopy's AndroidPlatform (see com.chaquo.python.Python): the app's context that
 * the runtime starts with.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
