/*
 * Shows a dialog that cannot be cancelled, with a title, an HTML change log in a WebView, and
 * update and cancel buttons whose click handlers the caller supplies. The caller must call
 * setContent and both listener setters before the dialog is first shown, because onCreate reads
 * those fields once to fill the views and bind the buttons. onCreate then sizes the window to a
 * share of the screen when the owning activity is present and not finishing.
 */
package com.pelnemex.apowerrec.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;

public class UpdateDialog extends AlertDialog {

    private TextView titleView;
    private TextView updateButton;
    private TextView cancelButton;
    private WebView logView;
    private String title;
    private String content;
    private Activity activity;
    private View.OnClickListener cancelListener;
    private View.OnClickListener updateListener;

    public UpdateDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Title and content are read only in onCreate, so calls after the first show leave the views
     * unchanged.
     */
    public void setContent(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    public void setUpdateListener(View.OnClickListener listener) {
        this.updateListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        titleView = findViewById(R.id.tv_title);
        updateButton = findViewById(R.id.bt_update);
        cancelButton = findViewById(R.id.bt_cancel);
        logView = findViewById(R.id.wv_update_log);

        logView.getSettings().setDefaultTextEncodingName("UTF-8");
        // A listener left unset is bound as null, so that button does nothing on a click. The
        // dialog never dismisses itself on a click, so the supplied handlers decide whether it
        // closes.
        bindButtons();
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        if (content != null) {
            // loadDataWithBaseURL takes the HTML as it is, so '#' and '%' are not read as URL
            // syntax, and UTF-8 keeps non-ASCII text intact. Null content leaves the WebView blank.
            logView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
        titleView.setText(title);
        adjustWindowSize();
    }

    private void adjustWindowSize() {
        //设置窗口大小
        if (activity != null && !activity.isFinishing()) {
            Display display = activity.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
            WindowManager.LayoutParams params = getWindow().getAttributes();  //获取对话框当前的参数值
            // On a 1080 by 1920 display this gives a height of 960 and a width of 972; the int
            // cast drops any fraction.
            params.height = (int) (display.getHeight() * 0.5);   //高度设置为屏幕的0.5倍
            params.width = (int) (display.getWidth() * 0.9);    //宽度设置为屏幕的0.90
            getWindow().setAttributes(params);     //设置生效
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        }
    }

    private void bindButtons() {
        cancelButton.setOnClickListener(cancelListener);
        updateButton.setOnClickListener(updateListener);
    }

}
