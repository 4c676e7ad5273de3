/*
 * Manages one floating button drawn over other apps through WindowManager, kept as a process-wide
 * singleton. show adds the FloatingLayout at a stored edge position and starts a 500 ms polling
 * loop on the handler; hide removes the view and stops the loop. The showing flag prevents a
 * second add or remove. A tap triggers a global back action through the accessibility service
 * passed to setAccessibilityService, or opens the accessibility settings when accessibility is
 * off. performHome and performRecents use the same service for other callers.
 */
package ralnovio.shadowsong.sb.modules.sprite;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.back.goingback.backspace.R;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;

public class SpriteOverlay implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    /**
     * True from a successful show until the next hide; read by screenChecker and by callers
     * through isShowing.
     */
    private boolean showing;
    private static SpriteOverlay instance;
    /**
     * A Handler built with no arguments binds to the constructing thread's looper, so the first
     * getInstance call must come from a thread that has one.
     */
    private Handler handler;

    private FloatingLayout floatingLayout;
    private WindowManager windowManager;
    private AccessibilityService accessibilityService;
    /**
     * Last known display size in pixels; screenChecker compares the current metrics with these to
     * detect a rotation or resize.
     */
    private int screenHeight;
    private int screenWidth;

    private SpriteOverlay(Context context) {
        floatingLayout = new FloatingLayout(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.context = context;

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;


        handler = new Handler();
    }

    // Polls the screen size and keeps the sprite on its edge after rotation or resize.
    private Runnable screenChecker = new Runnable() {
        @Override
        public void run() {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);

            if (dm.widthPixels != screenWidth || dm.heightPixels != screenHeight) {
                if (showing) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingLayout.getLayoutParams();
                    // A right-edge sprite sits at x = screen width; one left mid-screen stays put.
                    if (params.x >= screenWidth) {
                        params.x = dm.widthPixels;
                    }

                    // y is rescaled in proportion to the height: y = 800 on a 1920-pixel-tall
                    // screen becomes 800 / 1920 * 1080 = 450 on a 1080-pixel-tall one.
                    params.y = (int) ((float) params.y / screenHeight * dm.heightPixels);
                    windowManager.updateViewLayout(floatingLayout, params);
                }

                // The stored size is updated even while hidden, so the next comparison starts from
                // the current display.
                screenHeight = dm.heightPixels;
                screenWidth = dm.widthPixels;
            }

            // The runnable reposts itself every 500 ms until hide removes it with removeCallbacks.
            handler.postDelayed(this, 500);
        }
    };

    public synchronized void show() {
        // Without overlay permission the call returns quietly and showing stays false.
        if (!SpriteUtils.canDrawOverlays(context)) {
            return;
        }

        Log.d("button", "showSprite");
        if (showing) {
            return;
        }
        handler.postDelayed(screenChecker, 500);
        showing = true;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // A negative stored position means the sprite sits on the right edge.
        int defaultPosition = AppPrefs.getPrefs(context).getInt("default_position", -screenHeight / 2);
        int defaultXPosition = defaultPosition < 0 ? screenWidth : 0;
        params.x = defaultXPosition;
        params.y = Math.abs(defaultPosition);

        Log.d("button", "showSprite: " + defaultXPosition + " " + defaultPosition);
        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the button to the windows behind it.
        params.flags = overlayFlags();
        params.type = windowType();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.RGBA_8888;

        windowManager.addView(floatingLayout, params);
        // Listeners are set again on every show; each call replaces the earlier listener with this
        // same instance.
        floatingLayout.setOnClickListener(this);
        floatingLayout.setOnLongClickListener(this);
    }

    public synchronized void hide() {
        if (!showing) {
            return;
        }
        // The poll is stopped before the view is removed, so no later run calls updateViewLayout
        // on a view that is no longer attached.
        handler.removeCallbacks(screenChecker);

        showing = false;
        windowManager.removeView(floatingLayout);
    }

    /**
     * The first caller's context is kept for the life of the process; contexts passed in later
     * calls are ignored.
     */
    public static synchronized SpriteOverlay getInstance(Context context) {
        if (instance == null) {
            instance = new SpriteOverlay(context);
        }

        return instance;
    }

    @Override
    public void onClick(View v) {
        Log.i("button", "onClick: onSprite Click");

        if (checkAccessibility()) {
            performBack();
        }
    }

    /**
     * Returns true when accessibility is enabled. Otherwise it opens the system accessibility
     * settings, adding NEW_TASK because the stored context may not be an activity, shows a hint
     * toast and returns false.
     */
    public boolean checkAccessibility() {
        if (!SpriteUtils.isAccessibilityEnabled(context)) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Toast.makeText(context, R.string.setup_accessibility_message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Chooses the overlay window type by API level: TYPE_PHONE on level 25 and above, while on
     * lower levels the choice between TYPE_PHONE and TYPE_TOAST also depends on a device check in
     * SpriteUtils.
     */
    private static int windowType() {
        if (Build.VERSION.SDK_INT >= 25) {
            return WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (SpriteUtils.isXiaomi()) {
                return WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                return WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            if (SpriteUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return WindowManager.LayoutParams.TYPE_TOAST;
            }
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    private static int overlayFlags() {
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    /**
     * These do nothing until SpriteAccessibilityService has connected and registered itself, so
     * before then a tap with accessibility enabled has no effect.
     */
    public void performBack() {
        if (accessibilityService != null) {
            accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        }
    }

    public void performRecents() {
        if (accessibilityService != null) {
            accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
        }
    }

    public void performHome() {
        if (accessibilityService != null) {
            accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
        }
    }

    public void setAccessibilityService(AccessibilityService service) {
        this.accessibilityService = service;
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public boolean onLongClick(View v) {
        checkAccessibility();
        // Returning false leaves the long press unconsumed, so on release the view can still
        // deliver onClick as well.
        return false;
    }

    public FloatingLayout getFloatingLayout() {
        return floatingLayout;
    }
}
