/*
 * Lists one row of network statistics for each NetworkStats item and can export them all as CSV
 * text. Callers append rows with addItem and empty the list with clear, and either one redraws the
 * whole list. buildReport turns the same list into CSV. NetworkTestHolder fills seven text fields
 * per row and alternates background colors by position.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;

import app.firmware.NetworkStats;

import java.util.ArrayList;

class NetworkTestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<NetworkStats> items;
    Context context;

    NetworkTestAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Null items are ignored, so the list and the report never contain them.
     */
    void addItem(NetworkStats item) {
        if (item != null) {
            this.items.add(item);
            notifyDataSetChanged();
        }
    }

    void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list. Otherwise it writes the header, one CSV row per item and a
     * final blank line, all ending in CRLF, so two items give four lines.
     */
    String buildReport() {
        String result = null;
        if (items.size() > 0) {
            StringBuilder output = new StringBuilder();
            output.append(NetworkStats.getCsvHeader()).append("\r\n");
            for (NetworkStats stats: items) {
                output.append(stats.formatCsvRow()).append("\r\n");
            }
            output.append("\r\n");
            result = output.toString();
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        return new NetworkTestHolder(inflater.inflate(R.layout.item_plc_network_test, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NetworkTestHolder bindingHolder = (NetworkTestHolder) holder;
        // Position parity picks the row background: 0, 2, 4 are even, 1, 3 are odd.
        boolean even = position % 2 == 0;
        bindingHolder.bind(this.context, this.items.get(position),  even);
    }

    private static class NetworkTestHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView nicknameText, txDataText, csmaFailText, csmaNackText, badCrcText, badFchText, txBaudText;

        NetworkTestHolder(View v) {
            super(v);
            rowView = v;
            nicknameText = v.findViewById(R.id.text_nickname);
            txDataText = v.findViewById(R.id.text_txData);
            csmaFailText = v.findViewById(R.id.text_csmaFail);
            csmaNackText = v.findViewById(R.id.text_csmaNack);
            badCrcText = v.findViewById(R.id.text_badCrc);
            badFchText = v.findViewById(R.id.text_BadFch);
            txBaudText = v.findViewById(R.id.text_txBaud);
        }

        public void bind(Context context, NetworkStats stats, boolean even) {
            // Odd positions get colorRowEven, and even positions get the theme's colorBackground,
            // which ByteUtils resolves from the context.
            if (!even) {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRowEven));
            } else {
                rowView.setBackgroundColor(ByteUtils.resolveColorAttr(context, android.R.attr.colorBackground));
            }
            nicknameText.setText(stats.getNickname());
            txDataText.setText(stats.getTxDataPktCount());
            csmaFailText.setText(stats.getCsmaFailCount());
            csmaNackText.setText(stats.getCsmaNoAckCount());
            badCrcText.setText(stats.getBadCrcCount());
            badFchText.setText(stats.getBadFchCount());
            txBaudText.setText(stats.getTxTestBaudRate());
        }
    }
}
