package com.pelnemex.apowerrec.ui.dialog;

/**
 * Callback for a two-choice dialog: onSure for the confirm button, onCancel for the other.
 */
public abstract interface DeleteConfirmListener {
    abstract void onCancel();
    abstract void onSure();
}
