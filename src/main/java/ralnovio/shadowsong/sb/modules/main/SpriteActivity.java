/*
 * Hosts a two-page pager, with a settings page and a theme page, kept in step with a radio-group
 * tab bar, plus a popup menu that leads to settings and a rate button. Each resume schedules a
 * task 500 ms later that shows OverlayPermissionDialog when overlays are not allowed. The same
 * task shows the SpriteOverlay when the "enabled" preference is on. The dialog returns through
 * onActivityResult with code 4000, which shows the overlay again once the permission is granted.
 * The activity also receives billing purchase updates, which it only logs.
 */
package ralnovio.shadowsong.sb.modules.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.back.goingback.backspace.R;
import com.greme.A;
import com.greme.ZAndroidSDK;

import java.util.List;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.base.BaseActivity;
import ralnovio.shadowsong.sb.modules.rate.RateActivity;
import ralnovio.shadowsong.sb.modules.settings.SettingsActivity;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;
import ralnovio.shadowsong.sb.modules.theme.ThemeFragment;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;

public class SpriteActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, PurchasesUpdatedListener {

    private ViewPager   pager;
    private RadioGroup radioGroup;
    /**
     * Carries the delayed resume task; onPause removes everything queued on it.
     */
    private Handler     handler;

    /**
     * Request codes 3001 and 3002 are handled the same way. ZAndroidSDK.onPermissionGranted runs
     * only when at least one result came back and the first is granted; an empty result array, as
     * after an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 3001:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ZAndroidSDK.onPermissionGranted(this);
                break;
            }

            case 3002:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ZAndroidSDK.onPermissionGranted(this);
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZAndroidSDK.init(this);
        A.f(this);
        A.b(this);
        handler = new Handler();
        setContentView(R.layout.activity_sprite);
        View action = findViewById(R.id.action_menu);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(this);

        // Page 0 matches radio_main and page 1 matches radio_theme; onCheckedChanged and
        // onPageSelected both depend on this order.
        final SpritePagerAdapter adapter = new SpritePagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        this.pager = pager;

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_tab);
        radioGroup.setOnCheckedChangeListener(this);
        this.radioGroup = radioGroup;
        View rate = findViewById(R.id.btn_rate);
        // Once is_already_rate is set the button is hidden and gets no listener; otherwise a click
        // opens RateActivity.
        if (SpriteUtils.isRated(getApplicationContext())) {
            rate.setVisibility(View.GONE);
        } else {
            rate.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOverlayPermissionDialog();
                SharedPreferences prefs = AppPrefs.getPrefs(getApplicationContext());
                // The preference defaults to true, so the overlay is shown on first launch before
                // the user changes any setting.
                if (prefs.getBoolean("enabled", true)) {
                    SpriteOverlay manager = SpriteOverlay.getInstance(getApplicationContext());
                    manager.show();
                }
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The check posted by onResume is dropped here; the next onResume posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    private void showOverlayPermissionDialog() {
        // A dialog that is still added from an earlier resume is not shown twice.
        if (!SpriteUtils.canDrawOverlays(getApplicationContext())
                && getSupportFragmentManager().findFragmentByTag(OverlayPermissionDialog.class.getName()) == null) {
            OverlayPermissionDialog fragment = new OverlayPermissionDialog();
            fragment.show(getSupportFragmentManager(), OverlayPermissionDialog.class.getName());
        }
    }

    /**
     * Code 4000 is the one OverlayPermissionDialog uses. resultCode is not read; the permission is
     * queried directly, and the overlay is shown only if it is both enabled and granted. Other
     * codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4000) {
            SharedPreferences prefs = AppPrefs.getPrefs(getApplicationContext());

            if (prefs.getBoolean("enabled", true) && SpriteUtils.canDrawOverlays(getApplicationContext())) {
                SpriteOverlay manager = SpriteOverlay.getInstance(getApplicationContext());
                manager.show();
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Only action_menu and btn_rate get this listener, and btn_rate only while the app is not
        // yet rated.
        switch (v.getId()) {
            case R.id.action_menu:
                showMenu(v);
                break;
            case R.id.btn_rate:
                startActivity(new Intent(this, RateActivity.class));
                break;
        }
    }

    private void showMenu(View v) {
        final PopupMenu menu = new PopupMenu(this, v);
        menu.getMenuInflater().inflate(R.menu.menu_settings, menu.getMenu());
        // The clicked item is not inspected, so every entry of menu_settings opens
        // SettingsActivity; returning true marks the click as handled.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(SpriteActivity.this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });
        menu.show();
    }

    /**
     * Ids other than the two tabs leave the pager where it is.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_main) {
            pager.setCurrentItem(0);
        } else if (checkedId == R.id.radio_theme) {
            pager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The listener is detached while the matching tab is checked from code, so that check does
        // not call onCheckedChanged and set the pager item again. Any position other than 0
        // selects the theme tab.
        radioGroup.setOnCheckedChangeListener(null);
        if (position == 0) {
            radioGroup.check(R.id.radio_main);
        } else {
            radioGroup.check(R.id.radio_theme);
        }
        radioGroup.setOnCheckedChangeListener(SpriteActivity.this);
    }

    /**
     * Both fragments are created once in the constructor. getItem returns those same instances,
     * and the count is always 2.
     */
    private final class SpritePagerAdapter extends FragmentPagerAdapter {

        private Fragment[] fragments = new Fragment[2];

        public SpritePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments[0] = new SpriteSettingsFragment();
            fragments[1] = new ThemeFragment();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }

    // Iap purchase notifications
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // In the billing library, 0 means OK and 1 means the user cancelled. A code of 0 with a
        // null list falls through to the last branch and only logs the code.
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == 1) {
            Log.d("purchase", "onPurchasesUpdated: user cancelled");
        } else {
            Log.d("purchase", "onPurchasesUpdated: " + responseCode);
        }
    }

    /**
     * Only logs the purchase's original JSON under the purchase tag; nothing is stored or
     * acknowledged here.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d("purchase", "handlePurchase: " + purchase.getOriginalJson());
    }
}
