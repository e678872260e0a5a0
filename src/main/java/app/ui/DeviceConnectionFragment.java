package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldelio.eng.polarafieldservice.R;

/**
 * Overlay panel that shows either an indeterminate connecting spinner or a determinate progress
 * bar with an optional title and subtitle.
 */
public class DeviceConnectionFragment extends BaseFragment {

    // Public Class Constants
    public final static String TAG = DeviceConnectionFragment.class.getSimpleName();

    // Class Members
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar connectingProgressBar;
    private ProgressBar horizontalProgressBar;
    private ImageButton cancelButton;
    private RelativeLayout cancelButtonLayout;

    /**
     * A max above zero selects the horizontal progress bar, and only then are title and subtitle
     * shown.
     */
    public static DeviceConnectionFragment newInstance (int max, String title,String subtitle) {

        // Create a new Instance of the Fragment with Runtime defined arguments.
        Bundle args = new Bundle();
        args.putInt("MAX_PROGRESS", max);
        args.putString("TITLE_STRING", title);
        args.putString("SUBTITLE_STRING", subtitle);

        DeviceConnectionFragment fragment = new DeviceConnectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Populate the View from the XML Layout
        View view = inflater.inflate(R.layout.fragment_device_connection_pending, container, false);

        // Initialize the Member Fields
        titleView = view.findViewById(R.id.text_title);
        subtitleView =  view.findViewById(R.id.text_subtitle);
        connectingProgressBar = view.findViewById(R.id.progressBar_connecting);
        connectingProgressBar.setVisibility(View.VISIBLE);
        horizontalProgressBar = view.findViewById(R.id.progressBar_horizontal);
        horizontalProgressBar.setVisibility(View.GONE);
        cancelButtonLayout = view.findViewById(R.id.layout_cancelButton);
        cancelButton = view.findViewById(R.id.button_cancel);

        // Hide the Title, Subtitle, and Cancel Button by Default
        titleView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
        cancelButtonLayout.setVisibility(View.GONE);

        // Check the Fragment Arguments for any Custom Args
        Bundle args = getArguments();

        if (args != null) {

            // A missing key yields -1, which is treated the same as no custom progress.
            int maxProgress = args.getInt("MAX_PROGRESS", -1);

            // Retrieve the initial state of the Dialog
            String title = args.getString("TITLE_STRING", null);
            String subtitle = args.getString("SUBTITLE_STRING", null);

            // With arguments but no positive max, the spinner set visible above stays visible, and
            // any title or subtitle stays hidden.
            if (maxProgress > 0) {

                showConnecting(false);
                // Progress is reset to 0 so the bar starts empty under the new maximum.
                horizontalProgressBar.setProgress(0);
                horizontalProgressBar.setMax(maxProgress);

                // Set if the Title or SubTitle are set
                if (title != null) {

                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                }

                if (subtitle != null) {

                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }

        } else {

            // No arguments, we are Connecting by default
            showConnecting(true);
        }

        // Overwrite the Default OnTouchListener of the View, to prevent objects behind the panel from being activated
        View overylayView = view.findViewById(R.id.view_overlay);
        // Returning true consumes every touch, so views behind the overlay receive none; each
        // touch becomes a click on the root view.
        overylayView.setOnTouchListener((v, event) -> onOverlayTouch(view, v, event));

        Log.d(TAG, "onCreateView called");
        return view;
    }

    /**
     * Local Callback for a View Touch Overlay event.
     *
     * @param rootView The Root View of the Fragment.
     * @param overlayView The View Touch Overlay view.
     * @param event   The Motion Event that triggered the callback.
     */
    private static boolean onOverlayTouch(View rootView, View overlayView, MotionEvent event) {

        // Send a click event to the Root View and consume the touch
        rootView.performClick();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getSubtitle() {
        return "BLE";
    }

    /**
     * showConnecting hides title and subtitle when connecting, so it runs first and the two flags
     * below decide the final visibility.
     */
    public void showState(boolean isCustomProgress, boolean showTitle, boolean showSubTitle) {

        // Show or hide the connection progress indicator
        showConnecting(!isCustomProgress);

        // Show or Hide the Title View
        titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);

        // Show or Hide the SubTitle
        subtitleView.setVisibility(showSubTitle ? View.VISIBLE : View.GONE);
    }

    /**
     * Before the view exists the layout is null, so only a log entry is written and the listener
     * is not attached.
     */
    public void setCancelListener(View.OnClickListener listener) {

        if (cancelButtonLayout != null) {

            // Set the Cancel button to be visible
            cancelButtonLayout.setVisibility(View.VISIBLE);

            // Set the Click Listener
            cancelButton.setOnClickListener(listener);
        } else {

            Log.d(TAG, "Dialog Cancel Button is null.");
        }
    }

    /**
     * Switching to determinate progress leaves title and subtitle visibility unchanged.
     */
    public void showConnecting(boolean isConnecting) {

        if (isConnecting) {

            connectingProgressBar.setVisibility(View.VISIBLE);
            horizontalProgressBar.setVisibility(View.GONE);

            // Title and SubTitle Disabled by Default
            titleView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);

        } else {

            horizontalProgressBar.setVisibility(View.VISIBLE);
            connectingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the view to have been created.
     */
    public void setMax(int max) {

        horizontalProgressBar.setMax(max);
    }

    /**
     * Changes only the text, so it is seen only if the subtitle is already visible.
     */
    public void setSubtitle(String value){
        subtitleView.setText(value);
    }

    /**
     * Null or empty hides the title, and the call does nothing before the view is created.
     */
    public void setTitle(String value) {
        if (titleView != null) {

            if ((value != null) && (value.length() > 0)) {

                titleView.setText(value);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignored until the view exists.
     */
    public void setProgress(int progress) {
        if (horizontalProgressBar != null) {
            horizontalProgressBar.setProgress(progress);
        }
    }
}
