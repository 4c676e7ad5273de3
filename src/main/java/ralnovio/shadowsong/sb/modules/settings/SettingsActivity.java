/*
 * Shows two switches, one for the notification and one for hiding its icon, saves changes to
 * shared preferences and updates the notification through SpriteUtils. loadSwitchStates reads the
 * starting values from AppPrefs, sets both switches, and only then attaches this activity as
 * listener, so restoring the state does not fire onCheckedChanged. onCheckedChanged dispatches by
 * view id to onNotificationChanged or onIconHideChanged. Both handlers read and write the private
 * "settings" preferences file.
 */
package ralnovio.shadowsong.sb.modules.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.back.goingback.backspace.R;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);

        loadSwitchStates();
    }

    private void loadSwitchStates() {
        SharedPreferences sharedPreferences = AppPrefs.getPrefs(this);
        // With nothing stored, the notification switch starts on and the hide-icon switch starts
        // off.
        boolean notiEnable = sharedPreferences.getBoolean("notification_enable", true);
        Switch notiSwitch = (Switch) findViewById(R.id.switch_notification);
        notiSwitch.setChecked(notiEnable);
        notiSwitch.setOnCheckedChangeListener(this);

        boolean notiIconHide = sharedPreferences.getBoolean("notification_icon_hide", false);
        Switch notiIconSwitch = (Switch) findViewById(R.id.switch_notification_icon);
        notiIconSwitch.setChecked(notiIconHide);
        notiIconSwitch.setOnCheckedChangeListener(this);
    }

    private void onNotificationChanged(boolean checked) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        // The sprite's enabled flag, defaulting to true, is read only so it can be passed to
        // showNotification when the switch is turned on.
        boolean enabled = sharedPreferences.getBoolean("enabled", true);
        sharedPreferences.edit().putBoolean("notification_enable", checked).apply();

        if (checked) {
            SpriteUtils.showNotification(getApplicationContext(), enabled);
        } else {
            SpriteUtils.cancelNotification(getApplicationContext());
        }
    }

    private void onIconHideChanged(boolean checked) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        // The new value is saved before the notification is reposted, so it is already stored when
        // showNotification runs.
        sharedPreferences.edit().putBoolean("notification_icon_hide", checked).apply();

        boolean enabled = sharedPreferences.getBoolean("enabled", true);
        boolean notiEnabled = sharedPreferences.getBoolean("notification_enable", true);

        Log.d("icon", "onNotificationIconChange: " + checked + " " + notiEnabled);

        // With notifications off there is no notification to redraw, so only the stored preference
        // changes.
        if (!notiEnabled) {
            Log.d("icon", "onNotificationIconChange: return");
            return;
        }

        SpriteUtils.showNotification(getApplicationContext(), enabled);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switch_notification) {
            onNotificationChanged(isChecked);
        } else if (buttonView.getId() == R.id.switch_notification_icon) {
            onIconHideChanged(isChecked);
        }
    }
}
