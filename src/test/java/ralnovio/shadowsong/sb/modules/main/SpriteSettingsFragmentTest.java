/*
 * Drives each control of the main settings page and checks both the stored preference and its
 * visible effect on the sprite, the notification, dialogs or the started service. open builds
 * SpriteActivity and waits 500 ms for its delayed work. check flips a CompoundButton, which fires
 * its listener, then waits 400 ms. Effects that go through SpriteService are queued as
 * started-service intents and happen only when a test runs them with runNextStartedService or
 * runService. Billing and VIP state are set before open, because the page reads them while it is
 * being created.
 */
package ralnovio.shadowsong.sb.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.back.goingback.backspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralnovio.shadowsong.sb.AppTestBase;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;
import ralnovio.shadowsong.sb.modules.sprite.SpriteService;
import ralnovio.shadowsong.sb.modules.util.VipPrefs;

@RunWith(RobolectricTestRunner.class)
public class SpriteSettingsFragmentTest extends AppTestBase {
    private SpriteActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(SpriteActivity.class).setup().get();
        idle(500);
    }

    private void check(int id, boolean checked) {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
        // Waiting 400 ms lets posted work, such as a snap, finish before the assertions read the
        // sprite.
        idle(400);
    }

    // The enable switch on stores enabled and starts SpriteService (sprite shown, notification
    // ON) and asks for the accessibility service; off hides the sprite and the notification
    // reads OFF.
    @Test
    public void enableSwitch() {
        setAccessibility(false);
        open();
        // Accessibility is off, so opening shows its prompt. It is dismissed so the later check
        // can tell a new dialog from this one.
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        check(R.id.switch_enable, false);
        assertFalse(prefs().getBoolean("enabled", true));
        assertTrue(sprite() == null);
        // peek leaves the intent queued, so runNextStartedService below still runs it.
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals("action_recheck_enable", intent.getAction());
        // The notification text changes only once the service handles the queued intent.
        runNextStartedService();
        assertEquals("OFF", notificationText());

        check(R.id.switch_enable, true);
        assertTrue(prefs().getBoolean("enabled", false));
        runNextStartedService();
        assertTrue(sprite() != null);
        assertEquals("ON", notificationText());
        // Accessibility is still off, so turning the sprite on asks again with a new dialog.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // A tap on a sprite button vibrates only while vibrate is on.
    @Test
    public void vibrateSwitch() {
        // With accessibility on, the tap runs its action instead of sending the user to the
        // accessibility settings.
        setAccessibility(true);
        open();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        check(R.id.switch_vibrate, false);
        spriteButton(2).performClick();
        // The shadow vibrator reports the last vibration length: 0 means none and 1 is the 1 ms
        // tap pulse.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        check(R.id.switch_vibrate, true);
        spriteButton(2).performClick();
        assertEquals(1, shadowOf(vibrator).getMilliseconds());
    }

    // Switching attach-to-edge on snaps a showing sprite at once, and does not fail
    // without one.
    @Test
    public void attachToEdgeSnapsShowingSprite() {
        // With enabled off, no sprite shows on open, so the first two toggles run with no sprite
        // window.
        prefs().edit().putBoolean("attached_to_edge", false).putBoolean("enabled", false).apply();
        open();
        check(R.id.switch_adhere, true);
        check(R.id.switch_adhere, false);
        SpriteOverlay.getInstance(app).show();
        idle(0);
        // Changing the live params puts the sprite at x 100, nearer the left edge, so switching
        // attach on must snap it to 0.
        spriteParams().x = 100;
        check(R.id.switch_adhere, true);
        assertTrue(prefs().getBoolean("attached_to_edge", false));
        assertEquals(0, spriteParams().x);
    }

    // While locked the sprite can't be dragged.
    @Test
    public void lockSwitchStopsDrag() {
        open();
        check(R.id.switch_lock_position, true);
        int x = spriteParams().x;
        int y = spriteParams().y;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at x 5, then move and up at (100, 100). This is far past the drag threshold, so
            // only the lock can keep the window still.
            sprite().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 5 : 100, 100, 0));
        }
        idle(400);
        assertEquals(x, spriteParams().x);
        assertEquals(y, spriteParams().y);
    }

    // The checkboxes store the bitmask and the sprite shows just those buttons.
    @Test
    public void buttonCheckboxes() {
        open();
        // The default 7 has all three bits set; clearing mid leaves 5, so mid is the bit worth 2
        // and the circle, button 1, is hidden.
        check(R.id.check_mid, false);
        assertEquals(5, prefs().getInt("button_style", 7));
        assertEquals(View.VISIBLE, spriteButton(0).getVisibility());
        assertEquals(View.GONE, spriteButton(1).getVisibility());
        assertEquals(View.VISIBLE, spriteButton(2).getVisibility());
        check(R.id.check_back, false);
        check(R.id.check_fourth, false);
        // Back and fourth hold the remaining bits, 1 and 4, so clearing both gives 0.
        assertEquals(0, prefs().getInt("button_style", 7));
        assertEquals(View.GONE, spriteButton(0).getVisibility());
        assertEquals(View.GONE, spriteButton(2).getVisibility());
        // With every button gone, the sprite measures to zero height.
        assertEquals(0, sprite().getMeasuredHeight());
    }

    // The orientation radios store button_orientation and lay the buttons out that way.
    @Test
    public void orientationRadios() {
        open();
        activity.findViewById(R.id.radio_horizontal).performClick();
        idle(0);
        // Each getInt default is the opposite value, so a missing key fails the assertion instead
        // of passing by default.
        assertEquals(0, prefs().getInt("button_orientation", 1));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) sprite().getChildAt(0)).getOrientation());
        // Three square buttons in a row make the sprite three times as wide as it is tall.
        assertEquals(3 * sprite().getMeasuredHeight(), sprite().getMeasuredWidth());
        activity.findViewById(R.id.radio_vertical).performClick();
        idle(0);
        assertEquals(1, prefs().getInt("button_orientation", 0));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) sprite().getChildAt(0)).getOrientation());
    }

    // Rate us opens the store page.
    @Test
    public void rateUsOpensMarket() {
        open();
        activity.findViewById(R.id.btn_rate_us).performClick();
        // The store link targets this app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    // With the accessibility service off a dialog asks for it; its positive button opens
    // the settings. With it on, no dialog.
    @Test
    public void accessibilityDialog() {
        setAccessibility(true);
        open();
        // Robolectric clears the latest dialog between tests, so null here means this open showed
        // none.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        setAccessibility(false);
        // A second open with accessibility off must show the prompt.
        open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    // Unpaid, nothing is offered and a purchase toasts "support".
    @Test
    public void removeAdsUnpaid() {
        open();
        View purchase = activity.findViewById(R.id.layout_purchase);
        // No product is listed, so the offer stays hidden.
        assertEquals(View.GONE, purchase.getVisibility());
        // performClick still runs on a gone view, which lets the test reach the unpaid path
        // directly.
        purchase.performClick();
        assertEquals(app.getString(R.string.support), ShadowToast.getTextOfLatestToast());
        assertFalse(VipPrefs.isVip(app));
    }

    // A listed product shows as "title (price)"; owned, a tap makes the user VIP and
    // hides the offer.
    @Test
    public void removeAdsOwned() {
        // Listed before open, because the page queries products while it is being created.
        BillingClient.listProduct("remove_ad", "Remove ads", "$0.99");
        open();
        View purchase = activity.findViewById(R.id.layout_purchase);
        assertEquals(View.VISIBLE, purchase.getVisibility());
        assertEquals("Remove ads ($0.99)", ((TextView) activity.findViewById(R.id.text_purchase)).getText().toString());
        // Ownership is set after the offer is shown, so the tap finds the product already owned.
        BillingClient.setOwned("remove_ad");
        purchase.performClick();
        assertTrue(VipPrefs.isVip(app));
        assertEquals(View.GONE, purchase.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.remove_ad_purchase_layout).getVisibility());
        assertEquals(app.getString(R.string.remove_ad_success), ShadowToast.getTextOfLatestToast());
    }

    // A VIP user is not offered the product.
    @Test
    public void removeAdsNotOfferedToVip() {
        BillingClient.listProduct("remove_ad", "Remove ads", "$0.99");
        // VIP is stored before open, so the page never shows the offer.
        VipPrefs.setVip(app, true);
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_purchase).getVisibility());
    }

    // The enable switch follows "enabled" when the notification toggles it.
    @Test
    public void enableSwitchFollowsNotificationToggle() {
        open();
        // The toggle starts from the default, enabled true, so it ends false; the switch must
        // update without reopening the page.
        runService(new Intent(app, SpriteService.class).setAction("action_toggle_sprite"));
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_enable)).isChecked());
    }
}
