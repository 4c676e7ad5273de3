/*
 * Gives each Robolectric test one place to reset shared state and to reach what the app put into
 * the emulated system. resetApp runs before every test: it clears the overlay singleton by
 * reflection, resets the billing client's state and grants the overlay permission, so a test that
 * needs the permission off must switch it off afterwards. The other helpers read the shadow window
 * manager, the notification manager and the service queue. The sprite, its buttons, its params and
 * its drawing all come from whichever FloatingLayout window is attached, and the notification
 * helpers all read the one posted under id 20160306.
 */
package ralnovio.shadowsong.sb;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.back.goingback.backspace.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.sprite.FloatingLayout;
import ralnovio.shadowsong.sb.modules.sprite.SpriteAccessibilityService;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;
import ralnovio.shadowsong.sb.modules.sprite.SpriteService;

/** What the tests share: a fresh overlay and billing stand-in, and the device facts a user sets. */
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        // Robolectric gives each test a fresh application, so app is read again here rather than
        // kept in a static.
        app = RuntimeEnvironment.getApplication();
        // The overlay is a process-wide singleton; each test starts from a new one.
        Field instance = SpriteOverlay.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field takes null as its target object. Without this, the next getInstance would
        // hand back the previous test's overlay and windows.
        instance.set(null, null);
        BillingClient.reset();
        // Granted by default; tests about the missing permission switch it off after this has run.
        ShadowSettings.setCanDrawOverlays(true);
    }

    protected SharedPreferences prefs() {
        return AppPrefs.getPrefs(app);
    }

    protected static void idle(long millis) {
        // Runs the main-looper tasks due within the given time and advances the clock, so delayed
        // posts such as the 500 ms overlay start fire; 0 runs only what is already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Turns this app's accessibility service on or off in the system settings. */
    protected void setAccessibility(boolean on) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, SpriteAccessibilityService.class));
        AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The list holds just this app's service when on and nothing when off; other installed
        // services are not modelled.
        shadowOf(manager).setEnabledAccessibilityServiceList(on ? Collections.singletonList(info) : Collections.<AccessibilityServiceInfo>emptyList());
    }

    /** The sprite window that SpriteOverlay added to the window manager, or null. */
    protected FloatingLayout sprite() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Returns the first FloatingLayout found; null means the overlay has no window attached,
        // which tests use to check that the sprite is hidden.
        for (View view : windows.getViews()) {
            if (view instanceof FloatingLayout) {
                return (FloatingLayout) view;
            }
        }
        return null;
    }

    /** The sprite's buttons: 0 triangle, 1 circle, 2 square. */
    protected View spriteButton(int index) {
        // Assumes a sprite exists and that its first child is the button container; with no sprite
        // shown, this throws a NullPointerException.
        return ((ViewGroup) sprite().getChildAt(0)).getChildAt(index);
    }

    /** The sprite as it draws itself after the pending layout. */
    protected Bitmap drawSprite() {
        // Idling first runs the pending layout, so width and height are set; Bitmap.createBitmap
        // rejects a zero size.
        idle(0);
        Bitmap bitmap = Bitmap.createBitmap(sprite().getWidth(), sprite().getHeight(), Bitmap.Config.ARGB_8888);
        sprite().draw(new Canvas(bitmap));
        return bitmap;
    }

    protected WindowManager.LayoutParams spriteParams() {
        // Returns the live params object, so tests can both read it and change x directly before
        // triggering a snap.
        return (WindowManager.LayoutParams) sprite().getLayoutParams();
    }

    protected Notification notification() {
        // Returns null when nothing is posted under that id, which tests use to check that the
        // notification was cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20160306);
    }

    /** The posted notification as the shade shows it. */
    protected View notificationView() {
        // Inflating the RemoteViews into a parent is how the test reads the texts the notification
        // shows.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    protected String notificationText() {
        return ((TextView) notificationView().findViewById(R.id.text_on)).getText().toString();
    }

    /** Runs the service the way the system does for an intent that was sent to it. */
    protected SpriteService runService(Intent intent) {
        // Flags 0 and start id 1 mimic a first start; idle(0) then runs whatever the service
        // posted to the main thread.
        SpriteService service = Robolectric.buildService(SpriteService.class, intent).create().startCommand(0, 1).get();
        idle(0);
        return service;
    }

    protected SpriteService runNextStartedService() {
        // getNextStartedService removes the intent from the queue, so each call runs a different
        // queued start.
        return runService(shadowOf(app).getNextStartedService());
    }
}
