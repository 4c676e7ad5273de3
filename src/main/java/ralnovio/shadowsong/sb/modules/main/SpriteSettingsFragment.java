/*
 * Shows and saves the settings for a floating button overlay, and sells one in-app product,
 * "remove_ad". Switch, check box and radio states are read from AppPrefs shared preferences in
 * onCreateView, and each change is written back at once; SpriteOverlay or SpriteService is then
 * told so the running overlay follows. Billing starts in onActivityCreated: setupBilling connects,
 * querySkuDetails fills in the purchase row, launchPurchase starts the flow, and both
 * onPurchasesUpdated and an already-owned result end in markAdsRemoved. The prefs field is set in
 * onCreateView and used by onResume and onPause, so the view must be created before the fragment
 * resumes.
 */
package ralnovio.shadowsong.sb.modules.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.back.goingback.backspace.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.base.BaseDialogFragment;
import ralnovio.shadowsong.sb.base.BaseFragment;
import ralnovio.shadowsong.sb.modules.sprite.SpriteOverlay;
import ralnovio.shadowsong.sb.modules.sprite.SpriteService;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;
import ralnovio.shadowsong.sb.modules.util.Tracker;
import ralnovio.shadowsong.sb.modules.util.VipPrefs;

public class SpriteSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener, PurchasesUpdatedListener {

    /**
     * Mirrors the "enabled" preference: it is loaded in onCreate and updated whenever the enable
     * switch is flipped.
     */
    private boolean enabled;

