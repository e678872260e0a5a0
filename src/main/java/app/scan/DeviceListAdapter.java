/*
 * Backs a RecyclerView with a SortedList of BluetoothDeviceEntry ordered by their compareTo, so
 * the strongest signal comes first. updateDevices takes one scan round of DeviceEntry items. It
 * merges each one into the stored entry with the same address or adds a new entry, then ticks
 * every entry and removes the expired ones, all inside one batched update. DeviceViewHolder draws
 * a row: a Bluetooth row with name, subtitle and signal bars, or a Wi-Fi row with the current SSID
 * for entries that have no device. One shared RowClickListener maps a tapped row to its current
 * position and forwards selectable entries to the listener.
 */
package app.scan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.WifiConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    private final SortedList<BluetoothDeviceEntry> devices;
    private final OnDeviceClickListener listener;
    private final View.OnClickListener rowClickListener = new RowClickListener();
    private RecyclerView recyclerView;

    public interface OnDeviceClickListener {
        void onDeviceClick(View view, int position, BluetoothDeviceEntry device);
    }

    DeviceListAdapter(OnDeviceClickListener listener) {
        this.listener = listener;
        // Both identity and content checks use address equality. Because updateDevices passes the
        // same mutated object back, SortedList still treats it as changed and re-sorts it by its
        // new RSSI.
        this.devices = new SortedList<>(BluetoothDeviceEntry.class, new SortedListAdapterCallback<BluetoothDeviceEntry>(this) {
            @Override
            public boolean areContentsTheSame(BluetoothDeviceEntry oldItem, BluetoothDeviceEntry newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(BluetoothDeviceEntry item1, BluetoothDeviceEntry item2) {
                return item1.equals(item2);
            }

            @Override
            public int compare(BluetoothDeviceEntry left, BluetoothDeviceEntry right) {
                return left.compareTo(right);
            }
        });
    }

    /**
     * This is the only path that removes entries without a device, since those never expire in
     * updateDevices.
     */
    public void clear() {
        Log.d("DEVICE_RECYCLER_ADAPTER", "Clearing Device List.");
        this.devices.clear();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        holder.bind(this.devices.get(position));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_device_item_row_constraint, parent, false);
        // Rows do not capture a position at bind time; the click listener looks it up, so the
        // position stays correct after the list is reordered.
        itemView.setOnClickListener(this.rowClickListener);
        return new DeviceViewHolder(itemView, parent.getContext());
    }

    /**
     * Each call counts as one scan round for expiry. With the reset to 5 and the tick in the same
     * call, an entry last seen in round 0 drops to 4. It then loses one per round and is removed
     * in round 4 when it reaches 0.
     */
    public void updateDevices(ArrayList<DeviceEntry> items) {
        this.devices.beginBatchedUpdates();
        Iterator<DeviceEntry> it = items.iterator();
        while (it.hasNext()) {
            DeviceEntry entry = it.next();
            // A fresh entry is built for every item, but it is only used when no stored entry has
            // the same address.
            BluetoothDeviceEntry device = new BluetoothDeviceEntry(entry.getDevice(), entry.getAverageRssi(), entry.getScanRecord());
            boolean updated = false;
            int i = 0;
            // The scan does not stop at the first match, so every stored entry with that address
            // is updated.
            while (true) {
                if (i >= this.devices.size()) {
                    break;
                }
                BluetoothDeviceEntry existing = this.devices.get(i);
                // Entries without a device never match here and are handled by add instead.
                if (existing.getDevice() != null && entry.getDevice() != null && existing.getDevice().getAddress().equals(entry.getDevice().getAddress())) {
                    // The item's average RSSI goes in as a single new reading in the stored
                    // entry's three-reading window.
                    existing.update(entry.getAverageRssi(), entry.getScanRecord());
                    this.devices.updateItemAt(i, existing);
                    updated = true;
                }
                i++;
            }
            if (!updated) {
                this.devices.add(device);
            }
        }
        // Age every entry and drop the ones that have not been seen for a while
        ArrayList<BluetoothDeviceEntry> toRemove = new ArrayList<>();
        // Ticking runs after the additions, so a newly added entry already loses one count in the
        // round it appears.
        for (int j = 0; j < this.devices.size(); j++) {
            BluetoothDeviceEntry device2 = this.devices.get(j);
            device2.tick();
            if (device2.isExpired()) {
                toRemove.add(device2);
            }
        }
        // Removal happens after the scan so that removing items does not shift the indices still
        // being visited.
        Iterator<BluetoothDeviceEntry> it2 = toRemove.iterator();
        while (it2.hasNext()) {
            Log.d("DEVICE_RECYCLER_ADAPTER", "Remove device from list");
            this.devices.remove(it2.next());
        }
        // SortedList sends the combined add, change, move and remove notifications to the adapter
        // here.
        this.devices.endBatchedUpdates();
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for RowClickListener, which needs the RecyclerView to turn a clicked view into an
        // adapter position.
        this.recyclerView = recyclerView;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final ImageView connectionIcon;
        private final TextView macView;
        private final TextView nameView;
        private final ConstraintLayout rowLayout;
        private final ImageView rssiView;

        public DeviceViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            this.rowLayout = (ConstraintLayout) itemView;
            this.nameView = (TextView) itemView.findViewById(R.id.device_item_name);
            this.macView = (TextView) itemView.findViewById(R.id.device_item_mac);
            this.rssiView = (ImageView) itemView.findViewById(R.id.device_item_rssi);
            this.connectionIcon = (ImageView) itemView.findViewById(R.id.connection_type_ble);
        }

        void bind(BluetoothDeviceEntry device) {
            // The default background is set first because holders are reused, and a row that was
            // busy before would otherwise keep the red background.
            this.rowLayout.setBackground(AppCompatResources.getDrawable(this.context, R.drawable.statelist_item_background));
            if (device.getDevice() != null) {
                this.connectionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_bluetooth_black_24dp));
                this.nameView.setText(device.getDisplayName());
                // The subtitle defaults to the model name. It is replaced by the three
                // TrafficSignal labels, joined with " | ", for any model other than iNX that has
                // manufacturer data.
                String macAddress = String.format(Locale.US, "%s", new Object[]{device.getConnectionTypeName()});
                if (!(device.getConnectionType() == DeviceManager.DeviceModel.iNX || device.getManufacturerData() == null)) {
                    macAddress = String.format(Locale.US, "%s | %s | %s", new Object[]{device.getManufacturerData().controllerLabel(), device.getManufacturerData().walkLabel(), device.getManufacturerData().pedCallLabel()});
                }
                // Only iNS entries with manufacturer data show availability: a red background and
                // a "(Busy)" suffix when isActive is false.
                if (device.getManufacturerData() != null && device.getConnectionType() == DeviceManager.DeviceModel.iNS) {
                    int backgroundResource = R.drawable.statelist_item_background_red;
                    boolean active = device.getManufacturerData().isActive();
                    ConstraintLayout constraintLayout = this.rowLayout;
                    Context rowContext = this.context;
                    if (active) {
                        backgroundResource = R.drawable.statelist_item_background;
                    }
                    constraintLayout.setBackground(AppCompatResources.getDrawable(rowContext, backgroundResource));
                    if (!active) {
                        this.nameView.setText(device.getDisplayName() + " (Busy)");
                    }
                }
                this.macView.setText(macAddress);
                this.rssiView.setImageDrawable(getSignalIcon(device.getAverageRssi()));
                return;
            }
            // An entry without a device is shown as the Wi-Fi row: a fixed name, the current SSID
            // as subtitle, and no signal icon.
            String ssid = WifiConnection.getWifiSsid(this.context);
            this.connectionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_wifi));
            this.nameView.setText(R.string.iccu);
            this.macView.setText(ssid);
            this.rssiView.setImageDrawable((Drawable) null);
        }

        /**
         * The thresholds are strict, so -59 gives four bars and -60 gives three. -90 and anything
         * lower give zero bars.
         */
        public Drawable getSignalIcon(int rssi) {
            if (rssi > -60) {
                return ContextCompat.getDrawable(this.context, R.drawable.ic_signal_cellular_4_bar_black_24dp);
            }
            if (rssi > -70) {
                return ContextCompat.getDrawable(this.context, R.drawable.ic_signal_cellular_3_bar_black_24dp);
            }
            if (rssi > -80) {
                return ContextCompat.getDrawable(this.context, R.drawable.ic_signal_cellular_2_bar_black_24dp);
            }
            if (rssi > -90) {
                return ContextCompat.getDrawable(this.context, R.drawable.ic_signal_cellular_1_bar_black_24dp);
            }
            return ContextCompat.getDrawable(this.context, R.drawable.ic_signal_cellular_0_bar_black_24dp);
        }
    }

    private class RowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int itemPosition = DeviceListAdapter.this.recyclerView.getChildAdapterPosition(v);
            // Unknown positions and positions at or beyond the list size are ignored.
            if (itemPosition != RecyclerView.NO_POSITION && DeviceListAdapter.this.devices.size() > itemPosition) {
                BluetoothDeviceEntry device = (BluetoothDeviceEntry) DeviceListAdapter.this.devices.get(itemPosition);
                // Busy iNS devices are not selectable
                if (device.getConnectionType() != DeviceManager.DeviceModel.iNS || device.getManufacturerData() == null || device.getManufacturerData().isActive()) {
                    // The position passed on is the SortedList index at click time, which can
                    // differ from the index at bind time.
                    DeviceListAdapter.this.listener.onDeviceClick(v, itemPosition, device);
                }
            }
        }
    }
}
