/*
 * Shows a password prompt for connecting to a device and passes the user's choice to a
 * ConnectListener carried in the fragment arguments. newInstance stores the title and listener in
 * a Bundle, and onCreateDialog reads them back and inflates the password layout. It then builds an
 * AlertDialog whose Connect, Reset and Cancel buttons, and a back-press cancel, each hide the soft
 * keyboard before calling the listener. onStart focuses the password field, which is assigned only
 * in onCreateDialog, so that method must run first.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.weldelio.eng.polarafieldservice.R;

import java.io.Serializable;

public class ConnectDialog extends DialogFragment {

    public static final String TAG = ConnectDialog.class.getSimpleName();

    /**
     * Read back from the arguments in onCreateDialog, which works only because ConnectListener is
     * Serializable. It stays null when no arguments were set, and each callback then does nothing.
     */
    ConnectListener listener;
    EditText passwordField;

    /**
     * Runs when the dialog is cancelled, for example by a back press. It reports onCancel, so this
     * path and the Cancel button reach the listener the same way.
     */
    private void onDismissed(DialogInterface dialog) {
        hideKeyboard();
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface ConnectListener extends Serializable {

        void onReset();

        void onConnect(String password);

        void onCancel();
    }

    public static ConnectDialog newInstance(String title, ConnectListener listener) {

        Bundle args = new Bundle();
        args.putString("deviceName", title);
        args.putSerializable("listener", listener);
        ConnectDialog fragment = new ConnectDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the password field's window token, so passwordField must already be set by
     * onCreateDialog. Without an attached activity it does nothing.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            }
        }
    }

    private void onConnectClicked(DialogInterface dialog, int which) {
        hideKeyboard();
        if (listener != null) {
            // Sends the field's current text as typed, which may be empty.
            listener.onConnect(passwordField.getText().toString());
        }
    }

    private void onResetClicked(DialogInterface dialog, int which) {
        hideKeyboard();
        if (listener != null) {
            listener.onReset();
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        hideKeyboard();
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * onStart runs after onCreateDialog, so passwordField is set here. Focusing it together with
     * SOFT_INPUT_STATE_ALWAYS_VISIBLE brings the keyboard up when the dialog opens.
     */
    @Override
    public void onStart() {
        super.onStart();
        passwordField.requestFocus();
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null){
            return super.onCreateDialog(savedInstanceState);
        }
        // The title starts as the new_button string. It is replaced by the deviceName argument
        // whenever arguments exist, even when that key is absent and yields null. A null title
        // then becomes "Not Set", so newInstance(null, l) shows "Not Set".
        String title = "";
        Context context = getContext();
        if(context != null) {
            title = context.getString(R.string.new_button);
        }
        Bundle args = getArguments();
        if(args != null){
            title = args.getString("deviceName");
            listener = (ConnectListener) args.getSerializable("listener");
        }
        if(title == null){
            title = "Not Set";
        }
        View titleView = View.inflate(getContext(),R.layout.dialog_connect, null);
        passwordField = titleView.findViewById(R.id.editText_password);

        TextView nameLabel = titleView.findViewById(R.id.deviceName);
        nameLabel.setText(null);

        Dialog dialog = new AlertDialog.Builder(activity)
                .setView(titleView)
                .setTitle(title)
                .setPositiveButton(R.string.connection_connect_btn_title,
                    (dialog1, which) -> onConnectClicked(dialog1, which))
                .setNeutralButton(R.string.connection_reset_btn_title,
                    (dialog1, which) -> onResetClicked(dialog1, which))
                .setNegativeButton(R.string.connection_cancel_btn_title,
                    (dialog1, which) -> onCancelClicked(dialog1, which))
                .setOnCancelListener(dialog1 -> onDismissed(dialog1))
                .create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Taps outside do not close the dialog, so the user must pick a button or press back, and
        // both of those notify the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
