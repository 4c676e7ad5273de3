/*
 * Offers static track and init calls whose empty bodies make every call do nothing.
 */
package ralnovio.shadowsong.sb.modules.util;

import android.content.Context;

public class Tracker {

    public static void track(String category, String action, String label) {
    }

    public static void init(Context context) {
    }
}
