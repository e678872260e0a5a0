/*
 * Shows a non-cancelable dialog listing four GPIn/Preemption inputs, each as active or inactive.
 * onCreateDialog inflates the layout, keeps the four status views, reads the layout's default text
 * colour and starts every status as inactive. setStatuses can then update them. Cancelling,
 * dismissing or pressing OK each report RESULT_OK to the parent fragment manager through
 * sendResult.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

public class GpinStatusDialog extends DialogFragment {
    private static final String TAG = GpinStatusDialog.class.getSimpleName();

    /**
     * The four views are assigned in onCreateDialog, so setStatuses must not run before the dialog
     * has been created.
     */
    private TextView statusView1;
    private TextView statusView2;
    private TextView statusView3;
    private TextView statusView4;
    private Dialog dialog;
    private Context context;
    /**
     * The layout's default text colour, restored on a status that turns inactive so it goes back
     * to its original look.
     */
    private int inactiveColor;

    /**
     * Called when the dialog is cancelled.
     * @param dialogInterface the cancelled dialog.
     */
    private void onCancelStatus(DialogInterface dialogInterface) {
        // Cancel, dismiss and OK all send the same RESULT_OK, so a receiver learns only that the
        // dialog ended, not how.
        sendResult(Activity.RESULT_OK);
    }

    /**
     * Called when the dialog is dismissed.
     * @param dialogInterface the dismissed dialog.
     */
    private void onDismissStatus(DialogInterface dialogInterface) {
        sendResult(Activity.RESULT_OK);
    }

    /**
     * Called on click of OK button.
     * @param button OK was clicked
     */
    private void onOkStatus(DialogInterface dialogInterface, int button) {
        sendResult(Activity.RESULT_OK);
    }

    /**
     * Set the texts in the views for the GPIn/Preemption statuses.
     */
    public void setStatuses(boolean status1, boolean status2, boolean status3, boolean status4) {
        // Skips the update when the fragment is detached, because getString needs a context and
        // would fail without one.
        if (getContext() != null) {
            statusView1.setText(status1 ? getString(R.string.status_active) : getString(R.string.status_inactive));
            statusView2.setText(status2 ? getString(R.string.status_active) : getString(R.string.status_inactive));
            statusView3.setText(status3 ? getString(R.string.status_active) : getString(R.string.status_inactive));
            statusView4.setText(status4 ? getString(R.string.status_active) : getString(R.string.status_inactive));

            // The colour step uses the context cached in onCreateDialog, while the text step above
            // uses the live one.
            if (context != null) {
                // Active inputs take the accent colour and inactive ones take the saved default,
                // so calling (true, false, false, false) paints only the first view in the accent
                // colour.
                statusView1.setTextColor(status1 ? ContextCompat.getColor(context, R.color.accent) : inactiveColor);
                statusView2.setTextColor(status2 ? ContextCompat.getColor(context, R.color.accent) : inactiveColor);
                statusView3.setTextColor(status3 ? ContextCompat.getColor(context, R.color.accent) : inactiveColor);
                statusView4.setTextColor(status4 ? ContextCompat.getColor(context, R.color.accent) : inactiveColor);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = View.inflate(getContext(), R.layout.dialog_gpin_status, null);

        statusView1 = v.findViewById(R.id.text_gpin1_status);
        statusView2 = v.findViewById(R.id.text_gpin2_status);
        statusView3 = v.findViewById(R.id.text_gpin3_status);
        statusView4 = v.findViewById(R.id.text_gpin4_status);

        // Must run before setStatuses on the next lines, so that the colour is read while the view
        // still shows the layout's own colour.
        inactiveColor = statusView1.getTextColors().getDefaultColor();
        context = getContext();
        setStatuses(false, false, false, false);
        // Stops the back key from cancelling the dialog, so it normally closes through its OK
        // button.
        setCancelable(false);

        dialog = new AlertDialog.Builder(this.getActivity())
                .setView(v)
                .setTitle("GPIn/Preemption Status")
                .setOnCancelListener(this::onCancelStatus)
                .setOnDismissListener(this::onDismissStatus)
                .setPositiveButton(android.R.string.ok, this::onOkStatus)
                .setCancelable(false)
                .create();
        return dialog;
    }

    public boolean isShowing() {
        // Returns false before onCreateDialog has run, because the dialog is still null.
        return dialog != null && dialog.isShowing();
    }

    /**
     * Prepare a Bundle of data to indicate the result of the dialog and send it back
     * through the parent fragment manager.
     * @param resultCode the result code to send.
     */
    public void sendResult(int resultCode) {
        // getParentFragmentManager throws IllegalStateException when the fragment is not attached.
        FragmentManager fm = this.getParentFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("com.weldelio.eng.fieldserviceforinavigator.gpinStatus.result", resultCode);
        // Any listener registered for this request key gets the bundle, with the result code
        // stored under the ".result" key.
        fm.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.gpinStatus", bundle);
    }
}
