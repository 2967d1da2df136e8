/*
 * Screen for sending user feedback. The click callback checks the email and the message, and
 * refuses a new send while one is still in progress. sendFeedback then posts the text from a
 * background thread, optionally with a zip of the log folder. The outcome goes to the delegate's
 * handler as msgSendSuccess or msgSendFail. delegate.sending is the shared flag between the click
 * check and the worker: it is set to true when a send starts.
 */
package com.pelnemex.apowerrec.ui.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.view.FeedbackDelegate;
import com.pelnemex.apowerrec.util.StorageFolderUtil;
import com.pelnemex.common.util.StringUtil;
import com.pelnemex.mvpframe.base.Callback;
import com.feedback.lib.sender.FeedbackSender;
import com.feedback.lib.zip.ZipUtil;

import java.io.File;
import java.util.UUID;

public class FeedbackActivity extends BaseActivity<FeedbackDelegate> {
    @Override
    protected Class<FeedbackDelegate> getDelegateClass() {
        return FeedbackDelegate.class;
    }

    @Override
    protected void onPostSetup() {
        super.onPostSetup();
        delegate.setCallback(clickListener);
    }

    /**
     * Wired to the delegate in onPostSetup. It dispatches on the view id, and ids it does not list
     * are ignored.
     */
    Callback<View> clickListener = new Callback<View>() {
        @Override
        public void accept(View view) {
            switch (view.getId()) {
                // Feedback
                case R.id.feedback_send_btn:
                    // The only email check is whether the text contains an @. For example, "a@"
                    // passes and "ab.com" fails, with a toast.
                    if (!delegate.emailEdit.getText().toString().contains("@")) {
                        Toast.makeText(GlobalApplication.getInstance(), R.string.feedback_email_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(delegate.feedbackEdit.getText().toString())) {
                        Toast.makeText(GlobalApplication.getInstance(), R.string.feedback_feedback_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // sendFeedback sets sending to true before starting its thread, so a tap
                    // during an upload only shows the uploading toast.
                    if (delegate.sending) {
                        Toast.makeText(FeedbackActivity.this, R.string.uploading, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sendFeedback();
                    break;

                case R.id.iv_back:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    private void sendFeedback() {
        delegate.sending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The inputs are read inside the worker, so the text sent is whatever the fields
                // hold when the thread runs.
                File logFolder = new File(StorageFolderUtil.logDir);
                Log.d("FeedbackActivity", "upload log," + "log dir: " + logFolder.getPath());
                String email = delegate.emailEdit.getText().toString();
                String content = delegate.feedbackEdit.getText().toString();
                Log.d("FeedbackActivity", "upload log," + "email: " + email);
                email = email.replace(" ", "");

                boolean result;
                // Logs are attached only when the log option view is selected and the log folder
                // exists. Otherwise the three-argument send posts the text alone.
                if (delegate.logImage.isSelected() && logFolder.exists()) {
                    Log.d("FeedbackActivity", "upload log," + "cache dir:" + StorageFolderUtil.appDir);
                    File folder = new File(StorageFolderUtil.appDir);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // A random UUID names the archive, so repeated sends each write their own zip
                    // under appDir, which is created first if it is absent.
                    String fileName = StringUtil.format(UUID.randomUUID().toString()) + ".zip";
                    String zipName = StorageFolderUtil.appDir + File.separator + fileName;

                    String[] srcFiles = new String[]{StorageFolderUtil.logDir};
                    ZipUtil.zipFiles(srcFiles, zipName);
                    result = FeedbackSender.send(email, content, zipName, false);
                } else {
                    result = FeedbackSender.send(email, content, false);
                }

                // The result goes back as a handler message because this code runs off the main
                // thread.
                if (!result) {
                    delegate.handler.sendEmptyMessage(delegate.msgSendFail);
                    return;
                }
                delegate.handler.sendEmptyMessage(delegate.msgSendSuccess);
            }
        }).start();

    }

}
