/*
 * Feeds a RecyclerView with one row per entry of a DataCounts object. Each row shows a label
 * string and a formatted count, both looked up by row position. setCounts swaps in new data and
 * redraws every row.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import app.firmware.DataCounts;

class CountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the two text views of an item_count row, so binding a recycled row does not search the
     * view tree again.
     */
    static class CountViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView countView;

        CountViewHolder(View itemView)  {
            super(itemView);

            titleView = itemView.findViewById(R.id.text_title);
            countView = itemView.findViewById(R.id.text_count);
        }
    }

    DataCounts counts;
    Context context;

    public CountListAdapter(Context context) {
        // Starts from counts parsed out of a zero-filled 16-byte buffer, so getItemCount has data
        // to read before the first setCounts call.
        this.counts = DataCounts.parseWithFlags(new byte[16], true, true);
        this.context = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setCounts(DataCounts counts) {
        // A null argument is ignored and the current counts stay on screen.
        if (counts != null) {
            this.counts = counts;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount()  {
        return counts.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CountViewHolder countHolder = (CountViewHolder)holder;
        int resId = counts.getLabelResId(position);
        // With no label resource the title is cleared, so a recycled row does not keep an older
        // title.
        if (resId != 0) countHolder.titleView.setText(context.getString(resId));
        else countHolder.titleView.setText("");

        String count = counts.formatCount(position);
        countHolder.countView.setText(count);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)  {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the item layout's layout params are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_count,
                parent,
                false);

        return new CountViewHolder(view);
    }

}
