/*
 * Lists the help manuals as thumbnail cards and reports a tapped manual to a ResultCallback. The
 * list starts as a copy of ManualCatalog.manuals and can be replaced through setDocuments.
 * Thumbnails are loaded by a Picasso instance that has a PdfThumbnailHandler added, and that
 * instance is shut down when the adapter leaves its RecyclerView. Each view holder remembers the
 * Session it last bound so its click can pass that Session to the listener.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;

import java.util.ArrayList;
import java.util.Collections;

import app.firmware.ManualCatalog;
import app.firmware.Session;
import app.firmware.PdfThumbnailHandler;

class HelpDocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor fills a new list, but setDocuments later stores the caller's list itself.
     */
    private ArrayList<Session> documents;
    private final ResultCallback listener;

    /**
     * Built per adapter with the PDF thumbnail handler added, so it can load the thumbnail files
     * that Session supplies; it is null after detachment.
     */
    com.squareup.picasso.Picasso picasso;

    Context context;

    public HelpDocumentAdapter(ResultCallback listener, Activity act, Context ctx) {
        super();
        context = ctx;
        documents = new ArrayList<>();
        Collections.addAll(documents, ManualCatalog.manuals);
        this.listener = listener;
        picasso = new com.squareup.picasso.Picasso.Builder(ctx)
                .addRequestHandler(new PdfThumbnailHandler(act,ctx))
                .build();
    }

    /**
     * Stops this adapter's Picasso instance and drops the reference once the RecyclerView no
     * longer uses the adapter.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (picasso != null) {
            picasso.shutdown();
            picasso = null;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setDocuments(ArrayList<Session> documents) {
        this.documents = documents;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        HelpDocumentViewHolder holder = (HelpDocumentViewHolder) viewHolder;
        // Positions outside the list are skipped, which leaves the row with whatever it showed
        // before.
        if (position >= 0 && position < documents.size()) {
            Session doc = documents.get(position);
            holder.bind(doc);
            // This one manual uses a bundled drawable instead of a thumbnail file; every other
            // manual goes through Picasso with the PDF logo shown until its image loads.
            if(doc.getFileName().equals("INS_LED_FLASH_GUIDE")) {
                holder.thumbnail.setImageResource(R.drawable.led_modes_thumbnail);
            } else {
                picasso.load(doc.getThumbnailFile(context))
                        .placeholder(R.drawable.pdf_logo)
                        .into(holder.thumbnail);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help_document, parent, false);
        return new HelpDocumentViewHolder(v);
    }

    /**
     * An inner, non-static class so that onClick can reach the adapter's listener.
     */
    class HelpDocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final AppCompatImageView thumbnail;
        private final TextView titleText, summaryText;
        private Session document;

        HelpDocumentViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            thumbnail = v.findViewById(R.id.image_thumbnail);
            titleText = v.findViewById(R.id.text_title);
            summaryText = v.findViewById(R.id.text_summary);
        }

        /**
         * Stores the Session so that a later click reports the manual currently shown in this
         * recycled row.
         */
        public void bind(Session doc) {
            document = doc;
            titleText.setText(doc.getTitleRes());
            summaryText.setText(doc.getDescriptionRes());
        }

        @Override
        public void onClick(View view) {
            // The listener should be notified that the item was clicked
            listener.onResult(document);
        }
    }
}
