/*
 * Shows a cancelable single-choice list built from a SettingDialogData and reports the chosen
 * index when the dialog is dismissed. setupViews fills a SingleSelectStringPresenter with the
 * items and marks the starting index. A tap on a row stores the new index and dismisses. When data
 * is present, a tap, the close icon, back and an outside touch all end in one dismiss listener.
 * That listener passes the current selectedIndex to the data's listener, so closing without a tap
 * reports the starting index again.
 */
package com.pelnemex.apowerrec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.adapter.SingleSelectStringPresenter;

public class SettingDialog extends Dialog implements View.OnClickListener {

    private final String TAG = "SetNormalDialog";
    TextView titleView;
    TextView tipsView;
    ImageView closeView;
    ListView listView;
    SettingDialogData data;
    /**
     * Starts at the data's index and changes on each row tap; the dismiss listener reports
     * whatever it holds at that moment.
     */
    int selectedIndex;
    SingleSelectStringPresenter adapter;

    public SettingDialog(Context context, SettingDialogData data) {
        super(context);
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting);
        titleView = findViewById(R.id.tv_dialog_title);
        tipsView = findViewById(R.id.tv_dialog_tips);
        closeView = findViewById(R.id.iv_dialog_close);
        listView = findViewById(R.id.lv_list);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setupViews();
    }

    private void setupViews() {

        // With null data the views stay empty, the close icon is not wired and no dismiss listener
        // is set, so nothing is reported.
        if (data == null) {
            return;
        }
        adapter = new SingleSelectStringPresenter();
        selectedIndex = data.getSelectedIndex();
        adapter.addItems(data.getItems());
        adapter.setSelectedPosition(selectedIndex);
        titleView.setText(data.getTitle());
        tipsView.setText(data.getTips());
        closeView.setOnClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                selectedIndex = position;
                adapter.setSelectedPosition(selectedIndex);
                // The selection mark is updated before dismiss, while the list is still on screen.
                adapter.notifyDataSetChanged();

                dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                Log.d(TAG, "onDismiss");

                if (data != null) {
                    if (data.getListener() != null) {
                        // Reads the field at dismiss time, so it reports the latest tap: starting
                        // at 2 and tapping row 0 reports 0, while closing with the icon reports 2.
                        data.getListener().onItemSelected(SettingDialog.this.selectedIndex);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_dialog_close:
                dismiss();
                break;
        }
    }
}
