/*
 * Decides whether an interstitial ad may be shown, using a JSON config cached in the private
 * preferences file "interstitial_settings". updateConfig refreshes that cache at most once every
 * four hours: it fetches the config on a background thread through HttpClient and stores the raw
 * response together with the time it was saved. canShowAd re-parses the cached JSON into the
 * instance fields through loadConfig on every check. It then applies a chain of gates: not a VIP
 * user, the enabled flag, a usable config, the time since the last recorded show, today's show
 * count, and the screen being on. The preferences file is the only state the two paths share.
 */
package ralnovio.shadowsong.sb.modules.interstitial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ralnovio.shadowsong.sb.modules.network.HttpClient;
import ralnovio.shadowsong.sb.modules.util.VipPrefs;

public class InterstitialAd {
    private static final String TAG = "interstitial_ad";
    private static final String PREFS_NAME = "interstitial_settings";

    private Context context;

    /**
     * Set only by loadConfig. Until a config parses, these hold false, 0 and null, and canShowAd
     * treats that as "do not show".
     */
    private boolean enabled;
    private int maxShowCount;
    private long intervalMillis;
    private String configData;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The fields keep their previous values when nothing is cached, when Gson returns null, or
     * when parsing throws. On a new instance those values are the defaults, which canShowAd
     * rejects.
     */
    private void loadConfig() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String configJson = prefs.getString("interstitial_config", null);
        if (TextUtils.isEmpty(configJson)) {
            Log.d(TAG, "loadConfig: config not found");
            return;
        }

        try {
            InterstitialConfig adConfig = new Gson().fromJson(configJson, InterstitialConfig.class);
            if (adConfig != null) {
                // minInterval is used directly as milliseconds; canShowAd compares it against a
                // System.currentTimeMillis difference.
                intervalMillis = adConfig.minInterval;
                maxShowCount = adConfig.maxShowCount;
                configData = adConfig.adId;
                enabled = adConfig.enabled;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 大约 4 小时获取一次新的配置
     */
    public void updateConfig() {
        Log.d(TAG, "updateConfig: ");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final long lastUpdateTime = prefs.getLong("last_update_config_time", 0);
        final long now = System.currentTimeMillis();
        // The four-hour window is 14,400,000 ms, which fits in int arithmetic. The stored time
        // defaults to 0, so the first call always fetches. The time is written only after a
        // non-empty response, so a failed fetch leaves it unchanged and the next call tries again
        // at once.
        if (now - lastUpdateTime < 4 * 60 * 60 * 1000) {
            Log.d(TAG, "updateConfig: interval");
            return;
        }

        // The request runs on its own thread because Android does not allow network calls on the
        // main thread; this method returns before the fetch finishes.
        new Thread(new Runnable() {
            public void run() {
                String url = "https://api.example/get_config";
                String response = HttpClient.httpGet(url + HttpClient.buildRequestParams(context));
                boolean empty = TextUtils.isEmpty(response);
                if (empty) {
                    Log.d(TAG, "updateConfig response is NULL");
                    return;
                }

                try {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The response is stored unparsed and the timestamp is refreshed with it. Any
                    // non-empty body therefore suppresses refetching for four hours, and it is
                    // only parsed later in loadConfig.
                    editor.putLong("last_update_config_time", System.currentTimeMillis());
                    editor.putString("interstitial_config", response).apply();
                    Log.d(TAG, "updateConfig saved");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, e.toString());
                }
            }
        }).start();
    }

    private boolean canShowAd() {
        if (VipPrefs.isVip(context)) {
            return false;
        }

        // The cache is re-read on each check, so a config saved by a finished background fetch
        // takes effect without creating a new instance.
        loadConfig();
        if (!enabled) {
            Log.d(TAG, "checkCanShowAd: ad is not enabled");
            return false;
        }

        if (TextUtils.isEmpty(configData) || maxShowCount == 0 || intervalMillis == 0) {
            Log.d(TAG, "checkCanShowAd: no valid ad config");
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no recorded show, the default 0 makes the elapsed time huge, so the interval gate
        // passes.
        long lastShowTime = prefs.getLong("last_show_ad_time", 0);
        long timeInterval = System.currentTimeMillis() - lastShowTime;

        // 两次弹窗至少间隔 ${intervalMillis} 毫秒
        if (timeInterval < intervalMillis) {
            Log.d(TAG, "checkCanShowAd: interval ignore.");
            return false;
        }

        // The key embeds the local date, so on a new day the lookup misses and the count starts
        // again from the default 0.
        int todayShowCount = prefs.getInt(todayShowCountKey(), 0);
        if (todayShowCount >= maxShowCount) {
            Log.d(TAG, "checkCanShowAd: max time");
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is treated as screen on.
        if (powerManager != null && !powerManager.isScreenOn()) {
            Log.d(TAG, "checkCanShowAd: screen is off.");
            return false;
        }

        return true;
    }

    private static String todayShowCountKey() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = format.format(new Date());
        return "today_show_count" + date;
    }

    public void release() {

    }
}
