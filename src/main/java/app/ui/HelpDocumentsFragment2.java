/*
 * Shows a searchable list of help videos grouped under category header rows. onCreateView shows a
 * progress bar and calls fetchVideos, which reads a JSON document on a one-off background thread
 * and posts updateView back to the main thread. updateView then shows either the list or a retry
 * panel. The search box filters the loaded set by title, summary and tags. The filter text can
 * arrive through newInstance arguments, is reapplied once both the menu and the data are ready,
 * and is cleared on pause. A click on a video goes from the adapter's view holder through onResult
 * to the host activity's ProtocolListener.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.polarafieldservice.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.firmware.ProtocolListener;
import app.firmware.VideoInfo;
import app.firmware.VideoSet;

/**
 * Serves as the adapter's ResultCallback2, so clicks on video rows come back to onResult here.
 */
public class HelpDocumentsFragment2 extends BaseFragment implements ResultCallback2 {

    // Member Variables
    public static final String TAG = HelpDocumentsFragment2.class.getSimpleName();
    /**
     * Host activity, cast in onAttach; onResult skips notifying while this is null.
     */
    private ProtocolListener helpListener = null;
    private RecyclerView recyclerView;
    private ContentLoadingProgressBar progressBar;
    private RelativeLayout retryLayout;
    private MenuItem searchMenuItem = null;
    private SearchView searchView;
    private VideoAdapter videoAdapter;
    /**
     * Replaced as a whole by loadVideos on each fetch. The adapter keeps only the list it was
     * given at construction or through setVideos, so a new set appears only after updateView hands
     * it over.
     */
    private VideoSet videoList = new VideoSet();
    /**
     * Pending search text: set from the arguments and from each non-empty query, reset on pause.
     * updateView and onCreateOptionsMenu reapply it when it is non-empty.
     */
    private String filterText = "";

    /* onAttach
     *
     * Assigns the host activity to the helpListener
     *
     * Inputs:
     *   context - the context of the fragment's container
     *
     * Output:
     *   none
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The activity is cast, not the context argument; a host that does not implement
            // ProtocolListener fails here at attach time, with a message naming the context.
            helpListener = (ProtocolListener) getActivity();
        } catch (ClassCastException castException) {
            throw new ClassCastException(context + " must implement HelpListener.");
        }
    }

    /* onResume
     *
     * Calls through to the superclass.
     *
     * Inputs:
     *   none
     *
     * Output:
     *   none
     */
    @Override
    public void onResume() { super.onResume(); }

    /* onPause
     *
     * Clears the filter and collapses the search item.
     *
     * Inputs:
     * Output:
     *   none
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs only when the menu was created. The filter is emptied first so a later updateView
        // shows the full list, then the search view is collapsed.
        if (searchMenuItem != null) {
            filterText = "";
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Stores an initial search string in the arguments under the key that onCreateView reads back.
     * For example, newInstance("pump") opens filtered on pump once the videos have loaded.
     */
    public static HelpDocumentsFragment2 newInstance(String filterText) {
        HelpDocumentsFragment2 newFragment = new HelpDocumentsFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLED_FILTER", filterText);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /* onCreateView
     *
     * Required initialization for the fragment's display.
     *
     * Inputs:
     *   inflater - The layout inflater
     *   container - The parent view group
     *   savedInstanceState - The saved state
     *
     * Output:
     *   the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called, and that is where the search view is
        // wired.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_help_documents, container, false);

        recyclerView = root.findViewById(R.id.recyclerView);
        progressBar = root.findViewById(R.id.progressBar);
        retryLayout = root.findViewById(R.id.layout_retry);

        // Starts in the loading state; fetchVideos sets the same three states again, so a retry
        // looks the same.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            filterText = bundle.getString("BUNDLED_FILTER", "");
        }

        Button retryButton = root.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(v -> {
            onRetryClick(v);
        });

        // The adapter starts with the list of the still-empty initial set; real rows arrive
        // through setVideos from updateView or filterVideos.
        videoAdapter = new VideoAdapter(this, videoList);
        recyclerView.setAdapter(videoAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The fetch runs every time the view is created, so the list is reloaded each time.
        fetchVideos();

        return root;
    }

