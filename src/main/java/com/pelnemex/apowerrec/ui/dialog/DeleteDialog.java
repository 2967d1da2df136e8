/*
 * Shows a cancelable confirmation dialog with sure and cancel buttons and reports the choice
 * through a DeleteConfirmListener. The listener comes in at construction and onCreate wires both
 * buttons to this class's onClick, which calls the matching listener method and then dismisses.
 */
package com.pelnemex.apowerrec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelnemex.apowerrec.R;

public class DeleteDialog extends Dialog implements View.OnClickListener{

    Button sureButton;
    Button cancelButton;
    DeleteConfirmListener listener;

    public DeleteDialog(Context context, DeleteConfirmListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete);
        // Back or an outside touch closes the dialog without calling either listener method,
        // because only the two buttons reach onClick.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        sureButton = findViewById(R.id.sure_btn);
        cancelButton = findViewById(R.id.cancel_btn);

        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                // A null listener is allowed here; the dialog still dismisses.
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                break;
            case R.id.sure_btn:
                if (listener != null) {
                    listener.onSure();
                }
                dismiss();
                break;
        }
    }
}
