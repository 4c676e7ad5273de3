/*
 * Hands out the one private SharedPreferences store, so every caller that reads or writes a
 * setting shares the same keys.
 */
package ralnovio.shadowsong.sb.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings live in the preferences file "settings".
 */
public class AppPrefs {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
