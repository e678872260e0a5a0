/*
 * Plays one video, passed in as a serialized VideoInfo, in an embedded YouTube player view, and
 * offers a menu item that opens the same video outside the app. The player view observes the
 * fragment lifecycle, and the video is loaded once the player reports it is ready. The value
 * returned by getUrl is used as a video id, both for loading and for building the external
 * intents.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.weldelio.eng.polarafieldservice.R;

import app.firmware.VideoInfo;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;

public class YouTubeVideoFragment extends BaseFragment {

    private static final String TAG = YouTubeVideoFragment.class.getSimpleName();

    private YouTubePlayerView playerView;

    /**
     * Set only when the arguments hold a VideoInfo; while it is null the menu action does nothing.
     */
    private VideoInfo video = null;

    static YouTubePlayerView getPlayerView(YouTubeVideoFragment fragment) {
        return fragment.playerView;
    }

    public YouTubeVideoFragment() {
    }

    public static YouTubeVideoFragment newInstance(VideoInfo info) {
        YouTubeVideoFragment fragment = new YouTubeVideoFragment();

        Bundle args = new Bundle();
        args.putSerializable("BUNDLED_VIDEO", info);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_youtube_video, container, false);

        playerView = (YouTubePlayerView) view.findViewById(R.id.youtube_player_view);
        getLifecycle().addObserver(playerView);

        // The video is only set and loaded when the fragment has an activity and its arguments
        // hold a VideoInfo.
        if (getActivity() != null) {
            Bundle args = getArguments();
            if (args != null) {
                VideoInfo info = (VideoInfo) args.getSerializable("BUNDLED_VIDEO");
                if (info != null) {
                    video = info;
                    playerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                        @Override
                        public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                            // Start playback at second 0, then make the player view fill its
                            // parent.
                            youTubePlayer.loadVideo(info.getUrl(), 0);

                            YouTubeVideoFragment.getPlayerView(YouTubeVideoFragment.this).matchParent();
                        }
                    });
                }
            }
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_single_item, menu);

        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.menuItem_1).setTitle("Open in YouTube App");
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (video != null) {
            // Tries the YouTube app scheme first, and falls back to the web watch page if no
            // activity handles it. This runs for any selected menu item, since the item id is not
            // checked.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.getUrl()));
            Intent datastoreIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + video.getUrl()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                startActivity(datastoreIntent);
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
