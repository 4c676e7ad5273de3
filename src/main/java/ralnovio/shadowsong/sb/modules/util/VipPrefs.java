/*
 * Stores and reads a VIP flag under the is_vip key in AppPrefs preferences. apply writes to disk
 * in the background, but isVip sees the new value at once. isVip returns false until the flag is
 * set.
 */
package ralnovio.shadowsong.sb.modules.util;

import android.content.Context;
import android.content.SharedPreferences;

import ralnovio.shadowsong.sb.app.AppPrefs;

public class VipPrefs {

    public static void setVip(Context context, boolean isVip) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        prefs.edit().putBoolean("is_vip", isVip).apply();
    }

    public static boolean isVip(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getBoolean("is_vip", false);
    }
}
