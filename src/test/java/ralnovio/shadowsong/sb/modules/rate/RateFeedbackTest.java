/*
 * Covers the rating screen and the feedback form. rate opens RateActivity, checks that opening
 * alone sets click_rate and that submit starts disabled, then rates and submits. The star count
 * decides whether feedback or the store page opens. The feedback test starts FeedbackServer with a
 * temporary file and waits for the form's send to land in it.
 */
package ralnovio.shadowsong.sb.modules.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RatingBar;

import com.back.goingback.backspace.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import feedback.FeedbackServer;
import ralnovio.shadowsong.sb.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class RateFeedbackTest extends AppTestBase {

    private RateActivity rate(float stars) {
        RateActivity activity = Robolectric.setupActivity(RateActivity.class);
        assertTrue(prefs().getBoolean("click_rate", false));
        assertFalse(activity.findViewById(R.id.rate_submit).isEnabled());
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(stars);
        activity.findViewById(R.id.rate_submit).performClick();
        return activity;
    }

    // Submit waits for a rating; fewer than 5 stars open FeedbackActivity.
    @Test
    public void lowRatingOpensFeedback() {
        // Three stars is below five, so feedback opens, the rated flag is stored and the rate
        // screen finishes.
        RateActivity activity = rate(3);
        assertTrue(prefs().getBoolean("is_already_rate", false));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // 5 stars open the store page.
    @Test
    public void fiveStarsOpenStore() {
        rate(5);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    // Empty content toasts and sends nothing; otherwise the form reaches the feedback
    // server, then the thank-you toast and the screen closes.
    @Test
    public void feedbackIsPostedToServer() throws Exception {
        File file = File.createTempFile("feedback", ".txt");
        // Deleting the empty temp file means only a received post can make it exist again.
        file.delete();
        HttpServer server = FeedbackServer.start(10316, file);
        try {
            FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
            activity.findViewById(R.id.submit).performClick();
            assertEquals(app.getString(R.string.please_input_feedback_content), ShadowToast.getTextOfLatestToast());
            // The file is still missing, so nothing was sent.
            assertFalse(file.exists());

            ((EditText) activity.findViewById(R.id.mail)).setText("me@example.com");
            ((EditText) activity.findViewById(R.id.content)).setText("Grüße & thanks");
            activity.findViewById(R.id.submit).performClick();
            // The send runs off the main thread. The loop polls up to 200 times 50 ms, which is 10
            // seconds, idling the main looper each time so the reply callback can finish the
            // activity.
            for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
                Thread.sleep(50);
                idle(0);
            }
            // Each field becomes a line, and the non-ASCII text and the ampersand must arrive
            // intact as UTF-8.
            assertEquals("mail: me@example.com\ncontent: Grüße & thanks\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(app.getString(R.string.thank_for_feedback), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        } finally {
            // The server is stopped with no delay and the file removed even when an assertion
            // fails, so a later run starts clean.
            server.stop(0);
            file.delete();
        }
    }
}
