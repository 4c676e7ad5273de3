/*
 * Static helpers for plain HTTP requests. httpGet fetches a URL and returns the body as a string,
 * or null on any failure. buildRequestParams builds the query string that callers append to a base
 * URL. The query carries the package name, version code, first-install time and current time, read
 * from PackageManager with fallbacks when the lookup fails. The only state kept between calls is
 * the install-time fallback stored in the "ad_config" preferences.
 */
package ralnovio.shadowsong.sb.modules.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HttpClient {
    private static final String TAG = "network";

    /**
     * 默认的HTTP请求
     */
    public static String httpGet(String url) {
        Log.i(TAG, "get: " + url);

        HttpURLConnection conn = null;
        try {
            URL serverUrl = new URL(url);
            conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // getResponseCode sends the request. Only exactly 200 counts as success; any other
            // code, including other 2xx codes, returns null just like an error does.
            int rsp = conn.getResponseCode();
            if (rsp != 200) {
                Log.i(TAG, "rspCode:" + rsp);
                return null;
            }

            InputStream in = conn.getInputStream();
            // The body is read in 8192-byte chunks until read returns -1 at end of stream (or 0),
            // then joined in memory.
            byte buffer[] = new byte[8192];
            int read = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                while (true) {
                    read = in.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                // The String constructor decodes with the platform default charset, which is UTF-8
                // on Android.
                String ret = new String(out.toByteArray());
                Log.i(TAG, "ret: " + ret);
                return ret;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "error: " + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            // Releases the connection on every path, also after a non-200 status or an error.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 构造请求参数
     */
    public static String buildRequestParams(Context context) {
        // The result has the form "?p=<package>&v=<versionCode>&i=<install ms>&n=<now ms>",
        // starting with "?" so it can be appended straight to a URL without a query.
        String param = "?p=%s&v=%d&i=%d&n=%d";
        return String.format(
                Locale.getDefault(),
                param,
                context.getPackageName(),
                getVersionCode(context),
                getFirstInstallTime(context),
                System.currentTimeMillis());
    }

    /**
     * 首次安装时间
     */
    private static long getFirstInstallTime(Context context) {
        // Looking up the app's own package normally succeeds.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            // The fallback records the time of the first failed lookup and returns that same value
            // from then on. A stored 0 is the "not yet recorded" marker.
            SharedPreferences prefs = context.getSharedPreferences("ad_config", Context.MODE_PRIVATE);
            long installTime = prefs.getLong("first_install_time", 0);
            if (installTime == 0) {
                installTime = System.currentTimeMillis();
                prefs.edit().putLong("first_install_time", installTime).apply();
            }
            return installTime;
        }
    }

    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Reports 0 when the package lookup fails.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
