/*
 * Callback pair that a confirmation dialog calls when the user cancels or confirms.
 */
package com.pelnemex.apowerrec.ui.dialog;

public interface DeleteConfirmListener {
    void onCancel();
    void onSure();
}
