/*
 * Static helpers used across the app: unit conversion, device and permission checks, a synchronous
 * HTTP POST, the rule for when to offer rating, and the ongoing notification that drives
 * SpriteService. The rating helpers read is_already_rate and click_rate from AppPrefs.
 * showNotification reads notification_icon_hide from the separate "settings" preferences file.
 * showNotification and cancelNotification share one fixed notification id, so they update or
 * remove the same entry.
 */
package ralnovio.shadowsong.sb.modules.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.RemoteViews;

import com.back.goingback.backspace.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.main.SpriteActivity;
import ralnovio.shadowsong.sb.modules.sprite.SpriteService;

public class SpriteUtils {

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Service ids have the form package/class, so this is true when any enabled service belongs to
     * this app's package. An empty list gives false. Each id is logged under the sprite tag.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        boolean result = false;
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> serviceInfos = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : serviceInfos) {
            Log.d("sprite", info.getId());
            if (info.getId().startsWith(context.getPackageName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with data as the body. The whole response is
     * read into memory in 8 KB chunks and decoded with the platform default charset. A
     * MalformedURLException or IOException is printed and null is returned; this includes the
     * IOException getInputStream throws for an HTTP error status. The call blocks the calling
     * thread.
     */
    public static String postData(String url, byte[] data) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = connection.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
                inputStream = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = inputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                output.flush();
                data = output.toByteArray();
                return new String(data);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when either the brand or the manufacturer is xiaomi in any letter case; canDrawOverlays
     * relies on this.
     */
    public static boolean isXiaomi() {
        return "xiaomi".equals(Build.BRAND.toLowerCase())
                || "xiaomi".equals(Build.MANUFACTURER.toLowerCase());
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is in milliseconds, so this is a 1 ms pulse.
        vibrator.vibrate(1);
    }

    public static boolean isRated(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getBoolean("is_already_rate", false);
    }

    /**
     * Offers rating only when neither is_already_rate nor click_rate is set and more than three
     * days have passed since first install: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. Any failure
     * to read the package info gives false.
     */
    public static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        if (prefs.getBoolean("is_already_rate", false)) {
            return false;
        }
        if (prefs.getBoolean("click_rate", false)) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return System.currentTimeMillis() - info.firstInstallTime > 3 * 24 * 60 * 60 * 1000L;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Intent buildServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, SpriteService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * The hide setting only changes priority, to PRIORITY_MIN or PRIORITY_MAX. An exception while
     * setting it is logged and the notification is still built. isOn picks the ON or OFF text, the
     * drawable beside it and the small icon.
     */
    public static void showNotification(Context context, boolean isOn) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean hide = prefs.getBoolean("notification_icon_hide", false);
        Notification.Builder builder = new Notification.Builder(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);

        try {
            Log.d("icon", "showNotification: " + hide);
            if (hide) {
                // hide icon
                builder.setPriority(Notification.PRIORITY_MIN);
            } else {
                builder.setPriority(Notification.PRIORITY_MAX);
            }
        } catch (Exception e) {
            Log.d("icon", "showNotification: " + e.toString());
        }
        // The three buttons start SpriteService with different actions and request codes 2000 to
        // 2002, so each PendingIntent stays separate and FLAG_UPDATE_CURRENT on one does not
        // overwrite another.
        remoteViews.setOnClickPendingIntent(R.id.btn_turn_off, PendingIntent.getService(context, 2000, SpriteUtils.buildServiceIntent(context, "action_toggle_sprite"), PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.btn_home, PendingIntent.getService(context, 2001, SpriteUtils.buildServiceIntent(context, "action_home_noti"), PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.btn_recents, PendingIntent.getService(context, 2002, SpriteUtils.buildServiceIntent(context, "action_recents_noti"), PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intent = new Intent(context, SpriteActivity.class);
        // CLEAR_TASK only works together with NEW_TASK. Together they replace any existing task of
        // the app with a fresh SpriteActivity when text_on is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.text_on, PendingIntent.getActivity(context, 2004, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (isOn) {
            remoteViews.setTextViewCompoundDrawables(R.id.text_on, 0, R.drawable.ic_visibility_white_24dp, 0, 0);
            remoteViews.setTextViewText(R.id.text_on, "ON");
        } else {
            remoteViews.setTextViewCompoundDrawables(R.id.text_on, 0, R.drawable.ic_visibility_off_white_24dp, 0, 0);
            remoteViews.setTextViewText(R.id.text_on, "OFF");
        }

        builder.setContent(remoteViews);
        builder.setAutoCancel(true);
        // An ongoing notification cannot be swiped away; cancelNotification removes it.
        builder.setOngoing(true);

        if (isOn) {
            builder.setSmallIcon(R.drawable.ic_notification_on);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification_off);
        }

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelNotification uses the same id, and calling this again replaces the shown
        // notification instead of adding one.
        manager.notify(20160306, notification);
    }

    public static void cancelNotification(Context context)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(20160306);
    }

    /**
     * Asks the system on API 25 and above, and on Xiaomi devices from API 23; every other case
     * returns true without consulting Settings. For example, a non-Xiaomi device on API 23 always
     * gets true.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return Settings.canDrawOverlays(context);
        }
        else if (isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS asks the system to collapse the notification shade and other
     * system dialogs.
     */
    public static void closeNotificationShade(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
