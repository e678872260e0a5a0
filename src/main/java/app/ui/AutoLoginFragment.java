package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.weldelio.eng.polarafieldservice.R;

/**
 * Settings screen for auto-login: a switch plus a password, saved as a pair in the activity's
 * private preferences.
 */
public class AutoLoginFragment extends BaseFragment {

    private static final String TAG = AutoLoginFragment.class.getSimpleName();

    private SwitchCompat enableSwitch;
    private EditText passwordField;
    private SharedPreferences preferences;
    private boolean autoLoginEnabled = false;

    public static AutoLoginFragment newInstance() {
        return new AutoLoginFragment();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          The parent view that the fragment's UI should be attached to. The
     *                           fragment should not add the view itself, but this can be used to generate the LayoutParams
     *                           of the view.
     * @param savedInstanceState A previous saved state to restore.
     * @return The View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_auto_login, container, false);
        enableSwitch = view.findViewById(R.id.switch_enable);
        passwordField = view.findViewById(R.id.text_password);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // When getContext() returns null, the color and switch are left as they were.
                Context context = getContext();
                if (context != null) {
                    if (isValidPassword(passwordField.getText().toString())) {
                        passwordField.setTextColor(ContextCompat.getColor(context, android.R.color.black));

                        // A valid password restores the switch to the stored setting, not to any
                        // value toggled since loading.
                        enableSwitch.setChecked(autoLoginEnabled);
                        enableSwitch.setEnabled(true);
                    } else {
                        passwordField.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));

                        // An invalid password forces the switch off and locks it, so onPause saves
                        // false.
                        enableSwitch.setChecked(false);
                        enableSwitch.setEnabled(false);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Accepts 4 to 17 characters inclusive, e.g. "abcd" passes, "abc" and an 18-character string
     * fail.
     */
    private boolean isValidPassword(String pw) {
        // Need to verify password is not null
        if ((pw == null) || (pw.length() <= 0)) {
            return  false;
        }

        // Need to verify minimum length
        if (pw.length() < 4) {
            return false;
        }

        // Can only contain ASCII letters, digits and punctuation
        if (pw.matches("(?=.*[^a-zA-Z0-9!\"#$%&'()*+,-./:;<=>?@\\[\\]\\\\\\^_`{|}~]).*")) {
            return false;
        }

        // Need to verify maximum length
        return pw.length() <= 17;
    }

    @Override
    public void onPause() {

        super.onPause();
        SharedPreferences.Editor editor = preferences.edit();

        // Both keys are rewritten every time, including a password that failed validation.
        editor.putBoolean(getString(R.string.pkey_auto_login_enabled), enableSwitch.isChecked());
        editor.putString(getString(R.string.pkey_auto_login_password), passwordField.getText().toString());
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {

            preferences = activity.getPreferences(Context.MODE_PRIVATE);

            // This must be read before setText below, because the text watcher that runs there
            // applies this value to the switch.
            autoLoginEnabled = preferences.getBoolean(getString(R.string.pkey_auto_login_enabled), false);
            String password = preferences.getString(getString(R.string.pkey_auto_login_password), "");

            // Check the switch state if we can be enabled
            if (isValidPassword(password)) {
                enableSwitch.setChecked(autoLoginEnabled);
            } else {
                enableSwitch.setEnabled(false);
            }

            // Setting the text fires afterTextChanged, which sets the switch's enabled and checked
            // state again.
            passwordField.setText(password);
        }
    }

    @Override
    public String getSubtitle() {
        return "BLE";
    }
}
