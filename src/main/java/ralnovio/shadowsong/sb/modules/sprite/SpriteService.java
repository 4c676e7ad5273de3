/*
 * Keeps the floating sprite and its notification in line with the enabled and notification_enable
 * preferences, and acts on intents sent to it. onCreate applies the current state, schedules two
 * repeating alarms that start this service again, and connects the billing client to refresh the
 * VIP flag from purchases. Each onStartCommand passes its intent to handleAction, which handles ad
 * refresh, a state recheck, the home, recents and settings shortcuts from the notification, and
 * toggling the sprite. Returning START_STICKY asks the system to recreate the service after it is
 * killed; it then delivers a null intent, which handleAction ignores.
 */
package ralnovio.shadowsong.sb.modules.sprite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.interstitial.InterstitialAd;
import ralnovio.shadowsong.sb.modules.main.SpriteActivity;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;
import ralnovio.shadowsong.sb.modules.util.Tracker;
import ralnovio.shadowsong.sb.modules.util.VipPrefs;

public class SpriteService extends Service {
    private InterstitialAd adManager;
    private Handler handler;
    private BillingClient billingClient;

    @Override
    public void onCreate() {
        super.onCreate();
        adManager = new InterstitialAd(this);
        // The handler is bound to the main looper, so overlay show and hide posted from
        // applyEnabledState reach the window manager on the UI thread.
        handler = new Handler(getMainLooper());
        Log.d("button", "onCreate: service create");

        // applyEnabledState runs here once at creation; after that it runs again only for
        // action_recheck_enable.
        applyEnabledState();
        scheduleAlarms();
        connectBilling();
    }

