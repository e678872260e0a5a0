/*
 * Shows firmware bundles in a RecyclerView with two row kinds: placeholder bundles become section
 * headers whose text depends on the bundle type, and every other bundle becomes a file row with
 * its name, display text and a background colour. The adapter works on its own copy of the list,
 * so the caller's list changes only through setFiles. A swipe removes a row at once and records it
 * in deletedFiles, and the Snackbar's UNDO action puts it back at the same index. A tap on a file
 * row sends that row's position to the listener in a static field, which each new adapter
 * overwrites.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.weldelio.eng.polarafieldservice.R;

import java.util.ArrayList;
import java.util.List;

import app.firmware.FirmwareBundle;
import app.firmware.ProgressListener2;

/**
 * Lint is silenced because setFiles refreshes the whole list with notifyDataSetChanged.
 */
@SuppressLint("NotifyDataSetChanged")
class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both colours start at 0, which as an ARGB colour int is fully transparent, until something
     * assigns them.
     */
    int defaultColor = 0;
    int selectedColor = 0;

    private final List<FirmwareBundle> files;
    List<FirmwareBundle> deletedFiles;

    /**
     * Static so the static FileViewHolder can reach it through getFileSelectListener; every
     * adapter instance shares whichever listener was passed to the most recent constructor.
     */
    private static ProgressListener2 fileSelectListener;
    Context context;


    /** An Adapter for a RecyclerView to present File Data **/

    FileListAdapter(Context context, List<FirmwareBundle> files, ProgressListener2 fileSelectListener) {
        this.context = context;
        this.deletedFiles = new ArrayList<>();
        FileListAdapter.fileSelectListener = fileSelectListener;
        this.files = new ArrayList<>();
        // Copied into a new list, so the caller's later edits do not reach the adapter and swipes
        // here do not change the caller's list.
        this.files.addAll(files);
    }


    static ProgressListener2 getFileSelectListener() { return fileSelectListener; }


    /** Restore a file removed by a swipe-to-delete at its former position **/

    private void undoDelete(int position, FirmwareBundle item, View rootView) {

        // Reinserts at the index captured when the swipe happened, so the row returns to its old
        // place and only that row is animated back in.
        files.add(position, item);
        notifyItemInserted(position);
        deletedFiles.remove(item);
    }


    /**
     * Get a file from the list
     * @param position The position of the file
     */

    FirmwareBundle getFile(int position) {
        return files.get(position);
    }


    /** A swipe gesture made on a file - option to delete **/

    void swipeToDelete(@NonNull RecyclerView.ViewHolder viewHolder, RecyclerView rootView) {

        // Read before the removal below; the UNDO lambda captures this position and the bundle so
        // it can restore both later.
        int position = viewHolder.getAdapterPosition();
        FirmwareBundle delFile = files.get(position);

        Snackbar.make(rootView, "File Deleted", Snackbar.LENGTH_LONG)
                .setAction("UNDO", view -> undoDelete(position, delFile, view)).show();

        // The removal runs synchronously in this call, right after the Snackbar is shown; the UNDO
        // action can only run later.
        files.remove(position);
        notifyItemRemoved(position);
        deletedFiles.add(delFile);
    }


    /**
     * Update the list of files presented by this adapter
     * @param files The files to present
     */

    void setFiles(List<FirmwareBundle> files) {
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
    }


    /** Support methods necessary for subclass extension of RecyclerView.Adapter **/

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes whenever a row above it is removed or
        // reinserted.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a placeholder drawn as a header and every other bundle is type 0;
        // onCreateViewHolder and onBindViewHolder both switch on these values, so all three must
        // agree.
        return files.get(position).isPlaceholder() ? 1 : 0;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {

            case 0: { // item_file

                FirmwareBundle file;
                FileViewHolder fileHolder = (FileViewHolder) holder;
                file = files.get(position);
                fileHolder.titleView.setText(file.getFile().getName());
                fileHolder.subtitleView.setText(file.getDisplayText(context));

                // Highlighted only when isUnblocked is true and isBlocked is false; any other
                // combination, such as both true, gets defaultColor. Both branches set a colour,
                // so a recycled view never keeps the previous row's highlight.
                if (file.isUnblocked() && !file.isBlocked())
                    fileHolder.itemView.setBackgroundColor(selectedColor);
                else
                    fileHolder.itemView.setBackgroundColor(defaultColor);

                break;
            }

            case 1: { // item_file_separator

                SeparatorViewHolder separatorHolder;
                separatorHolder = (SeparatorViewHolder) holder;
                FirmwareBundle file = files.get(position);

                // The header text is a string resource chosen by the bundle's type, not by its
                // file name.
                int headerResId = FirmwareBundle.getHeaderResId(file.getType());
                separatorHolder.label.setText(headerResId);
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        // Any type other than 1 gets a file row, which covers the 0 that getItemViewType returns
        // for ordinary bundles.
        if (viewType != 1) {

            viewHolder = new FileViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_file, viewGroup, false));
        }
        else {

            viewHolder = new SeparatorViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_file_separator, viewGroup, false));
        }
        return viewHolder;
    }


    /** ViewHolder to manage views representing one file **/

    private static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        View selectedView;

        FileViewHolder(View itemView) {

            super(itemView);

            titleView = itemView.findViewById(R.id.text_title);
            subtitleView = itemView.findViewById(R.id.text_subtitle);
            iconView = itemView.findViewById(R.id.icon);
            selectedView = itemView.findViewById(R.id.view_selected);
            // The selection marker starts hidden and nothing in this adapter shows it again.
            selectedView.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION appears when the row was just removed or the list is mid-update, and
            // such taps are dropped. The reported position counts separator rows too, because it
            // indexes the full list.
            if (position != RecyclerView.NO_POSITION) {
                getFileSelectListener().onProgress(position);
            }
        }
    }


    /** ViewHolder to manage a header text separating FileViewHolder groups **/

    private static class SeparatorViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        SeparatorViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.text_separator);
        }
    }
}
