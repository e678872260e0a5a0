/*
 * Shows a list of ModulationInfo entries in a RecyclerView, with one row per entry inflated from
 * item_plc_network_info. Entries arrive one at a time through addItem, which keeps the list sorted
 * by ModulationInfo's natural ordering and redraws every row. clearItems empties the list.
 * onBindViewHolder passes the context, the entry and the parity of its position to the holder. The
 * holder paints alternating row backgrounds and copies six ModulationInfo values into its text
 * views.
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

import app.firmware.ModulationInfo;
import app.model.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;

class NetworkInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * The list is kept sorted after every addItem, and the position given to onBindViewHolder
     * indexes it directly.
     */
    ArrayList<ModulationInfo> items;

    NetworkInfoAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new NetworkInfoAdapter.NetworkInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plc_network_info, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NetworkInfoAdapter.NetworkInfoViewHolder view = (NetworkInfoAdapter.NetworkInfoViewHolder) viewHolder;
        view.bind(this.context, this.items.get(position), position % 2 == 0);
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row layout, so every position reports type 0 and onCreateViewHolder
        // ignores viewType.
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void addItem(ModulationInfo info) {
        // A null entry is dropped without effect, so the list never holds null and bind never
        // receives one.
        if (info == null) {
            return;
        }
        items.add(info);
        // The sort can move the new entry to any index, so the adapter signals a full data change
        // instead of a single insert.
        Collections.sort(items);
        notifyDataSetChanged();
    }

    void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    private static class NetworkInfoViewHolder extends RecyclerView.ViewHolder {
        TextView shortAddressText, nicknameText, lqiText, modulationText, tonemapText, tmrValidTimeText;
        View rowView;

        NetworkInfoViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            shortAddressText = itemView.findViewById(R.id.text_shortAddress);
            nicknameText = itemView.findViewById(R.id.text_nickname);
            lqiText = itemView.findViewById(R.id.text_lqi);
            modulationText = itemView.findViewById(R.id.text_modulationType);
            tonemapText = itemView.findViewById(R.id.text_tonemap);
            tmrValidTimeText = itemView.findViewById(R.id.text_tmrValidTime);
        }


        public void bind(Context context, ModulationInfo info, boolean even) {
            // Odd positions (even is false) get colorRowEven, and even positions get the theme's
            // colorBackground. For example, position 0 uses the theme color and position 1 uses
            // colorRowEven.
            rowView.setBackgroundColor(!even ? ContextCompat.getColor(context, R.color.colorRowEven) : ByteUtils.resolveThemeColor(context, android.R.attr.colorBackground));

            shortAddressText.setText(info.getPriority());
            nicknameText.setText(info.getName());
            lqiText.setText(info.getChannel());
            modulationText.setText(info.getModulationName(context));
            tonemapText.setText(info.getSerial());
            tmrValidTimeText.setText(info.getPower());
        }
    }
}
