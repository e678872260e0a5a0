/*
 * Feeds a StatusReport into a RecyclerView as two kinds of rows: header entries become single-text
 * separator rows, and every other entry becomes a title/value row. getItemViewType asks the model
 * which kind each position is, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder then casts the holder by that same type and copies the label and value from the
 * model. The model is read on every bind, so changes to it appear only after refresh.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import app.firmware.StatusReport;

class DetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read at each count and bind rather than copied, so a caller may change the report and then
     * call refresh.
     */
    StatusReport model;
    Context context;

    DetailListAdapter(Context context, StatusReport model) {
        this.context = context;
        this.model = model;
    }

    /**
     * Rebinds every row from the model, because no per-item change information is tracked.
     */
    @SuppressLint("NotifyDataSetChanged")
    void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return model.getEntryCount();
    }

    @Override
    public int getItemViewType(int position) {
        return (model.isHeaderEntry(position)) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String title = "", detail="";
        // Each cast holds only because onCreateViewHolder builds a SeparatorHolder for type 0 and
        // a DetailHolder for every other type. Changing the type numbers in one of these methods
        // needs the same change in the other.
        switch (holder.getItemViewType()) {
            case 0: {
                SeparatorHolder separator = (SeparatorHolder) holder;
                title = model.getEntryLabel(position);
                separator.separatorText.setText(title);
                break;
            }
            case 1: {
                DetailHolder detailHolder = (DetailHolder) holder;
                title = model.getEntryLabel(position);
                detail = model.getEntryValue(position);
                detailHolder.titleView.setText(title);
                detailHolder.detailView.setText(detail);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_separator, parent, false);
            return new SeparatorHolder(v);
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_right_detail, parent, false);
            return new DetailHolder(v);
        }
    }

    private static class SeparatorHolder extends RecyclerView.ViewHolder {
        TextView separatorText;

        SeparatorHolder(View itemView) {
            super(itemView);
            separatorText = itemView.findViewById(R.id.text_separator);
        }
    }

    private static class DetailHolder extends RecyclerView.ViewHolder {
        TextView titleView, detailView;

        DetailHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_title);
            detailView = itemView.findViewById(R.id.text_detail);
        }
    }


}
