/*
 * Builds the feedback screen's view layer: it binds the email and message fields, the log toggle,
 * and the send and back controls, and it routes their clicks. Taps on the log row and on the outer
 * layout are handled here; every other registered click goes to the base class callback. Send
 * results come back as messages to the main-thread handler. That handler shows a toast and clears
 * the sending flag, and on success it also closes the activity; a separate message shows the soft
 * keyboard for the message field.
 */
package com.pelnemex.apowerrec.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.mvpframe.base.BaseDelegate;

/**
 * Feedback的View层
 */
public class FeedbackDelegate extends BaseDelegate implements View.OnClickListener {
    public ImageView logImage;
    public EditText feedbackEdit;
    public EditText emailEdit;
    public ImageView backImage;
    /**
     * Cleared by the handler on both send outcomes, so it does not stay true once a result has
     * arrived.
     */
    public boolean sending;

    private LinearLayout logLayout;
    private Button sendButton;
    private LinearLayout feedbackLayout;
    private InputMethodManager inputMethodManager;

    /**
     * Handler message codes; the handler's switch can use them as case labels because each is a
     * final int with a constant initializer.
     */
    public final int msgSendSuccess = 0;
    public final int msgSendFail = 1;
    final int msgReserved2 = 2;
    final int msgReserved3 = 3;
    final int msgShowKeyboard = 4;

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    public void initViews() {
        super.initViews();
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        emailEdit = findView(R.id.feedback_email_edit);
        feedbackEdit = findView(R.id.feedback_edit);
        logImage = findView(R.id.feedback_log_img);
        // The log row starts selected, and each tap on its layout flips this state, which is the
        // only record of the choice kept in this class.
        logImage.setSelected(true);
        sendButton = findView(R.id.feedback_send_btn);
        logLayout = findView(R.id.feedback_log_layout);
        backImage = findView(R.id.iv_back);
        feedbackLayout = findView(R.id.ll_feedback);

        emailEdit.setOnClickListener(this);
        feedbackEdit.setOnClickListener(this);
        logLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);

        //切换到输入评论内容
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL comes from a plain enter key and IME_ACTION_DONE from the soft
                // keyboard's done button; both move focus on to the message field, and returning
                // true consumes the action so default handling does not run.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    feedbackEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        //输入评论完成 软键盘消失
        feedbackEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning true below consumes the action; any other action id returns false
                    // and keeps the default behaviour.
                    inputMethodManager.hideSoftInputFromWindow(feedbackEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedback_log_layout:
                logImage.setSelected(!logImage.isSelected());
                break;

            case R.id.ll_feedback:
                // Tapping the outer layout dismisses the keyboard, using the message field's
                // window token; both fields share that window.
                inputMethodManager.hideSoftInputFromWindow(feedbackEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;

            default:
                // Clicks on the two fields, the send button and the back image end up here; with
                // no callback set they are ignored.
                if (callback != null) {
                    callback.accept(view);
                }
        }
    }

    /**
     * Bound to the main looper, so messages sent from any thread update views and show toasts on
     * the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgSendSuccess:
                    Toast.makeText(GlobalApplication.getInstance(),
                            R.string.feedback_send_suc,
                            Toast.LENGTH_SHORT).show();
                    // On success the screen closes after the toast is queued; the toast uses the
                    // application context, so it does not depend on this activity staying open.
                    getActivity().finish();
                    sending = false;
                    break;

                case msgSendFail:
                    sending = false;
                    Toast.makeText(GlobalApplication.getInstance(),
                            R.string.feedback_send_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                case msgShowKeyboard:
                    // Flag 0 requests the keyboard without forcing it; the field needs focus for
                    // the request to take effect.
                    inputMethodManager.showSoftInput(feedbackEdit, 0);
                    break;
            }
        }
    };

}
