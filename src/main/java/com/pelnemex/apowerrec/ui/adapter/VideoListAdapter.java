/*
 * Date-grouped grid of recordings with a selection mode. The flat items list mixes headers and
 * video cells, and groupedVideos maps each header's name to its videos. It must be set before
 * headers are bound or toggled. selectedVideos holds the selection; toggleSelection changes it for
 * one video or a whole group, redraws and tells the SelectionListener. VideoViewHolder fills
 * either a header (date title and select-all/none button) or a cell (duration, thumbnail, check
 * mark).
 */
package com.pelnemex.apowerrec.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.image.ImageLoader;
import com.pelnemex.apowerrec.ui.model.RecordItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Items are headers (isHeader true, view type 1) mixed with video cells (type 0), each header
 * standing for a date group.
 */
public class VideoListAdapter extends BaseRecyclerAdapter<RecordItem> {

    /**
     * Read during bind, so a change shows only after the caller redraws the list.
     */
    public boolean selectionMode = false;
    /**
     * The current selection, in the order items were added.
     */
    private List<RecordItem> selectedVideos = new ArrayList<>();

    /**
     * Keyed by a header's getName(); each value is the list of videos under that header.
     */
    private Map<String, List<RecordItem>> groupedVideos;
    public VideoListAdapter(Context context, List<RecordItem> items) {
        super(context, items);
    }

