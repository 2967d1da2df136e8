/*
 * Lists apps with their name, icon and an add/added toggle. Tapping the toggle adds the app to, or
 * removes it from, the selectedItems list passed in by setSelectedItems, so the caller sees the
 * change directly, and then every row is redrawn.
 */
package com.pelnemex.apowerrec.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.AppInfo;

import java.util.List;

public class ProListAdapter extends RecyclerView.Adapter<ProListAdapter.ProItemViewHolder> {

    private Context context;
    private List<AppInfo> items;
    /**
     * Must be set before the first bind, since onBindViewHolder reads it. contains and remove
     * compare entries with AppInfo.equals.
     */
    private List<AppInfo> selectedItems;


    public ProListAdapter(Context context, List<AppInfo> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public ProItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.pro_listview_item, parent, false);
        return new ProItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProItemViewHolder holder, final int position) {
        holder.titleView.setText(items.get(position).getAppName());
        // A selected app shows the "added" text in video_text_color with the button marked
        // selected; others show "add" in white.
        holder.addButton.setText(selectedItems.contains(items.get(position)) ? R.string.select_added : R.string.select_add);
        holder.addButton.setTextColor(selectedItems.contains(items.get(position)) ?
                this.context.getResources().getColor(R.color.video_text_color)
                : this.context.getResources().getColor(R.color.white));
        holder.addButton.setSelected(selectedItems.contains(items.get(position)));
        holder.iconView.setImageDrawable(items.get(position).getIcon());
        // The listener captures this bind's position. That stays valid because this adapter never
        // changes items, and notifyDataSetChanged rebinds every row with a fresh listener.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItems.contains(items.get(position))) {
                    selectedItems.remove(items.get(position));
                } else {
                    selectedItems.add(items.get(position));
                }
                // Redraws every row, not just the tapped one.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the caller's list itself, so toggles below write straight into it.
     */
    public void setSelectedItems(List<AppInfo> selectedItems) {
        this.selectedItems = selectedItems;
    }

    public class ProItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private TextView addButton;

        public ProItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.pro_item_tv);
            iconView = itemView.findViewById(R.id.pro_item_img);
            addButton = itemView.findViewById(R.id.tv_pro_item_add);
        }
    }

}
