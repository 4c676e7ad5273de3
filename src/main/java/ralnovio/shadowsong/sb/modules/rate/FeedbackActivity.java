/*
 * Collects an optional mail address and required feedback text, then posts them to a fixed server
 * as a URL-encoded form body. The submit button calls submitFeedback. It stops with a toast when
 * the content is empty; otherwise it starts an AsyncTask on the thread pool executor. The task
 * shows a progress dialog in onPreExecute and sends the form off the main thread. In onPostExecute
 * it dismisses the dialog, thanks the user and closes the activity.
 */
package ralnovio.shadowsong.sb.modules.rate;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.back.goingback.backspace.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ralnovio.shadowsong.sb.base.BaseActivity;
import ralnovio.shadowsong.sb.modules.util.SpriteUtils;

public class FeedbackActivity extends BaseActivity {
    EditText mailField;
    EditText contentField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.feedback);

        mailField = (EditText) findViewById(R.id.mail);
        contentField = (EditText) findViewById(R.id.content);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        final String mail = mailField.getText().toString();
        final String content = contentField.getText().toString();
        // Only the content is checked, so an empty mail is still sent, as "mail=" with no value.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.please_input_feedback_content, Toast.LENGTH_SHORT).show();
            return;
        }

        // THREAD_POOL_EXECUTOR lets this upload run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new AsyncTask<Void, Void, String>() {
            ProgressDialog progressDialog;
            @Override
            protected String doInBackground(Void... params) {
                return sendFeedback(params);
            }

            @Override
            protected void onPostExecute(String s) {
                showResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(FeedbackActivity.this, null, getString(R.string.waiting));
            }

            // Both values are URL-encoded, so an & or = in user text cannot split the form fields;
            // for example, content "a&b" is sent as "a%26b".
            protected String sendFeedback(Void... params) {
                try {
                    return SpriteUtils.postData("http://feedback.example:10316/lock4whatsapp/feedback",
                            String.format("mail=%s&content=%s", URLEncoder.encode(mail, "UTF-8"),
                                    URLEncoder.encode(content, "UTF-8")).getBytes());
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }

            // The response string is not inspected, so the dialog is dismissed, the thank-you
            // toast shown and the activity finished whether the post returned a body or null.
            protected void showResult(String s) {
                progressDialog.dismiss();
                Toast.makeText(FeedbackActivity.this, R.string.thank_for_feedback, Toast.LENGTH_SHORT).show();
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
