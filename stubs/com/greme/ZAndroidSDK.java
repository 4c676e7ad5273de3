/*
 * Stand-in for the ad SDK, a service that is not rebuilt here. Its calls do nothing but log that
 * they were made.
 */
package com.greme;

import android.app.Activity;
import android.util.Log;

public class ZAndroidSDK {

    public static void init(Activity activity) {
        Log.d("ZAndroidSDK", "init");
    }

    public static void onPermissionGranted(Activity activity) {
        Log.d("ZAndroidSDK", "onPermissionGranted");
    }
}
