/*
 * Shows the chosen apps as rows of name and icon. The last element of the list acts as the add
 * entry: it is visible only while intelligent recording is on and opens SelectActivity. When the
 * accessibility service is off, a hint toast is shown first.
 */
package com.pelnemex.apowerrec.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.apowerrec.model.AppInfo;
import com.pelnemex.apowerrec.ui.activity.SelectActivity;
import com.pelnemex.apowerrec.util.PermissionChecker;

import java.util.List;

public class SelectedItemAdapter extends RecyclerView.Adapter<SelectedItemAdapter.SelectedViewHolder> {

    private Context context;
    private List<AppInfo> items;

    /**
     * Keeps the caller's list. Its last element is treated as the add entry, so with one element
     * the only row is that entry.
     */
    public SelectedItemAdapter(Context context, List<AppInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.selected_item, parent, false);
        return new SelectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        holder.titleView.setText(items.get(position).getAppName());
        holder.iconView.setImageDrawable(items.get(position).getIcon());
        // The listener is set only on the last row, the add entry, shown only while intelligent
        // recording is on. Rows are recycled, so the other rows have theirs cleared and are shown.
        if (position == items.size() - 1) {
            holder.itemView.setVisibility(SettingManager.getInstance().isOpenIntelliRecord() ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast is only a hint; SelectActivity is started whether or not the
                    // service is enabled.
                    if (!PermissionChecker.isAccessibilityServiceEnabled(context)) {
                        Toast.makeText(context, R.string.toast_permission_tip,
                                Toast.LENGTH_SHORT).show();
                    }
                    context.startActivity(new Intent(context, SelectActivity.class));
                }
            });
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the add entry.
        return items.size();
    }

    public class SelectedViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView iconView;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_name);
            iconView = itemView.findViewById(R.id.iv_icon);
        }
    }
}
