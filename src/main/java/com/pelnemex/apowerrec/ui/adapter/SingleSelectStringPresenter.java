/*
 * Shows string items with a check icon. Only the row equal to selectedPosition is marked selected;
 * the default -1 marks none.
 */
package com.pelnemex.apowerrec.ui.adapter;

import com.pelnemex.apowerrec.ui.view.DialogItemDelegate;

public class SingleSelectStringPresenter extends ItemListPresenter<String, DialogItemDelegate> {


    int selectedPosition = -1;

    /**
     * Does not refresh the list; the new value shows the next time rows are bound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    protected Class<DialogItemDelegate> getDelegateClass() {
        return DialogItemDelegate.class;
    }

    @Override
    protected void bindDelegate(int position, DialogItemDelegate delegate) {
        if (selectedPosition == position) {
            delegate.checkIcon.setSelected(true);
        } else {
            delegate.checkIcon.setSelected(false);
        }
        delegate.titleText.setText(getItem(position));
    }
}
