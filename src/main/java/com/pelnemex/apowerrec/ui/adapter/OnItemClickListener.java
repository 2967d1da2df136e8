/*
 * Callback for a clicked row, given the clicked view and its adapter position.
 */
package com.pelnemex.apowerrec.ui.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, int position);
}