    public void setGroupedVideos(Map<String, List<RecordItem>> groupedVideos) {
        this.groupedVideos = groupedVideos;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Neither this nor selectAllVideos redraws or calls the listener; the caller must refresh.
     */
    public void clearSelection() {
        selectedVideos.clear();
    }


    public void selectAllVideos() {
        selectedVideos.clear();
        // Rebuilt from every group, so the result holds each grouped video once as long as no
        // video appears in two groups.
        for (String key : groupedVideos.keySet()) {
            selectedVideos.addAll(groupedVideos.get(key));
        }
    }

    public int getSelectedCount() {
        return selectedVideos.size();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<RecordItem> getSelectedVideos() {
        return selectedVideos;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions out of range are treated as video cells.
        if (position < 0 || position >= items.size()) {
            return 0;
        } else {
            return items.get(position).isHeader() ? 1 : 0;
        }
    }

    public void toggleSelection(RecordItem item) {
        if (item.isHeader()) {
            // If the whole group is selected, it is deselected. Otherwise removeAll comes before
            // addAll to avoid duplicates: with group {a,b,c} and selection {a}, a is removed and
            // then a, b and c are added. An empty group counts as fully selected.
            if (selectedVideos.containsAll(groupedVideos.get(item.getName()))) {
                selectedVideos.removeAll(groupedVideos.get(item.getName()));
            } else {
                selectedVideos.removeAll(groupedVideos.get(item.getName()));
                selectedVideos.addAll(groupedVideos.get(item.getName()));
            }
        } else {
            if (selectedVideos.contains(item)) {
                selectedVideos.remove(item);
            } else {
                selectedVideos.add(item);
            }
        }
        // Redraws everything because a header's select-all/none label depends on the cells below
        // it.
        notifyDataSetChanged();

        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    @Override
    public int getItemCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public BaseViewHolder newViewHolder(View view, int viewType, OnItemClickListener itemClickListener) {
        return new VideoViewHolder(view, viewType, itemClickListener);
    }

    @Override
    public int getLayoutId(int viewType) {
        // Type 1 headers use the header layout; everything else uses the grid cell.
        return viewType == 1 ? R.layout.video_list_header : R.layout.video_list_grid_item;
    }

    SelectionListener selectionListener;

    public interface SelectionListener {
        void onSelectionChanged();
    }

    
    public class VideoViewHolder extends BaseViewHolder {

        /**
         * Only the views for this holder's view type are looked up; the rest stay null, and
         * bindVideo branches on the same viewType.
         */
        ImageView thumbnailView, checkBox;
        TextView titleView, selectButton, durationView;

        int viewType;

        @Override
        public void bind(Object o) {
            bindVideo((RecordItem) o);
        }

        public VideoViewHolder(View itemView, int viewType, OnItemClickListener clickListener) {
            super(itemView, clickListener);
            this.viewType = viewType;
            if (viewType == 1) {
                titleView = itemView.findViewById(R.id.tv_title);
                selectButton = itemView.findViewById(R.id.tv_select);
            } else {
                thumbnailView = itemView.findViewById(R.id.iv_video);
                durationView = itemView.findViewById(R.id.tv_duration);
                checkBox = itemView.findViewById(R.id.cb_video);
            }
        }

        /**
         * Builds a header title. The item's year, month and day are compared with today and then
         * with yesterday. add(DATE, -1) rolls back across month and year ends, so on the first of
         * a month, yesterday is the last day of the previous month.
         */
        private String formatDate(long milliSeconds) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int date = calendar.get(Calendar.DATE);
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            calendar.setTime(new Date(milliSeconds));
            int itemYear = calendar.get(Calendar.YEAR);
            int itemMonth = calendar.get(Calendar.MONTH) + 1;
            int itemDate = calendar.get(Calendar.DATE);
            int day = calendar.get(Calendar.DAY_OF_WEEK);

            //时间标题选择
            if (year == itemYear && month == itemMonth && date == itemDate) { //判断是否为今天
                return context.getString(R.string.video_title_today);
            } else if (yesterday.get(Calendar.YEAR) == itemYear && yesterday.get(Calendar.MONTH) + 1 == itemMonth
                    && yesterday.get(Calendar.DATE) == itemDate) {//判断是否为昨天
                return context.getString(R.string.video_title_yesterday);
            }
            //日期标题
            String dateText = "";
            // The weekday uses the default locale and is replaced with Chinese names only when the
            // country is CN.
            String weekday = new SimpleDateFormat("EEE").format(calendar.getTime());//星期
            // Based on the locale's country, not its language.
            String country = Locale.getDefault().getCountry().toUpperCase();//获取国家，因为不同国家时间表达不一样
            if ("CN".equals(country)) {//中国
                switch (day) {
                    case Calendar.SUNDAY:
                        weekday = "星期日";
                        break;
                    case Calendar.MONDAY:
                        weekday = "星期一";
                        break;
                    case Calendar.TUESDAY:
                        weekday = "星期二";
                        break;
                    case Calendar.WEDNESDAY:
                        weekday = "星期三";
                        break;
                    case Calendar.THURSDAY:
                        weekday = "星期四";
                        break;
                    case Calendar.FRIDAY:
                        weekday = "星期五";
                        break;
                    case Calendar.SATURDAY:
                        weekday = "星期六";
                        break;
                }
            }
            // Same-year items leave out the year. Outside CN the pattern is "MMM dd"; for other
            // years it is "MMM dd yyyy". The weekday is then appended after a space.
            if (year == itemYear) {
                if ("CN".equals(country)) {//今年的时间，就不显示年
                    dateText = itemMonth + "月" + itemDate + "日";
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd");
                    dateText = simpleDateFormat.format(calendar.getTime());
                }
            } else {
                if ("CN".equals(country)) {//不是今年就要显示年份
                    dateText = itemYear + "年" + itemMonth + "月" + itemDate + "日";
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd yyyy");
                    dateText = simpleDateFormat.format(calendar.getTime());
                }
            }
            return dateText + " " + weekday;
        }


       


        public void bindVideo(final RecordItem item) {
            if (viewType == 1) {
                selectButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                titleView.setText(formatDate(item.getTime()));
                if (selectedVideos != null) {
                    // groupedVideos must hold this header's name. The button offers "select none"
                    // when every video in the group is already selected.
                    if (selectedVideos.containsAll(groupedVideos.get(item.getName()))) {
                        selectButton.setText(R.string.video_select_none);
                    } else {
                        selectButton.setText(R.string.video_select_all);
                    }
                }
                // Rebuilt on each bind so the click toggles the item now shown in this recycled
                // holder.
                selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(item);
                    }
                });
            } else {
                String hourText, minuteText, secondText;
                // getDuration holds a duration in ms; e.g. 3725000 gives 01:02:05, and under an hour
                // only mm:ss is shown.
                int hour = item.getDuration() / (60 * 60 * 1000);
                hourText = hour < 10 ? "0" + hour : "" + hour;
                // The modulo keeps minutes and seconds within 0–59 after the larger units are
                // taken out.
                int minute = item.getDuration() / (60 * 1000) % 60;
                minuteText = minute < 10 ? "0" + minute : "" + minute;
                int second = item.getDuration() / 1000 % 60;
                secondText = second < 10 ? "0" + second : "" + second;
                if (hour > 0) {
                    durationView.setText(hourText + ":" + minuteText + ":" + secondText);
                } else {
                    durationView.setText(minuteText + ":" + secondText);
                }
                checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                // Loads the thumbnail from the file path through Glide, center-cropped, with the
                // transformed resource cached on disk.
                ImageLoader.getRequestManager(context).load(new File(item.getPath())).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().into(thumbnailView);

                if (selectedVideos != null) {
                    // The check mark follows the selection on every bind, so recycled cells do not
                    // keep an old state.
                    if (selectedVideos.contains(item)) {
                        checkBox.setSelected(true);
                    } else {
                        checkBox.setSelected(false);
                    }
                }
            }
        }

       
    }

}
