/*
 * Holds the title text and check icon of one dialog row, looked up from its layout once initViews
 * has run.
 */
package com.pelnemex.apowerrec.ui.view;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.mvpframe.base.BaseDelegate;

public class DialogItemDelegate extends BaseDelegate {
    public TextView titleText;

    public ImageView checkIcon;

    @Override
    public int getLayoutId() {
        return R.layout.layout_dialog_item;
    }

    @Override
    public void initViews() {
        super.initViews();

        titleText = findView(R.id.tv_item_title);
        checkIcon = findView(R.id.iv_item_check);
    }
}