    /* onCreateOptionsMenu
     *
     * Sets up the search item of the menu.
     *
     * Inputs:
     *   menu - The menu
     *   inflater - The menu inflater
     *
     * Output:
     *   none
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item comes from a menu inflated elsewhere. If it is absent, the fragment runs
        // without search and no filter is applied from here.
        searchMenuItem = menu.findItem(R.id.actionSearch);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    // Clearing the box leaves filterText holding the last non-empty query, but the
                    // list is still refiltered with the empty text.
                    if (s.length() > 0) {
                        setFilterText(HelpDocumentsFragment2.this, s);
                    }
                    applyFilter(HelpDocumentsFragment2.this, s);
                    // Returning false keeps the search view's default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }
            });
            // Restores a filter that was set before the menu existed. setQuery with submit true
            // fires onQueryTextChange, which filters whatever list has loaded so far.
            if (filterText.length() > 0) {
                searchMenuItem.expandActionView();
                searchView.setQuery(filterText, true);
            }
        }
    }


    /* onResult
     *
     * Called by the adapter when a video is clicked on
     *
     * Inputs:
     *   videoInfo - the information about the video that was clicked
     *
     * Output:
     *   none
     */
    @Override
    public void onResult(VideoInfo videoInfo) {
        // The current query text goes along with the video, so the listener learns which search
        // was in effect at the click.
        Log.d(TAG, "Video Clicked: " + videoInfo.getTitle());
        if (helpListener != null) {
            helpListener.onNotify(videoInfo, searchView.getQuery().toString());
        }
    }


