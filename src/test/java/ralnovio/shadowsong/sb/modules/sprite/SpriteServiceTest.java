/*
 * Robolectric tests drive SpriteService through its start intents and notification buttons, then
 * check the overlay, the notification text, the scheduled alarms, the stored preferences, the VIP
 * flag and the ad config fetch. create starts a service with Robolectric.setupService and calls
 * idle(0); click presses a view in notificationView and then calls runNextStartedService. The ad
 * config tests rely on a static block that replaces the JVM's https handler, so every https URL
 * opened in this run is answered 200 with the shared answer field and logged in requests.
 * refreshAd clears that log, sends the refresh action and waits for one logged URL.
 */
package ralnovio.shadowsong.sb.modules.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.back.goingback.backspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ralnovio.shadowsong.sb.AppTestBase;
import ralnovio.shadowsong.sb.modules.main.SpriteActivity;
import ralnovio.shadowsong.sb.modules.util.VipPrefs;

@RunWith(RobolectricTestRunner.class)
public class SpriteServiceTest extends AppTestBase {

    private SpriteService create() {
        SpriteService service = Robolectric.setupService(SpriteService.class);
        idle(0);
        return service;
    }

    private void click(int id) {
        notificationView().findViewById(id).performClick();
        runNextStartedService();
    }

    // Create applies "enabled", sets the two alarms, and sets VIP from the owned purchases.
    @Test
    public void createShowsSpriteAndNotificationAndSetsAlarms() {
        // VIP is switched on first, so the final assertFalse shows that create sets it from the
        // purchases the billing client returns instead of keeping the stored value.
        VipPrefs.setVip(app, true);
        create();
        assertTrue(SpriteOverlay.getInstance(app).isShowing());
        assertEquals("ON", notificationText());
        // Every alarm in the shadow AlarmManager is counted, so this also checks that create
        // schedules no alarm besides these two.
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertFalse(VipPrefs.isVip(app));
    }

    // Disabled, the sprite stays hidden and the notification reads OFF; with the
    // notification off it is cancelled; an owned remove_ad makes the user VIP.
    @Test
    public void createAppliesDisabledStateAndOwnedPurchase() {
        prefs().edit().putBoolean("enabled", false).apply();
        BillingClient.setOwned("remove_ad");
        create();
        assertFalse(SpriteOverlay.getInstance(app).isShowing());
        assertEquals("OFF", notificationText());
        assertTrue(VipPrefs.isVip(app));

        // A second service is built on the same preferences; with notification_enable false,
        // create leaves no notification posted.
        prefs().edit().putBoolean("notification_enable", false).apply();
        create();
        assertNull(notification());
    }

    // The notification's on/off button toggles the sprite, the text and "enabled".
    @Test
    public void notificationToggleTurnsSpriteOffAndOn() {
        create();
        // The same button id turns the sprite off and, pressed again, back on, so it acts as a
        // toggle on the stored state.
        click(R.id.btn_turn_off);
        assertFalse(SpriteOverlay.getInstance(app).isShowing());
        assertEquals("OFF", notificationText());
        // The default passed is the opposite of the expected value, so the assertion fails if the
        // press never wrote the key.
        assertFalse(prefs().getBoolean("enabled", true));
        click(R.id.btn_turn_off);
        assertTrue(SpriteOverlay.getInstance(app).isShowing());
        assertEquals("ON", notificationText());
        // Again the default is the opposite, so only a written true passes.
        assertTrue(prefs().getBoolean("enabled", false));
    }

