/*
 * Shows a modal alert that cannot be cancelled, whose title, message, button texts, line spacing
 * and cancel-button visibility all come from a RecordSettings passed in with a
 * DeleteConfirmListener. onCreate removes the window title, applies an animation style and then
 * calls initViews, which looks up each view, fills it from the settings and attaches the click
 * handlers. Either button dismisses the dialog first and then calls the listener, so the listener
 * runs after the dialog is already closing.
 */
package com.pelnemex.apowerrec.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.RecordSettings;

/**
 * Alert dialog whose texts all come from a RecordSettings: its title, message, and the texts of
 * the sure and cancel buttons.
 */
public class NormalAlertDialog extends AlertDialog {

    DeleteConfirmListener listener;
    TextView titleView;
    TextView contentView;
    Button sureButton;
    Button cancelButton;
    RelativeLayout buttonLayout;
    View buttonDivider;
    RecordSettings info;

    public NormalAlertDialog(Context context, RecordSettings info, DeleteConfirmListener listener) {
        super(context);

        this.listener = listener;

        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before the content view is set, which is why it
        // precedes super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        // With back and outside touches both disabled, the user leaves only through a button, and
        // each button reports to the listener.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setWindowAnimations(R.style.myAlertstyle);
        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.title_tv);
        titleView.setText(info.getTitle());

        contentView = findViewById(R.id.content_tv);
        // Unless the line spacing is kept, it is reset to no extra spacing.
        if (!info.isLineSpacingKept()) {
            contentView.setLineSpacing(1F,1F);
        }
        contentView.setText(info.getMessage());

        sureButton = findViewById(R.id.sure_btn);
        sureButton.setText(info.getSureText());
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setText(info.getCancelText());

        buttonDivider = findViewById(R.id.btn_layout_driver);
        buttonLayout = findViewById(R.id.btn_left_layout);
        // Without the cancel button, the left button area and its divider are hidden.
        if (!info.isCancelShown()) {
            // With the cancel area gone, the sure button is the one way out of this dialog.
            buttonLayout.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NormalAlertDialog", "sure_btn");
                dismiss();
                // The listener is called without a null check, so callers must pass a non-null
                // one, unlike DeleteDialog, which checks.
                listener.onSure();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NormalAlertDialog", "cancel_btn");
                dismiss();
                listener.onCancel();
            }
        });
    }

}
