/*
 * Asks the user for a star rating and routes them by it: exactly five stars opens the store page
 * for this package, and anything lower opens FeedbackActivity. Opening the screen stores
 * click_rate in AppPrefs, and submitting stores is_already_rate. The submit button is enabled only
 * while the rating is above zero, and the activity finishes after either route.
 */
package ralnovio.shadowsong.sb.modules.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.back.goingback.backspace.R;

import ralnovio.shadowsong.sb.app.AppPrefs;
import ralnovio.shadowsong.sb.base.BaseActivity;

public class RateActivity extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    private static final String TAG = RateActivity.class.getSimpleName();
    private RatingBar ratingBar;
    private View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);

        submitButton = findViewById(R.id.rate_submit);
        submitButton.setOnClickListener(this);
        AppPrefs.getPrefs(this).edit().putBoolean("click_rate", true).apply();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        Log.d(TAG, "onRatingChanged: " + rating);
        // Any nonzero rating, even half a star, enables submit; clearing the rating back to zero
        // disables it again.
        if (rating > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rate_submit) {
            onSubmit();
        }
    }

    private void openMarket() {
        try {
            // If no installed app handles the market: URI, the exception is swallowed and nothing
            // opens, but onSubmit still finishes the activity.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
            startActivity(i);
        } catch(Exception e){
        }
    }

    private void onSubmit() {
        AppPrefs.getPrefs(this).edit().putBoolean("is_already_rate", true).apply();
        // The cast truncates, so 4.5 stars becomes 4 and goes to feedback; only a full five
        // reaches the store.
        int rating = (int) ratingBar.getRating();
        if (rating == 5) {
            openMarket();
        } else {
            openFeedback();
        }
        finish();
    }

    private void openFeedback() {
        startActivity(new Intent(this, FeedbackActivity.class));
    }
}
