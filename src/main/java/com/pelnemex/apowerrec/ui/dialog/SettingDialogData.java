/*
 * Holds, with getters only, everything SettingDialog shows and reports: the title, the tips, the
 * item strings, the index marked at start and the listener that receives the index left selected
 * when the dialog closes.
 */
package com.pelnemex.apowerrec.ui.dialog;

import java.util.List;

public class SettingDialogData {
    private String title;
    private String tips;
    private List<String> items;
    private int selectedIndex;
    private OnItemSelectedListener listener;

    public SettingDialogData(String title, String tips, List<String> items, int selectIndex, OnItemSelectedListener listener) {
        this.title = title;
        this.tips = tips;
        this.items = items;
        this.selectedIndex = selectIndex;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public String getTips() {
        return tips;
    }

    public List<String> getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public OnItemSelectedListener getListener() {
        return listener;
    }

    public interface OnItemSelectedListener {

        /**
         * Receives the index left selected on dismiss, which may be the starting one when no row
         * was tapped.
         */
        void onItemSelected(int index);
    }
}
