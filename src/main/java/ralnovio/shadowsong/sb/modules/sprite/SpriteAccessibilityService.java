/*
 * Registers itself with the SpriteOverlay singleton when the system connects it, which is what
 * lets the overlay perform global back, home and recents actions. It then starts SpriteService if
 * SpriteUtils reports accessibility as enabled. The event and interrupt callbacks are left empty.
 */
package ralnovio.shadowsong.sb.modules.sprite;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import ralnovio.shadowsong.sb.modules.util.SpriteUtils;

public class SpriteAccessibilityService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d("sprite", "onServiceConnected");
        SpriteOverlay.getInstance(getApplicationContext()).setAccessibilityService(this);
        if (SpriteUtils.isAccessibilityEnabled(getApplicationContext())) {
            startService(new Intent(this, SpriteService.class));
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }
}