    // Home and recents close the shade and run the global actions; the text opens
    // SpriteActivity.
    @Test
    public void notificationHomeRecentsAndText() {
        // The accessibility service is enabled and connected before create, so home and recents
        // can be run through it, and its shadow records each global action in order.
        setAccessibility(true);
        SpriteAccessibilityService accessibility = Robolectric.setupService(SpriteAccessibilityService.class);
        accessibility.onServiceConnected();
        create();
        // Starts recorded so far are dropped, so the ones click runs next come from the two button
        // presses.
        shadowOf(app).clearStartedServices();
        click(R.id.btn_home);
        click(R.id.btn_recents);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(accessibility).getGlobalActionsPerformed());
        // Only the first broadcast recorded in this test is checked, and it must be the close of
        // the notification shade.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // No runNextStartedService follows this click: SpriteActivity is expected as the next
        // started activity straight away.
        notificationView().findViewById(R.id.text_on).performClick();
        assertEquals(SpriteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // With the accessibility service off, home opens the accessibility settings with a toast.
    @Test
    public void notificationHomeWithServiceOffOpensSettings() {
        setAccessibility(false);
        create();
        click(R.id.btn_home);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.setup_accessibility_message), ShadowToast.getTextOfLatestToast());
    }

    // The settings and boost actions close the shade; settings opens SpriteActivity.
    @Test
    public void settingsAndBoostActionsCloseShade() {
        // The two notification actions are sent straight to the service with runService, without
        // going through the notification view.
        runService(new Intent(app, SpriteService.class).setAction("action_settings_noti"));
        assertEquals(SpriteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Broadcasts from the settings action are cleared, so index 0 below can only be the one
        // the boost action sent.
        shadowOf(app).clearBroadcastIntents();
        runService(new Intent(app, SpriteService.class).setAction("action_boost_noti"));
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /** Requests to the ad config server, answered with the body that the test sets. */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because the fetch reads it off the test thread, as the polling below shows; being
     * static it carries over between tests, so each ad test sets it first.
     */
    private static volatile String answer = "";

    static {
        // A JVM accepts URL.setURLStreamHandlerFactory only once and throws an Error on a second
        // call, so it runs here, once per class load. Returning null for other protocols leaves
        // them to the default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                    // The URL is logged here and not in connect, so a request counts only when the
                    // code under test reads the response code.
                    @Override public int getResponseCode() {
                        requests.add(getURL().toString());
                        return 200;
                    }
                    // Each read gets a fresh stream of the current answer in the platform default
                    // charset; an empty answer gives an empty stream.
                    @Override public InputStream getInputStream() {
                        return new ByteArrayInputStream(answer.getBytes());
                    }
                };
            }
        });
    }

    private SharedPreferences adPrefs() {
        return app.getSharedPreferences("interstitial_settings", Context.MODE_PRIVATE);
    }

    /**
     * poll returns null when no URL is logged within five seconds, which is how a throttled
     * refresh shows, at the cost of a five-second wait.
     */
    private String refreshAd() throws InterruptedException {
        requests.clear();
        runService(new Intent(app, SpriteService.class).setAction("action_refresh_ad"));
        return requests.poll(5, TimeUnit.SECONDS);
    }

    // A GET with p/v/i/n; a non-empty answer is cached with its time; within 4 hours no
    // request goes out.
    @Test
    public void adConfigRefreshCachesAnswerAndThrottles() throws Exception {
        answer = "{\"enabled\":true}";
        long before = System.currentTimeMillis();
        String url = refreshAd();
        // The URL is the failure message so a mismatch prints it; the query must hold exactly
        // these four parameters in this order, with v, i and n digits only.
        assertTrue(url, url.matches("https://api\\.example/get_config\\?p=com\\.back\\.goingback\\.backspace&v=\\d+&i=\\d+&n=\\d+"));
        // The config is written off the test thread, so this polls every 50 ms for at most 100
        // tries, about five seconds.
        for (int i = 0; i < 100 && adPrefs().getString("interstitial_config", null) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(answer, adPrefs().getString("interstitial_config", null));
        assertTrue(adPrefs().getLong("last_update_config_time", 0) >= before);

        // A second refresh right after the first falls inside the four-hour window, so nothing is
        // logged and refreshAd returns null after its five-second wait.
        assertNull(refreshAd());
    }

    // An empty answer caches nothing, so the next refresh asks again.
    @Test
    public void emptyAdConfigAnswerCachesNothing() throws Exception {
        answer = "";
        refreshAd();
        // A fixed 300 ms gives the background fetch time to finish before checking that no update
        // time was stored.
        Thread.sleep(300);
        assertFalse(adPrefs().contains("last_update_config_time"));
        // With no stored time the refresh is not throttled, so a second URL is logged.
        assertTrue(refreshAd() != null);
    }
}
