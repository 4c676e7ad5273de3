/*
 * Checks SpriteActivity's screen wiring end to end: tab and pager sync, the menu and rate buttons,
 * the overlay permission flow and the ad SDK calls. Each test opens a fresh activity through open,
 * which waits 500 ms because the permission dialog and the sprite appear only after that delay on
 * resume. Started activities are read back off the shadow application's queue. The overlay is the
 * singleton that AppTestBase resets, so what SpriteOverlay.getInstance shows belongs to the
 * current test only.
 */
package ralnovio.shadowsong.sb.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.back.goingback.backspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import ralnovio.shadowsong.sb.AppTestBase;
import ralnovio.shadowsong.sb.modules.rate.RateActivity;
import ralnovio.shadowsong.sb.modules.settings.SettingsActivity;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;
import ralnovio.shadowsong.sb.modules.theme.ThemeFragment;

@RunWith(RobolectricTestRunner.class)
public class SpriteActivityTest extends AppTestBase {

    private SpriteActivity open() {
        SpriteActivity activity = Robolectric.buildActivity(SpriteActivity.class).setup().get();
        // Without this wait, the delayed dialog or sprite would not exist yet when the assertions
        // run.
        idle(500);
        return activity;
    }

    private String nextActivity() {
        // Consumes the next queued start; throws a NullPointerException if the activity started
        // nothing.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    // The screen opens on the main page; the tabs switch pages and a swipe checks its tab.
    @Test
    public void tabsAndPagesFollowEachOther() {
        SpriteActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        RadioGroup tabs = activity.findViewById(R.id.radio_group_tab);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(adapter.getItem(0) instanceof SpriteSettingsFragment);
        // Clicking the radio moves the pager at once, with no idle needed.
        activity.findViewById(R.id.radio_theme).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(adapter.getItem(1) instanceof ThemeFragment);
        // The opposite direction: moving the pager must check the main radio.
        pager.setCurrentItem(0);
        assertEquals(R.id.radio_main, tabs.getCheckedRadioButtonId());
        assertEquals(0, pager.getCurrentItem());
    }

    // The menu button opens menu_settings; an item opens SettingsActivity.
    @Test
    public void menuOpensSettings() {
        open().findViewById(R.id.action_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(SettingsActivity.class.getName(), nextActivity());
    }

    // The rate button opens RateActivity, and is hidden once rated.
    @Test
    public void rateButtonOpensRateUntilRated() {
        open().findViewById(R.id.btn_rate).performClick();
        assertEquals(RateActivity.class.getName(), nextActivity());
        // The flag is read when the screen opens, so only the second open below sees it.
        prefs().edit().putBoolean("is_already_rate", true).apply();
        assertEquals(View.GONE, open().findViewById(R.id.btn_rate).getVisibility());
    }

    // Without the overlay permission the dialog asks for it; coming back with it shows the sprite.
    @Test
    public void overlayPermissionDialogAndReturn() {
        ShadowSettings.setCanDrawOverlays(false);
        SpriteActivity activity = open();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OverlayPermissionDialog.class.getName());
        // Clicking btn_negative is what sends the permission request checked below; the idle lets
        // the dialog finish dismissing.
        dialog.getDialog().findViewById(R.id.btn_negative).performClick();
        idle(0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4000, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        assertFalse(dialog.isAdded());
        assertFalse(SpriteOverlay.getInstance(app).isShowing());

        ShadowSettings.setCanDrawOverlays(true);
        // Permission is granted before the reply, and the sprite must be showing at once, without
        // idling.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(SpriteOverlay.getInstance(app).isShowing());
    }

    // Leaving within 500 ms shows no dialog; coming back again shows it only once.
    @Test
    public void permissionDialogOnlyWhileResumedAndOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<SpriteActivity> controller = Robolectric.buildActivity(SpriteActivity.class).setup();
        // Pausing before the 500 ms elapse must drop the pending dialog.
        controller.pause().stop();
        idle(500);
        // A full resume followed by a 500 ms wait is the one that should add the dialog.
        controller.restart().resume();
        idle(500);
        // A second resume while the dialog is already added must not add another.
        controller.pause().resume();
        idle(500);
        int dialogs = 0;
        // Counting fragments instead of looking one up by tag catches a duplicate added under the
        // same tag.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            dialogs += fragment instanceof OverlayPermissionDialog ? 1 : 0;
        }
        assertEquals(1, dialogs);
    }

    // With the permission, the sprite shows 500 ms after resume unless "enabled" is off.
    @Test
    public void overlayShowsOnResumeWhenEnabled() {
        open();
        assertTrue(sprite() != null);
        // The singleton outlives the first activity, so it is hidden before the second open to see
        // whether that open shows it again.
        SpriteOverlay.getInstance(app).hide();
        prefs().edit().putBoolean("enabled", false).apply();
        open();
        assertTrue(sprite() == null);
    }

    // The ad SDK calls reach the stand-in; a granted 3001 or 3002 request tells it.
    @Test
    public void adSdkCalls() {
        SpriteActivity activity = open();
        // 3001 granted, then 3002 denied and then granted; only the two grants may log
        // onPermissionGranted.
        activity.onRequestPermissionsResult(3001, new String[] {"a"}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(3002, new String[] {"a"}, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(3002, new String[] {"a"}, new int[] {PackageManager.PERMISSION_GRANTED});
        List<String> calls = new ArrayList<>();
        // Messages under this tag record the SDK calls in order; init, f and b come from opening
        // the screen.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZAndroidSDK")) {
            calls.add(item.msg);
        }
        assertEquals(java.util.Arrays.asList("init", "f", "b", "onPermissionGranted", "onPermissionGranted"), calls);
    }
}
