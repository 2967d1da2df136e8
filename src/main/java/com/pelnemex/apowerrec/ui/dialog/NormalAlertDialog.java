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
 * Alert dialog whose texts all come from a RecordSettings. The title shows the file name, the body
 * the file path, and the two buttons the quality and resolution.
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
        // The no-title feature must be requested before super.onCreate, since the window feature
        // cannot change once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        // Back and outside taps are blocked, so only the two buttons close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setWindowAnimations(R.style.myAlertstyle);
        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.title_tv);
        titleView.setText(info.getFileName());

        contentView = findViewById(R.id.content_tv);
        // With the mic off, line spacing is reset to no extra spacing.
        if (!info.isMicEnabled()) {
            contentView.setLineSpacing(1F,1F);
        }
        contentView.setText(info.getFilePath());

        sureButton = findViewById(R.id.sure_btn);
        sureButton.setText(info.getVideoQuality());
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setText(info.getResolution());

        buttonDivider = findViewById(R.id.btn_layout_driver);
        buttonLayout = findViewById(R.id.btn_left_layout);
        // With audio off, the left button area and its divider are hidden.
        if (!info.isAudioEnabled()) {
            buttonLayout.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NormalAlertDialog", "sure_btn");
                // Unlike DeleteDialog, this dismisses first and then calls the listener. There is
                // no null check, so a null listener throws here.
                dismiss();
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