    /**
     * Kept as a field so preferenceListener can update the switch when the preference changes
     * elsewhere.
     */
    private SwitchCompat enableSwitch;
    private AppCompatCheckBox backStyleCheck;
    private AppCompatCheckBox midStyleCheck;
    private AppCompatCheckBox fourthStyleCheck;
    /**
     * Null until setupBilling runs in onActivityCreated, which is why onDestroy checks it before
     * ending the connection.
     */
    private BillingClient billingClient;
    private RelativeLayout purchaseLayout;
    /**
     * The clickable purchase row. It is made visible only once product details for "remove_ad"
     * arrive, and hidden again by markAdsRemoved.
     */
    private View purchaseView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadEnabledState();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sprite, container, false);
        // Each call sets a switch from its preference key, using the given default when the key is
        // absent, and routes later changes to onCheckedChanged, which maps the view id back to the
        // same key.
        bindSwitch(rootView, "enabled", true, R.id.switch_enable);
        bindSwitch(rootView, "vibrate_enable", true, R.id.switch_vibrate);
        bindSwitch(rootView, "attached_to_edge", true, R.id.switch_adhere);
        bindSwitch(rootView, "lock_position", false, R.id.switch_lock_position);
        initViews(rootView);
        rootView.findViewById(R.id.btn_rate_us).setOnClickListener(this);
        enableSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_enable);
        backStyleCheck = (AppCompatCheckBox) rootView.findViewById(R.id.check_back);
        midStyleCheck = (AppCompatCheckBox) rootView.findViewById(R.id.check_mid);
        fourthStyleCheck = (AppCompatCheckBox) rootView.findViewById(R.id.check_fourth);
        SharedPreferences prefs = AppPrefs.getPrefs(getContext());
        // Must be set here, because onResume registers the listener on this field and onCreateView
        // runs before onResume.
        this.prefs = prefs;
        // Bit mask of the shown buttons: 1 = back, 2 = mid, 4 = fourth
        int value = prefs.getInt("button_style", 7);
        // With the default 7 all three boxes start checked; a stored 5 (1 | 4) checks back and
        // fourth and leaves mid unchecked.
        backStyleCheck.setChecked((value & 1) != 0);
        midStyleCheck.setChecked((value & (1 << 1)) != 0);
        fourthStyleCheck.setChecked((value & (1 << 2)) != 0);
        // Listeners are attached only after the initial setChecked calls, so loading the state
        // does not write the mask back or reload the theme.
        backStyleCheck.setOnCheckedChangeListener(this);
        midStyleCheck.setOnCheckedChangeListener(this);
        fourthStyleCheck.setOnCheckedChangeListener(this);
        final RadioGroup group = (RadioGroup) rootView.findViewById(R.id.radio_group_orientation);
        // The default 1 means vertical. Any stored value other than 1 selects horizontal.
        final int orientation = prefs.getInt("button_orientation", 1);
        if (orientation == 1) {
            group.check(R.id.radio_vertical);
        } else {
            group.check(R.id.radio_horizontal);
        }
        // Attached after check() so the initial selection does not trigger a save and reloadTheme.
        group.setOnCheckedChangeListener(this);
        purchaseLayout = (RelativeLayout) rootView.findViewById(R.id.remove_ad_purchase_layout);
        purchaseView = rootView.findViewById(R.id.layout_purchase);
        purchaseView.setOnClickListener(this);
        return rootView;
    }

    private void initViews(View view) {

    }


    /**
     * Returns silently when the layout has no view with this id, so a missing switch leaves its
     * preference untouched.
     */
    private void bindSwitch(View rootView, String settingsKey, boolean defaultValue, int viewId) {
        final SwitchCompat switchView = (SwitchCompat) rootView.findViewById(viewId);
        if (switchView == null) {
            return;
        }
        final Context context = getContext();
        final SharedPreferences prefs = AppPrefs.getPrefs(context);
        switchView.setChecked(prefs.getBoolean(settingsKey, defaultValue));
        switchView.setOnCheckedChangeListener(this);
    }

    private void loadEnabledState() {
        final SharedPreferences prefs = AppPrefs.getPrefs(getActivity());
        enabled = prefs.getBoolean("enabled", true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("button", "onActivityCreated: " + enabled);
        setupBilling();
        // When the accessibility service is off, a prompt is shown. Errors from showing it are
        // printed and ignored, so the screen still opens without the prompt.
        if (!SpriteUtils.isAccessibilityEnabled(getContext())) {
            AccessibilityDialogFragment dialogFragment = new AccessibilityDialogFragment();
            try {
                dialogFragment.show(getFragmentManager(), AccessibilityDialogFragment.class.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Context context = buttonView.getContext();
        final int viewId = buttonView.getId();
        // Both branches save the flag first and then send action_recheck_enable to SpriteService,
        // so the service acts on the new value. When the overlay is turned off, it is also hidden
        // directly first.
        if (viewId == R.id.switch_enable) {
            AppPrefs.getPrefs(context).edit().putBoolean("enabled", isChecked).apply();
            enabled = isChecked;
            if (isChecked) {
                final Intent intent = new Intent(getActivity(), SpriteService.class);
                intent.setAction("action_recheck_enable");
                context.startService(intent);
                if (!SpriteUtils.isAccessibilityEnabled(context)) {
                    AccessibilityDialogFragment dialogFragment = new AccessibilityDialogFragment();
                    dialogFragment.show(getFragmentManager(), AccessibilityDialogFragment.class.getName());
                }
            } else {
                SpriteOverlay.getInstance(context).hide();
                final Intent intent = new Intent(context, SpriteService.class);
                intent.setAction("action_recheck_enable");
                context.startService(intent);
            }
        } else if (viewId == R.id.switch_vibrate) {
            AppPrefs.getPrefs(getContext()).edit().putBoolean("vibrate_enable", isChecked).apply();
        } else if (viewId == R.id.switch_adhere) {
            AppPrefs.getPrefs(getContext()).edit().putBoolean("attached_to_edge", isChecked).apply();
            // The button is snapped to the edge only when the option is turned on and the overlay
            // is currently showing. Turning the option off does not move the button.
            if (isChecked && SpriteOverlay.getInstance(getContext()).isShowing()) {
                SpriteOverlay.getInstance(getContext()).getFloatingLayout().snapToEdge();
            }
        } else if (viewId == R.id.switch_lock_position) {
            AppPrefs.getPrefs(getContext()).edit().putBoolean("lock_position", isChecked).apply();
        } else if (viewId == R.id.check_fourth || viewId == R.id.check_mid || viewId == R.id.check_back) {
            int value = 0;
            if (backStyleCheck.isChecked()) {
                value |= 1;
            }
            if (midStyleCheck.isChecked()) {
                value |= 1 << 1;
            }
            if (fourthStyleCheck.isChecked()) {
                value |= 1 << 2;
            }
            AppPrefs.getPrefs(getContext()).edit().putInt("button_style", value).apply();
            // Reloading the theme applies the new button set to the live overlay straight away.
            SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
        }
    }

    private void openMarketPage() {
        try {
            // Opens the store page for this app's own package. If no activity can handle the
            // market URI, the exception is swallowed and the click does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_rate_us) {
            openMarketPage();
        } else if (id == R.id.layout_purchase) {
            launchPurchase();
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Orientation: 0 = horizontal, 1 = vertical
        if (checkedId == R.id.radio_horizontal) {
            // Both branches store the value and reload the overlay theme, so the new orientation
            // shows immediately.
            AppPrefs.getPrefs(getContext()).edit().putInt("button_orientation", 0).apply();
            SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
        } else if (checkedId == R.id.radio_vertical) {
            AppPrefs.getPrefs(getContext()).edit().putInt("button_orientation", 1).apply();
            SpriteOverlay.getInstance(getContext()).getFloatingLayout().reloadTheme();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed and is removed in onPause,
        // so changes made elsewhere update the switch only while the screen is visible.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    private SharedPreferences prefs;

    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("enabled".equals(key)) {
                final boolean enabled = sharedPreferences.getBoolean(key, true);
                // The change listener is detached while the switch is set, so this programmatic
                // update does not re-enter onCheckedChanged. Otherwise the preference would be
                // saved again and the service restarted.
                enableSwitch.setOnCheckedChangeListener(null);
                enableSwitch.setChecked(enabled);
                enableSwitch.setOnCheckedChangeListener(SpriteSettingsFragment.this);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d("button", "onPurchasesUpdated: " + responseCode + " " + (purchases == null));
        // Only an OK result with a non-null list counts. A purchase of "remove_ad", or Google
        // Play's static test product "android.test.purchased", is tracked and unlocks the VIP
        // state.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d("button", "onPurchasesUpdated: " + purchase.getOriginalJson());
                if (purchase.getSku().equals("remove_ad") || purchase.getSku().equals("android.test.purchased")) {
                    Tracker.track("billing", "buy_vip", purchase.getSku());
                    markAdsRemoved();
                }
            }
        }
    }

    /**
     * Hides both purchase views, persists the VIP flag through VipPrefs and confirms with a toast.
     * It is called from the purchase callback and from the already-owned path.
     */
    private void markAdsRemoved() {
        purchaseLayout.setVisibility(View.GONE);
        VipPrefs.setVip(getContext(), true);
        purchaseView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), R.string.remove_ad_success, Toast.LENGTH_SHORT).show();
    }

    private void setupBilling() {
        billingClient = BillingClient.newBuilder(getContext())
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d("button", "onBillingSetupFinished: " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Users who are already VIP get no product query, so the purchase row is never
                    // revealed for them.
                    if (VipPrefs.isVip(getContext())) {
                        return;
                    }
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("button", "onBillingServiceDisconnected: ");
            }
        });
    }

    private void querySkuDetails() {
        // Asks for a single in-app product, "remove_ad". Only that id is acted on in the response.
        List<String> skuIds = new ArrayList<>();
        skuIds.add("remove_ad");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuIds).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d("button", "onSkuDetailsResponse: " + skuDetails.getSku());

                        if (skuDetails.getSku().equals("remove_ad")) {
                            // The row text is built as "title (price)" from the store's localized
                            // details.
                            purchaseView.setVisibility(View.VISIBLE);
                            ((TextView)purchaseView.findViewById(R.id.text_purchase)).setText(String.format(Locale.getDefault(), "%s (%s)", skuDetails.getTitle(), skuDetails.getPrice()));
                            Log.d("button", "skuDetailsList: " + skuDetails.getDescription() + skuDetails.getTitle() + skuDetails.getSku() + skuDetails.getPrice());
                        }

                    }
                }
            }
        });
    }

    private void launchPurchase() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku("remove_ad")
                .setType(BillingClient.SkuType.INAPP)
                .build();

        // The returned code covers only the launch. The result of the purchase itself arrives
        // later in onPurchasesUpdated.
        int code = billingClient.launchBillingFlow(getActivity(), flowParams);
        Log.d("button", "doPurchase: " + code);
        // An already-owned result is treated like a completed purchase. Any other non-OK code only
        // shows a toast.
        if (code == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            Toast.makeText(getContext(), R.string.sample_title, Toast.LENGTH_SHORT).show();
            markAdsRemoved();
        } else if (code != BillingClient.BillingResponse.OK) {
            Toast.makeText(getActivity(), R.string.support, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Declared as a public static nested class, so the fragment manager can recreate the dialog on
     * its own.
     */
    public static final class AccessibilityDialogFragment extends BaseDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.str_information);
            builder.setMessage(R.string.setup_accessibility_message_new);
            builder.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.to_enable,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button opens the system accessibility settings. The
                            // cancel button only dismisses the dialog.
                            final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivity(intent);
                        }
                    });
            return builder.create();
        }
    }
}
