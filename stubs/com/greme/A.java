/*
 * Stand-in for the ad SDK, a service that is not rebuilt here. Its calls do nothing but log that
 * they were made.
 */
package com.greme;

import android.app.Activity;
import android.util.Log;

public class A {

    public static void f(Activity activity) {
        Log.d("ZAndroidSDK", "f");
    }

    public static void b(Activity activity) {
        Log.d("ZAndroidSDK", "b");
    }
}