    private void connectBilling() {
        // The purchases-updated listener is empty, so a purchase made while connected does not
        // change the VIP flag here; the flag is set only by the query after setup.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

            }
        }).build();

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                Log.d("button", "onBillingSetupFinished: " + resultCode);
                queryPurchaseHistory();
                checkRemoveAdPurchase();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("button", "onBillingServiceDisconnected: ");
            }
        });
    }

    private void checkRemoveAdPurchase() {
        // VIP is set as soon as any listed purchase has the sku remove_ad. A non-null result with
        // no such purchase, or a null list, clears VIP.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if (result != null) {
            boolean hasRemoveAd = false;

            if (result.getPurchasesList() != null) {
                for (Purchase purchase: result.getPurchasesList()) {
                    if (purchase.getSku().equals("remove_ad")) {
                        hasRemoveAd = true;
                        break;
                    }
                }
            }

            Log.d("button", "queryPurchase: " + hasRemoveAd);
            if (hasRemoveAd) {
                VipPrefs.setVip(getApplicationContext(), true);
            } else {
                VipPrefs.setVip(getApplicationContext(), false);
            }
        } else {
            Log.d("button", "queryPurchase: failed");
        }
    }

    private void queryPurchaseHistory() {
        Log.d("button", "queryPurchaseHistory: ");
        if (billingClient == null) {
            return;
        }

        // The history callback ends the billing connection after this reply arrives; onDestroy
        // also ends it in case the service is destroyed first.
        this.billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                Log.d("button", "onPurchaseHistoryResponse: " + responseCode);

                if (purchases != null) {
                    for (Purchase purchase: purchases) {
                        Log.d("button", "queryPurchased: " + purchase.getSku() + " " + purchase.getOrderId() + " " + purchase.getPurchaseToken());
                        Tracker.track("billing", "purchased", purchase.getSku());
                    }
                }
                billingClient.endConnection();
            }
        });
    }

    private void scheduleAlarms() {
        // The first alarm starts the service with no action 15 minutes (900000 ms) from now and
        // every 15 minutes after. That recreates the service if it was killed; a running service
        // sees an action that matches nothing.
        Intent intent = new Intent(this, SpriteService.class);
        PendingIntent pendingIntent= PendingIntent.getService(this, 20151010, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 15 * 60 * 1000, 15 * 60 * 1000, pendingIntent);

        Intent refreshAd = new Intent(this, SpriteService.class);
        refreshAd.setAction("action_refresh_ad");
        // With fixed request codes and FLAG_UPDATE_CURRENT, each onCreate replaces the same two
        // pending intents instead of adding alarms. The refresh alarm fires now and then every 30
        // minutes (1800000 ms); RTC alarms do not wake a sleeping device.
        PendingIntent refreshAdIntent = PendingIntent.getService(this, 20152020, refreshAd, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 30 * 60 * 1000, refreshAdIntent);
    }

    private void applyEnabledState() {
        SharedPreferences pref = AppPrefs.getPrefs(this);
        boolean enabled = pref.getBoolean("enabled", true);
        boolean notiEnabled = pref.getBoolean("notification_enable", true);

        Log.d("button", "onStartCommand: " + enabled);

        // isShowing is checked first, so an overlay already in the wanted state is left alone;
        // only a change is posted to the main handler.
        if (enabled) {
            if (!SpriteOverlay.getInstance(getApplicationContext()).isShowing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SpriteOverlay.getInstance(getApplicationContext()).show();
                    }
                });
            }
        } else {
            if (SpriteOverlay.getInstance(getApplicationContext()).isShowing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SpriteOverlay.getInstance(getApplicationContext()).hide();
                    }
                });
            }
        }

        // The notification is shown or cancelled regardless of whether the sprite shows; the
        // enabled flag is only passed along to it.
        if (notiEnabled) {
            SpriteUtils.showNotification(getApplicationContext(), enabled);
        } else {
            SpriteUtils.cancelNotification(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SpriteOverlay.getInstance(getApplicationContext()).hide();

        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        return START_STICKY;
    }

    /**
     * Runs on each action_refresh_ad intent, which the 30-minute alarm sends; it calls
     * updateConfig and then release on the ad manager.
     */
    private void refreshAd() {
        adManager.updateConfig();
        adManager.release();
    }

    private void handleAction(Intent intent) {
        // A null intent arrives when the system restarts the sticky service.
        if (intent == null) return;
        final String action = intent.getAction();

        if ("action_refresh_ad".equals(action)) {
            refreshAd();
        } else if ("action_recheck_enable".equals(action)) {
            applyEnabledState();
        } else if ("action_boost_noti".equals(action)) {
            SpriteUtils.closeNotificationShade(getApplicationContext());
        } else if ("action_home_noti".equals(action)) {
            SpriteUtils.closeNotificationShade(getApplicationContext());

            // checkAccessibility opens the settings and returns false when accessibility is off,
            // so home and recents are performed only while it is on.
            if (SpriteOverlay.getInstance(this).checkAccessibility()) {
                SpriteOverlay.getInstance(this).performHome();
            }
        } else if ("action_recents_noti".equals(action)) {
            SpriteUtils.closeNotificationShade(getApplicationContext());

            if (SpriteOverlay.getInstance(this).checkAccessibility()) {
                SpriteOverlay.getInstance(this).performRecents();
            }
        } else if ("action_settings_noti".equals(action)) {
            SpriteUtils.closeNotificationShade(getApplicationContext());
            
            Intent spriteActivityIntent = new Intent(this, SpriteActivity.class);
            // An activity started from a service needs NEW_TASK, and CLEAR_TASK makes
            // SpriteActivity the only activity in that task.
            spriteActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            spriteActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(spriteActivityIntent);
        } else if ("action_toggle_sprite".equals(action)) {
            SharedPreferences sharedPreferences = AppPrefs.getPrefs(getApplicationContext());
            // The new state is the inverse of the stored one, which defaults to true, so with
            // nothing stored the first toggle hides the sprite.
            boolean enabled = !sharedPreferences.getBoolean("enabled", true);

            if (enabled) {
                // Unlike applyEnabledState, show and hide are called directly here; onStartCommand
                // already runs on the service's main thread.
                SpriteOverlay.getInstance(getApplicationContext()).show();
            } else {
                SpriteOverlay.getInstance(getApplicationContext()).hide();
            }

            // As in applyEnabledState, the notification is posted only while notification_enable is on.
            if (sharedPreferences.getBoolean("notification_enable", true)) {
                SpriteUtils.showNotification(getApplicationContext(), enabled);
            }
            // The flag is saved last, after the overlay and notification have been updated to the
            // new value.
            sharedPreferences.edit().putBoolean("enabled", enabled).apply();
        }
    }
}
