/*
 * Shows firmware bundles as tappable rows, greys out and disables those that are not unblocked,
 * and highlights the selected row. The selected position and the click listener are static, so
 * every adapter instance and its holders share them. A tap stores the row position and reports it
 * through the listener's onProgress. setFiles and deleteFile reset the selection to -1, which
 * matches no row.
 */
package app.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import java.util.List;

import app.firmware.FirmwareBundle;
import app.firmware.ProgressListener2;

class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public static final String TAG = FileViewHolder.class.getSimpleName();
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        Context context;
        View rootView;

        FileViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            titleView = itemView.findViewById(R.id.text_title);
            subtitleView = itemView.findViewById(R.id.text_subtitle);
            iconView = itemView.findViewById(R.id.icon);
            rootView = itemView;
            // The holder is its own click listener, so a tap can read the holder's current adapter
            // position.
            itemView.setOnClickListener(this);
        }

        void setHighlighted(boolean highlighted) {
            rootView.setBackgroundColor(ContextCompat.getColor(context, highlighted ? R.color.light_accent : android.R.color.transparent));
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back while the row is being removed or its data changed before the
            // next layout; such taps are ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            FileListAdapter.setSelectedPosition(position);
            // The owner receives the position through onProgress and uses it as the selected
            // index. The listener must already have been set by the constructor.
            FileListAdapter.getListener().onProgress(position);
        }
    }

    /**
     * Static, so creating another adapter replaces the listener for all holders.
     */
    private static ProgressListener2 listener = null;

    static ProgressListener2 getListener() {
        return listener;
    }

    /**
     * -1 means nothing is selected. onBindViewHolder highlights only the row whose position equals
     * this value.
     */
    private static int selectedPosition;

    static void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    FileListAdapter(ProgressListener2 listener) {
        FileListAdapter.listener = listener;
    }

    List<FirmwareBundle> files;
    /**
     * The owner sets disabledColor; it stays 0 until then. enabledColor is taken from the inflated
     * layout.
     */
    int disabledColor = 0;
    int enabledColor = 0;

    /**
     * Deletes only the file on disk; the list is unchanged, so the caller must reload files and
     * refresh the view.
     */
    void deleteFile(int index) {
        FirmwareBundle f = files.get(index);
        if (!f.getFile().delete()) {
            Log.d(FileSelectDialog.TAG, "Unable to delete file.");
        }
        selectedPosition = -1;
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        holder.titleView.setText(files.get(position).getFile().getName());
        holder.subtitleView.setText(files.get(position).getDisplayText(holder.context));
        // Blocked rows get disabledColor and a disabled root, so taps on them do not reach
        // onClick.
        if (files.get(position).isUnblocked()) {
            holder.titleView.setTextColor(enabledColor);
            holder.subtitleView.setTextColor(enabledColor);
            holder.rootView.setEnabled(true);
        } else {
            holder.titleView.setTextColor(disabledColor);
            holder.subtitleView.setTextColor(disabledColor);
            holder.rootView.setEnabled(false);
        }
        holder.setHighlighted(position == selectedPosition);
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType) {
        View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_file, container, false);
        FileViewHolder viewHolder = new FileViewHolder(itemView, container.getContext());
        // Records the layout's default title colour, which restores enabled styling on recycled
        // holders that were bound to blocked rows.
        this.enabledColor = viewHolder.titleView.getCurrentTextColor();
        return viewHolder;
    }

    void setFiles(List<FirmwareBundle> files) {
        this.files = files;
        selectedPosition = -1;
    }

    @Override
    public int getItemCount() {
        // files stays null until setFiles runs, for example when the files directory could not be
        // listed.
        if (files != null) {
            return files.size();
        }
        return 0;
    }
}
