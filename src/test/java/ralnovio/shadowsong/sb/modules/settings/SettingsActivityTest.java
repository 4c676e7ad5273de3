/*
 * Checks the settings screen's title and its two notification switches against the notification
 * that AppTestBase reads back by id.
 */
package ralnovio.shadowsong.sb.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.Switch;

import com.back.goingback.backspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralnovio.shadowsong.sb.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestBase {

    // Under a bar titled Settings, the notification switch shows or cancels the notification; hide-icon reposts it at
    // minimum priority while it is on, and is only stored while it is off.
    @Test
    public void notificationSwitches() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Settings", activity.getActionBar().getTitle().toString());
        Switch notification = activity.findViewById(R.id.switch_notification);
        Switch hideIcon = activity.findViewById(R.id.switch_notification_icon);
        // The notification switch starts on, so the notification exists before hide-icon is
        // flipped.
        assertTrue(notification.isChecked());
        hideIcon.setChecked(true);
        assertTrue(prefs().getBoolean("notification_icon_hide", false));
        assertEquals(Notification.PRIORITY_MIN, notification().priority);
        assertEquals("ON", notificationText());

        notification.setChecked(false);
        // Turning notifications off cancels the notification, and hide-icon off afterwards must
        // not repost it.
        assertNull(notification());
        hideIcon.setChecked(false);
        assertNull(notification());

        notification.setChecked(true);
        // Back on with hide-icon off, the notification is posted at maximum priority.
        assertEquals(Notification.PRIORITY_MAX, notification().priority);
    }
}
