/*
 * Shows health log entries in a RecyclerView in the order they are added. Each row holds a
 * three-digit record number, a timestamp in local or UTC form, and the message, with alternating
 * background colors. Tapping a row sends its layout position to the ProgressListener2 kept in a
 * static field, which the most recently built adapter sets.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.firmware.HealthLogEntry;
import app.firmware.ProgressListener2;

class HealthLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both formats share one pattern, which prints the date on one line and the 12-hour time on
     * the next. Only the UTC one gets a time zone, set in the constructor.
     */
    private static final DateFormat localDateFormat =
            new SimpleDateFormat("yyyy-MM-dd\nh:mm:ss a", Locale.US);
    private static final DateFormat utcDateFormat =
            new SimpleDateFormat("yyyy-MM-dd\nh:mm:ss a", Locale.US);
    /**
     * Static so that the static view holders, which hold no adapter reference, can reach it; each
     * new adapter replaces it.
     */
    private static ProgressListener2 logStore;

    private final Context context;
    private final List<HealthLogEntry> entries;
    private boolean utcEnabled;

    HealthLogAdapter(Context ctx, ProgressListener2 logStore) {
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        context = ctx;
        utcEnabled = false;
        HealthLogAdapter.logStore = logStore;
        entries = new ArrayList<>();
    }

    static ProgressListener2 getLogStore() {
        return logStore;
    }

    void addEntry(HealthLogEntry entry) {
        entries.add(entry);
        notifyItemInserted(entries.indexOf(entry));
    }

    @SuppressLint("NotifyDataSetChanged")
    void clearEntries() {
        entries.clear();
        notifyDataSetChanged();
    }

    /**
     * No rows are rebound here, so the new zone only shows on rows bound afterwards.
     */
    public void setUtcEnabled(boolean enabled) {
        utcEnabled = enabled;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an entry.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates LogEntryViewHolder.
        LogEntryViewHolder logEntryViewHolder =
                (LogEntryViewHolder) holder;
        HealthLogEntry entry = entries.get(position);
        // Even positions use the even row color and odd positions the odd one, so adjacent rows
        // differ.
        int rowColorRes = (position % 2 == 0)
                ? R.color.colorRowEven : R.color.colorRowOdd;

        logEntryViewHolder.layout.setBackgroundColor(
                ContextCompat.getColor(context, rowColorRes));

        Date date = entry.getTimestamp();
        String dateTime;
        // Numbers are one-based and padded to three digits, for example position 41 gives "#042".
        String recordNumText = String.format(Locale.US, "#%03d\n", (position + 1));
        if (date == null) {
            // A missing timestamp shows dashes on two lines, matching the date and time lines of
            // the format.
            dateTime = recordNumText + "--\n--";
        } else {
            DateFormat dateFormat = localDateFormat;
            if (utcEnabled) {
                dateFormat = utcDateFormat;
            }
            dateTime = recordNumText + dateFormat.format(date);
        }
        logEntryViewHolder.dateTimeText.setText(dateTime);
        logEntryViewHolder.descriptionText.setText(entry.getMessage());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_health_log_entry, parent, false);
        return new LogEntryViewHolder(itemView);
    }

    private static class LogEntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout layout;
        TextView dateTimeText;
        TextView descriptionText;

        LogEntryViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            dateTimeText = itemView.findViewById(R.id.text_dateTime);
            descriptionText = itemView.findViewById(R.id.text_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the row's current layout position, which can differ from its adapter
            // position while updates are pending.
            HealthLogAdapter.getLogStore().onProgress(getLayoutPosition());
        }
    }
}
