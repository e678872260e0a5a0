/*
 * Shows a list of labeled counts in a RecyclerView, one row per entry of a DataCounts object,
 * which supplies the row count, each row's label resource and its formatted value. setData swaps
 * in new counts and redraws every row, and each row is inflated from item_count and held by a
 * CountViewHolder.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import app.firmware.DataCounts;

class CountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts as a DataCounts built with three true flags, so the list can be bound before setData
     * is first called.
     */
    DataCounts data = new DataCounts(true, true, true);
    Context context;

    public CountAdapter(Context ctx) {
        context = ctx;
    }

    /**
     * Because setData ignores null, reset keeps the current counts and only makes every visible
     * row rebind.
     */
    public void reset() {
        setData(null);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(DataCounts data) {
        if(data != null) {
            this.data = data;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        CountViewHolder holder = (CountViewHolder) viewHolder;
        // A resource id of 0 means no label, and the title is cleared so a recycled row shows no
        // stale text.
        int resId = data.getLabelResId(position);
        holder.titleText.setText(resId != 0 ? context.getString(resId) : "");
        holder.countText.setText(data.formatCount(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_count,parent,false);
        return new CountAdapter.CountViewHolder(v);
    }

    /**
     * Looks up the title and count views once, when the row is created, so binding only sets their
     * text.
     */
    static class CountViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, countText;

        CountViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.text_title);
            countText = v.findViewById(R.id.text_count);
        }

    }


}
