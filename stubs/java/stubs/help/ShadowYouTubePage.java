package stubs.help;

import android.webkit.WebView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TEST STAND-IN, not product code. It plays the YouTube IFrame player page that the help video
 * player loads into its WebView (a web page, which does not run here), answering through the
 * page's YouTubePlayerBridge as the page's script does: once loaded it reports the IFrame API
 * and the player ready; loadVideo or cueVideo takes the video id, which it reports back with
 * the player's state (playing or cued); playVideo and pauseVideo change that state. Other WebViews
 * behave as Robolectric's. A Robolectric shadow: @Config(shadows = ShadowYouTubePage.class).
 */
@Implements(WebView.class)
public class ShadowYouTubePage extends ShadowWebView {
    private static final Pattern CALL = Pattern.compile("javascript:(\\w+)\\((?:'([^']*)')?");

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        YouTubePlayerBridge page = page();
        if (page != null) {
            page.sendYouTubeIFrameAPIReady();
            page.sendReady();
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        YouTubePlayerBridge page = page();
        Matcher call = CALL.matcher(url);
        if (page == null || !call.lookingAt()) {
            return;
        }
        switch (call.group(1)) {
            case "loadVideo":
                page.sendVideoId(call.group(2));
                page.sendStateChange("PLAYING");
                break;
            case "cueVideo":
                page.sendVideoId(call.group(2));
                page.sendStateChange("CUED");
                break;
            case "playVideo":
                page.sendStateChange("PLAYING");
                break;
            case "pauseVideo":
                page.sendStateChange("PAUSED");
                break;
            default:
                break;
        }
    }

    private YouTubePlayerBridge page() {
        Object bridge = getJavascriptInterface("YouTubePlayerBridge");
        return bridge instanceof YouTubePlayerBridge ? (YouTubePlayerBridge) bridge : null;
    }
}
