/*
 * Exercises SpriteOverlay through its window: the link to the accessibility service, button
 * actions, the rating prompt, dragging and snapping, rotation and drawing. Native graphics mode
 * makes drawSprite return real pixels. Tests connect SpriteAccessibilityService by hand and show
 * the overlay singleton. They then drive it with MotionEvents sent to the sprite window or with
 * clicks on its buttons, and read global actions back from the service's shadow. Positions are
 * read from the live window params and from the stored default_position.
 */
package ralnovio.shadowsong.sb.modules.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.back.goingback.backspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ralnovio.shadowsong.sb.AppTestBase;
import ralnovio.shadowsong.sb.modules.rate.RateActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteOverlayTest extends AppTestBase {

    private SpriteAccessibilityService connectService() {
        SpriteAccessibilityService service = Robolectric.setupService(SpriteAccessibilityService.class);
        // Robolectric does not connect the service itself, so onServiceConnected is called here;
        // the connect is when the service registers with the overlay.
        service.onServiceConnected();
        return service;
    }

    private void showSprite() {
        SpriteOverlay.getInstance(app).show();
        // idle(0) lets the added window lay out before its params or size are read.
        idle(0);
    }

    private int screenWidth() {
        return ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        sprite().dispatchTouchEvent(event);
        // The event is recycled once dispatched, so the view must not keep it.
        event.recycle();
    }

    /** Grabs the sprite near its right side, at (30, 5), and lets it go with the finger at (x, y) on the screen. */
    private void drag(float x, float y) {
        // The down point is inside the sprite; because the move and up land at (x, y), the
        // window's left edge ends 30 to the left of the finger.
        touch(MotionEvent.ACTION_DOWN, 30, 5);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Waiting 400 ms lets the snap after release finish.
        idle(400);
    }

    // On connect the accessibility service registers with the overlay and starts SpriteService.
    @Test
    public void accessibilityServiceRegistersAndStartsSpriteService() {
        setAccessibility(true);
        SpriteAccessibilityService service = connectService();
        assertEquals(SpriteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SpriteOverlay.getInstance(app).performBack();
        // performBack reaches the service that registered on connect.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    // The triangle, circle and square run back, home and recents.
    @Test
    public void buttonTapsRunGlobalActions() {
        setAccessibility(true);
        // Marked as rated, so the triangle runs back instead of asking for a rating.
        prefs().edit().putBoolean("is_already_rate", true).apply();
        SpriteAccessibilityService service = connectService();
        showSprite();
        spriteButton(0).performClick();
        spriteButton(1).performClick();
        spriteButton(2).performClick();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());
    }

    // With the service off, a tap opens the accessibility settings with a toast.
    @Test
    public void tapWithServiceOffOpensAccessibilitySettings() {
        setAccessibility(false);
        SpriteAccessibilityService service = connectService();
        // Drops the service start queued on connect, so only this tap's effects remain.
        shadowOf(app).clearStartedServices();
        showSprite();
        spriteButton(1).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.setup_accessibility_message), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }

    // Three days after install, unrated and not asked, the triangle opens RateActivity once.
    @Test
    public void triangleAsksForRatingOnceAfterThreeDays() {
        setAccessibility(true);
        // The install time is set four days back, past the three-day threshold.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L;
        SpriteAccessibilityService service = connectService();
        showSprite();
        // The first tap opens the prompt instead of going back.
        spriteButton(0).performClick();
        assertEquals(RateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        // The second tap goes back, since the prompt is shown only once.
        spriteButton(0).performClick();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    // A drag moves the window, the release snaps it to the nearer edge and stores the side
    // and height; the next show puts it there.
    @Test
    public void dragSnapsToNearerEdgeAndIsRestored() {
        showSprite();
        // A first show places the sprite on the right edge, with x equal to the screen width.
        assertEquals(screenWidth(), spriteParams().x);
        int half = screenWidth() / 2;
        // A finger just right of the middle, holding the sprite near its right side, leaves its
        // centre left of the middle.
        drag(half + 5, 200);
        assertEquals(0, spriteParams().x);
        int y = spriteParams().y;
        // On the left side, the stored height is the window's y as it is.
        assertEquals(y, prefs().getInt("default_position", 0));

        drag(half + 40, 300);
        // A finger at half + 40 puts the left edge at half + 10, so the centre is right of the
        // middle and the sprite snaps right.
        assertEquals(screenWidth(), spriteParams().x);
        // The right side is stored as the negative of y, so the sign records the side.
        assertEquals(-spriteParams().y, prefs().getInt("default_position", 0));

        SpriteOverlay.getInstance(app).hide();
        showSprite();
        assertEquals(screenWidth(), spriteParams().x);
        // The last drag let go at y 300, so y is 300 - 5 - 25 = 270; the right side comes back
        // from the negative stored value.
        assertEquals(300 - 5 - 25, spriteParams().y);
    }

    // A move within twice the touch slop is no drag.
    @Test
    public void smallMoveDoesNotDrag() {
        showSprite();
        int x = spriteParams().x;
        int y = spriteParams().y;
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A 3 pixel move in each direction stays within the threshold.
        touch(MotionEvent.ACTION_MOVE, 8, 8);
        assertEquals(x, spriteParams().x);
        assertEquals(y, spriteParams().y);
    }

    // With attach-to-edge off, a release stores the side but does not snap.
    @Test
    public void releaseWithoutAttachToEdgeStaysPut() {
        prefs().edit().putBoolean("attached_to_edge", false).apply();
        showSprite();
        drag(100, 200);
        // The finger at 100, minus the 30 pixel grab offset, leaves the left edge at 70, and there
        // it stays.
        assertEquals(70, spriteParams().x);
        // The value is stored positive because the sprite is on the left: 200 - 5 - 25 = 170.
        assertEquals(200 - 5 - 25, prefs().getInt("default_position", 0));
    }

    // When the screen size changes, a right-edge sprite moves to the new right edge and
    // its height scales.
    @Test
    public void rotationKeepsSpriteOnRightEdge() {
        showSprite();
        int y = spriteParams().y;
        int height = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        // Switching to landscape changes the display size, which the overlay handles after a
        // delay.
        RuntimeEnvironment.setQualifiers("+land");
        idle(600);
        int newHeight = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        assertNotEquals(height, newHeight);
        assertEquals(screenWidth(), spriteParams().x);
        // The height scales by ratio and truncates; for example, y 500 on a height of 1000 moving
        // to a height of 600 gives 300.
        assertEquals((int) ((float) y / height * newHeight), spriteParams().y);
    }

    // Foreground shape, touched colour when pressed, background behind, sized by
    // button_size and button_margin.
    @Test
    public void buttonsDrawTheirLook() {
        // Style 4 keeps only the square, button 2, so the sprite is one 40 pixel button.
        prefs().edit().putInt("button_style", 4).putInt("foreground_color", 0xFFFF0000).putInt("background_color", 0xFF0000FF)
                .putInt("touched_color", 0xFF00FF00).putInt("button_size", 40).putFloat("button_margin", 0.5f).apply();
        showSprite();
        assertEquals(40, sprite().getWidth());
        assertEquals(40, sprite().getHeight());
        Bitmap bitmap = drawSprite();
        assertEquals(0xFF0000FF, bitmap.getPixel(2, 2));
        // The centre shows the background, so the square is drawn as an outline, not filled.
        assertEquals(0xFF0000FF, bitmap.getPixel(20, 20));
        // The square's side is 40 * 0.5 = 20, from 10 to 30.
        assertEquals(0xFFFF0000, bitmap.getPixel(10, 20));
        // Pressing the square switches its background to the touched colour.
        spriteButton(2).setPressed(true);
        assertEquals(0xFF00FF00, drawSprite().getPixel(2, 2));
    }
}
