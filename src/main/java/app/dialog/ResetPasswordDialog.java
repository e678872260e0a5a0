/*
 * Shows a challenge string and collects a four-byte reply, typed as four two-character hexadecimal
 * fields, then passes the bytes to a listener supplied by the caller. newInstance puts the
 * challenge text and a Serializable listener into the fragment arguments. onCreateDialog reads
 * them back, adds input filters, text watchers and key listeners to the fields, and builds the
 * dialog. The watchers move focus forward when a field reaches two characters and back when it
 * becomes empty, and the key listeners move focus back when backspace is pressed in a field that
 * is already empty. Submit turns each field into one byte and calls onCodeSubmitted, while the
 * negative button and cancelling call onCancelled.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

public class ResetPasswordDialog extends DialogFragment {
    public static final String TAG = ResetPasswordDialog.class.getSimpleName();

    /**
     * Extends Serializable because newInstance stores the listener in the arguments Bundle with
     * putSerializable.
     */
    public interface ResetPasswordListener extends Serializable {
        void onCodeSubmitted(byte[] enteredCode);
        void onCancelled();
    }

    /**
     * Stays null until onCreateDialog reads it from the arguments, and each callback checks for
     * null before using it.
     */
    ResetPasswordListener listener;
    TextView challengeCodeView;
    EditText verifyCode1;
    EditText verifyCode2;
    EditText verifyCode3;
    EditText verifyCode4;

    /**
     * When the backspace key is pressed when the focus is on the verifyCode2 field,
     * move focus and selection to verifyCode1.
     */
    private boolean onVerifyCode2Key(View v, int i, KeyEvent keyEvent) {
        // A text watcher cannot react here, because deleting in an empty field changes no text, so
        // this key handler moves focus back instead.
        if (i == KeyEvent.KEYCODE_DEL) {
            if (verifyCode2.length() == 0) {
                verifyCode1.selectAll();
                verifyCode1.requestFocus();
            }
        }
        // Returning false leaves the key event unconsumed, so the field still handles backspace
        // normally.
        return false;
    }

    /**
     * When the backspace key is pressed when the focus is on the verifyCode3 field,
     * move focus and selection to verifyCode2.
     */
    private boolean onVerifyCode3Key(View v, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_DEL) {
            if (verifyCode3.length() == 0) {
                verifyCode2.selectAll();
                verifyCode2.requestFocus();
            }
        }
        return false;
    }

    /**
     * When the backspace key is pressed when the focus is on the verifyCode4 field,
     * move focus and selection to verifyCode3.
     */
    private boolean onVerifyCode4Key(View v, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_DEL) {
            if (verifyCode4.length() == 0) {
                verifyCode3.selectAll();
                verifyCode3.requestFocus();
            }
        }
        return false;
    }

    private void onSubmitClicked(DialogInterface dialogInterface, int button) {
        if (listener != null) {
            // The array always has four entries, and any field that cannot be parsed contributes
            // 0.
            listener.onCodeSubmitted(getEnteredBytes());
        }
    }

    private void onCancelClicked(DialogInterface dialogInterface, int button) {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    private void onDismissed(DialogInterface dialogInterface) {
        if (listener != null) {
            // Reached through the cancel listener, for example when the back key cancels the
            // dialog, so the caller also hears onCancelled in that case.
            listener.onCancelled();
        }
    }

    public static ResetPasswordDialog newInstance(String challengeId, ResetPasswordListener listener) {
        Bundle bundle = new Bundle();
        // onCreateDialog reads both values back under these same keys.
        bundle.putString( "ARG_CHALLENGE_CODE", challengeId);
        bundle.putSerializable("ARG_LISTENER", listener);
        final ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog();
        resetPasswordDialog.setArguments(bundle);
        return resetPasswordDialog;
    }

    private byte[] getEnteredBytes() {
        // Each slot stays 0 unless its field parses, so an empty or invalid field gives 0 for that
        // byte.
        byte[] reply = {0, 0, 0, 0};

        String str1 = verifyCode1.getText().toString();
        try {
            // Parses the field as base 16 and then narrows it to a byte, so "A5" gives 165, which
            // is stored as -91, and "7" gives 7. The filters allow at most two hex digits, so the
            // parsed value never exceeds 0xFF.
            reply[0] = (byte)Integer.parseInt(str1, 16);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        String str2 = verifyCode2.getText().toString();
        try {
            reply[1] = (byte)Integer.parseInt(str2, 16);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        String str3 = verifyCode3.getText().toString();
        try {
            reply[2] = (byte)Integer.parseInt(str3, 16);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        String str4 = verifyCode4.getText().toString();
        try {
            reply[3] = (byte)Integer.parseInt(str4, 16);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return reply;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Give the cursor to verifyCode1.
        verifyCode1.requestFocus();

        Activity activity = this.getActivity();
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(verifyCode1, 0);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // With no activity the fields cannot be built, so a plain default dialog is returned
            // instead.
            return super.onCreateDialog(savedInstanceState);
        }

        // Shown only when there are no arguments at all. If arguments exist but have no challenge
        // key, getString returns null.
        String challenge = "Error";
        Bundle args = this.getArguments();
        if (args != null) {
            challenge = args.getString("ARG_CHALLENGE_CODE");
            listener = (ResetPasswordListener)args.getSerializable("ARG_LISTENER");
        }

        View v = View.inflate(getContext(), R.layout.dialog_reset_password, null);

        challengeCodeView = v.findViewById(R.id.text_challengeCode);
        verifyCode1 = v.findViewById(R.id.text_verifyCode1);
        verifyCode2 = v.findViewById(R.id.text_verifyCode2);
        verifyCode3 = v.findViewById(R.id.text_verifyCode3);
        verifyCode4 = v.findViewById(R.id.text_verifyCode4);

        // The visible-password variation keeps typed characters readable and turns off keyboard
        // suggestions for the code fields.
        verifyCode1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        verifyCode2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        verifyCode3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        verifyCode4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // The filters keep no state, so one array serves all four fields.
        InputFilter[] filters = createCodeFilters();
        verifyCode1.setFilters(filters);
        verifyCode2.setFilters(filters);
        verifyCode3.setFilters(filters);
        verifyCode4.setFilters(filters);

        /*
            When focus is on verifyCode1, move it to verifyCode2 once it has two characters.
        */
        verifyCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (verifyCode2 != null && verifyCode1 != null) {
                    // selectAll before requestFocus lets the next keystroke overwrite whatever the
                    // next field already holds.
                    if (s.length() >= 2) {
                        verifyCode2.selectAll();
                        verifyCode2.requestFocus();
                        verifyCode1.clearFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /*
            When focus is on verifyCode2, move it to verifyCode3 once it has two characters.
            Similarly, if the length gets to zero (e.g. backspace is pressed) move focus back
            to verifyCode1.
         */
        verifyCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (verifyCode3 != null && verifyCode2 != null && verifyCode1 != null) {
                    if (s.length() >= 2) {
                        verifyCode3.selectAll();
                        verifyCode3.requestFocus();
                        verifyCode2.clearFocus();
                    }

                    // Fires when deleting empties this field, and moves focus back with the
                    // previous pair selected for retyping.
                    if (s.length() == 0) {
                        verifyCode1.selectAll();
                        verifyCode1.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verifyCode2.setOnKeyListener(this::onVerifyCode2Key);

        /*
            When focus is on verifyCode3, move it to verifyCode4 once it has two characters.
            Similarly, if the length gets to zero (e.g. backspace is pressed) move focus back
            to verifyCode2.
         */
        verifyCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (verifyCode4 != null && verifyCode3 != null && verifyCode2 != null) {
                    if (s.length() >= 2) {
                        verifyCode4.selectAll();
                        verifyCode4.requestFocus();
                        verifyCode3.clearFocus();
                    }

                    if (s.length() == 0) {
                        verifyCode2.selectAll();
                        verifyCode2.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verifyCode3.setOnKeyListener(this::onVerifyCode3Key);

        verifyCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The last field has no next field, so filling it closes the soft keyboard instead
                // of moving focus.
                if (s.length() >= 2) {
                    Activity activity = ResetPasswordDialog.this.getActivity();
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(verifyCode4.getWindowToken(), 0);
                        }
                    }
                }

                if (s.length() == 0) {
                    verifyCode3.selectAll();
                    verifyCode3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verifyCode4.setOnKeyListener(this::onVerifyCode4Key);

        challengeCodeView.setText(challenge);

        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(v)
                .setTitle(R.string.challenge_title)
                .setPositiveButton(R.string.submit_button, this::onSubmitClicked)
                .setNegativeButton(R.string.cancel_button, this::onCancelClicked)
                .setOnCancelListener(this::onDismissed)
                .create();
        // A tap outside the dialog therefore does not cancel it, although the back key still does
        // and reaches onDismissed.
        dlg .setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard shown whenever the dialog window takes focus. getWindow is
        // non-null here because create has already run.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dlg;
    }

    /**
     * Create an array of filters that make sure the input is hex numbers in lower or upper case,
     * no more than two characters and automatically changed to uppercase.
     * @return the array of filters.
     */
    InputFilter[] createCodeFilters() {
        // The filters run in array order. The hex filter drops characters first, then the length
        // filter trims to two, then AllCaps converts to upper case, so typing "a" stores "A".
        InputFilter[] filters = new InputFilter[]{

                // Accept only hex digits (lower and upper case) and drop anything else.
                new InputFilter() {
                    private boolean isValidChar(char c) {
                        return (Character.toString(c).matches("[abcdefABCDEF0123456789]"));
                    }

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        StringBuilder builder = new StringBuilder(end - start);
                        boolean allMatch = true;
                        for (int i = start; i < end; i++) {
                            char ch = source.charAt(i);
                            if (isValidChar(ch)) {
                                builder.append(ch);
                            } else {
                                allMatch = false;
                            }
                        }
                        // By the InputFilter contract, returning null accepts the source
                        // unchanged. Otherwise only the hex characters are kept, so pasting "1x2"
                        // inserts "12" and typing "g" inserts nothing.
                        if (allMatch) {
                            return null;
                        } else {
                            // Wraps the kept characters in a SpannableString with the source's
                            // spans copied onto it when the source carries spans.
                            if (source instanceof Spanned) {
                                SpannableString sp = new SpannableString(builder);
                                TextUtils.copySpansFrom((Spanned) source, start, start + builder.length(), null, sp, 0);
                                return sp;
                            } else {
                                return builder;
                            }
                        }
                    }
                },

                // Accept a maximum of two input characters
                new InputFilter.LengthFilter(2),

                // Make all characters upper case.
                new InputFilter.AllCaps(),
        };

        return filters;
    }
}