    private void fetchVideos() {
        // The base address comes from the support.server system property, with a built-in default,
        // and a fixed path is appended; loadVideos builds the same string again.
        String videosUrl = System.getProperty("support.server", "https://support.example") + "/techsupport/videos.json";
        Log.d(TAG, "Attempting to obtain " + videosUrl);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        // A new single-thread executor is made on each call. Calling shutdown right after execute
        // lets the queued load finish and then ends the thread, so each retry gets its own thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so updateView, which loadVideos posts here, touches the views
        // on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            loadVideos(handler);
        });
        executor.shutdown();
    }


    /**
     * Runs on the worker thread. videoList is reset first, so a bad URL, a network error or an
     * exception from the VideoSet constructor leaves an empty set, which updateView shows as the
     * retry panel.
     */
    private void loadVideos(Handler handler) {
        String videosUrl = System.getProperty("support.server", "https://support.example") + "/techsupport/videos.json";
        videoList = new VideoSet();
        URL url = null;
        try {
            url = new URL(videosUrl);
        } catch (Exception ex) {
            Log.d(TAG, "Error creating URL:" + ex.getMessage());
        }
        if (url != null) {
            try (InputStream inputStream = url.openConnection().getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                StringBuilder jsonBuilder = new StringBuilder();
                // Reads the whole response line by line and rejoins the lines with newlines before
                // the text goes to VideoSet.
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line).append("\n");
                }
                reader.close();
                String jsonString = jsonBuilder.toString();
                videoList = new VideoSet(jsonString);
            } catch (Exception ex) {
                Log.d(TAG, "Unable to retrieve json file: " + ex.getMessage());
            }
        }
        // Posted after both success and caught failures, so the progress bar is replaced by either
        // the list or the retry panel.
        handler.post(() -> {
            updateView();
        });
    }


    /**
     * Finishes a fetch on the main thread. A non-empty set shows the list; an empty set shows the
     * retry panel and leaves the list hidden.
     */
    private void updateView() {
        progressBar.setVisibility(View.GONE);
        if (videoList.getVideoCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // A pending filter is reapplied only once the menu exists. Otherwise the full list is
            // shown, and onCreateOptionsMenu applies the filter when the menu is built.
            if (filterText.length() > 0 && searchMenuItem != null && searchView != null) {
                searchMenuItem.expandActionView();
                searchView.setQuery(filterText, true);
                filterVideos(filterText);
            } else {
                videoAdapter.setVideos(videoList.getVideos());
            }
        } else {
            retryLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Wired to the retry button; it repeats the fetch, which resets the loading state.
     */
    private void onRetryClick(View view) {
        fetchVideos();
    }


    /**
     * Rebuilds the shown list from the whole loaded set. A video matches when its title, summary
     * or any tag contains the text, ignoring case, and a header row is kept only just before its
     * first matching video. For example, with [Header A, v1, Header B, v2, v3] where only v2 and
     * v3 match, the result is [Header B, v2, v3].
     */
    private void filterVideos(String text) {
        ArrayList<VideoInfo> filteredVideos = new ArrayList<>();
        VideoInfo header = null;
        for (VideoInfo videoInfo : videoList.getVideos()) {
            if (videoInfo.isPlaceholder()) {
                // The latest category; an earlier one none of whose videos matched gives way to it.
                header = videoInfo;
            } else {
                String title = videoInfo.getTitle();
                String summary = videoInfo.getSummary();
                // Both sides are lower-cased with the default locale; title, summary and the tag
                // array must be non-null here.
                boolean isMatched = title.toLowerCase().contains(text.toLowerCase()) ||
                                    summary.toLowerCase().contains(text.toLowerCase());
                String[] tags = videoInfo.getTags();
                for (String tag : tags) {
                    if (tag.toLowerCase().contains(text.toLowerCase())) {
                        isMatched = true;
                    }
                }
                if (isMatched) {
                    if (header != null) {
                        filteredVideos.add(header);
                        // Cleared after the first add, so the header appears once even when
                        // several of its videos match.
                        header = null;
                    }
                    filteredVideos.add(videoInfo);
                }
            }
        }
        videoAdapter.setVideos(filteredVideos);
    }


    /**
     * These static helpers let the anonymous query listener set the fragment's filter text and run
     * its filter.
     */
    static void setFilterText(HelpDocumentsFragment2 fragment, String text) {
        fragment.filterText = text;
    }


    static void applyFilter(HelpDocumentsFragment2 fragment, String text) {
        fragment.filterVideos(text);
    }

    /**
     * Has two row kinds: view type 0 for placeholder entries shown as category headers, and type 1
     * for videos. Clicks are reported to the ResultCallback2 given at construction.
     */
    private static class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ResultCallback2 listener;
        private ArrayList<VideoInfo> videos;


        public VideoAdapter(ResultCallback2 listener, VideoSet videoList) {
            this.listener = listener;
            this.videos = videoList.getVideos();
        }


        /**
         * Returns null for any position outside the current list instead of throwing.
         */
        public VideoInfo getVideo(int position) {
            if (position >= 0 && position < videos.size()) {
                return videos.get(position);
            }
            return null;
        }


        /**
         * Takes the list by reference and redraws every row; the lint warning about a full-data
         * refresh is suppressed.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setVideos(ArrayList<VideoInfo> videos) {
            this.videos = videos;
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            return videos.size();
        }


        /**
         * A position out of range falls back to the header type 0.
         */
        @Override
        public int getItemViewType(int position) {
            VideoInfo videoInfo = getVideo(position);
            if (videoInfo != null) {
                boolean isHeader = videoInfo.isPlaceholder();
                return isHeader ? 0 : 1;
            } else {
                return 0;
            }
        }


        /**
         * The switch follows the holder's type, and each case checks the item's kind again, so a
         * holder whose type does not match its item is left unbound.
         */
        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    VideoInfo headerInfo = getVideo(position);
                    if (headerInfo != null && headerInfo.isPlaceholder()) {
                        headerViewHolder.bind(headerInfo.getTitle());
                    }
                    break;
                case 1:
                    VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                    VideoInfo videoInfo = getVideo(position);
                    if (videoInfo != null && !videoInfo.isPlaceholder()) {
                        videoViewHolder.bind(videoInfo);
                    }
                    break;
            }
        }


        @androidx.annotation.NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_header, parent, false);
                    return new HeaderViewHolder(headerView);
                default:
                    View videoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help_video, parent, false);
                    return new VideoViewHolder(videoView);
            }
        }


        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            HeaderViewHolder(@androidx.annotation.NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.text_title);
            }
            void bind(String title) {
                titleView.setText(title);
            }
        }


        /**
         * Not static, because its click handler uses the adapter's listener.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final AppCompatImageView thumbnailView;
            private final TextView titleView;
            private final TextView summaryView;
            /**
             * Set by bind and passed to the listener on click; a holder that was never bound
             * reports null.
             */
            private VideoInfo video = null;

            VideoViewHolder(@androidx.annotation.NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                thumbnailView = itemView.findViewById(R.id.image_thumbnail);
                titleView = itemView.findViewById(R.id.text_title);
                summaryView = itemView.findViewById(R.id.text_summary);
            }

            void bind(VideoInfo videoInfo) {
                titleView.setText(videoInfo.getTitle());
                summaryView.setText(videoInfo.getSummary());
                video = videoInfo;
                // Picasso loads the thumbnail into the view asynchronously and shows the same
                // video icon both while loading and when loading fails.
                Picasso
                        .get()
                        .load(videoInfo.getImage())
                        .placeholder(R.drawable.ic_baseline_ondemand_video_40)
                        .error(R.drawable.ic_baseline_ondemand_video_40)
                        .into(thumbnailView);
            }

            @Override
            public void onClick(View v) {
                listener.onResult(video);
            }
        }
    }
}
