package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

import java.util.Locale;

import app.ui.PhaseSetupFragment;

/**
 * Asks for one line of text. OK is enabled only while the text is valid for the input kind, and a
 * confirmed text is posted as a fragment result to the parent FragmentManager.
 */
public class SingleTextInputDialog extends DialogFragment {
    public static final String TAG = SingleTextInputDialog.class.getSimpleName();

    /** Any non-empty text, such as a file name (same value as InputType.TYPE_CLASS_TEXT). */
    public static final int KIND_TEXT = 1;
    /** Digits (same value as InputType.TYPE_CLASS_NUMBER). */
    public static final int KIND_NUMBER = 2;
    /** A unit name, checked with PhaseSetupFragment.isValidName. */
    public static final int KIND_UNIT_NAME = 3;
    /** A dotted IPv4 address such as 192.168.1.10. */
    public static final int KIND_IP_ADDRESS = 4;
    /** Free text that may be empty; with a range, its length must lie in the range. */
    public static final int KIND_FREE_TEXT = 5;
    /** A whole number that must lie in the range. */
    private static final int KIND_LONG_RANGE = 6;

    private static final String IP_PATTERN =
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private String title;
    private int inputKind;
    private boolean hasRange;
    private long minValue;
    private long maxValue;
    private EditText editText;
    private AlertDialog dialog;

    public static SingleTextInputDialog newInstance(int titleRes, int inputKind, String initial) {
        Bundle args = new Bundle();
        args.putInt("titleRes", titleRes);
        args.putInt("inputKind", inputKind);
        args.putString("initialValue", initial);
        SingleTextInputDialog fragment = new SingleTextInputDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public static SingleTextInputDialog newInstanceWithStringTitle(String title, int inputKind, String initial) {
        SingleTextInputDialog fragment = newInstance(0, inputKind, initial);
        fragment.getArguments().putString("title", title);
        return fragment;
    }

    /**
     * For KIND_FREE_TEXT the range limits the text length, for the other kinds the value.
     */
    public static SingleTextInputDialog newInstanceWithRange(int titleRes, int inputKind, String initial, long min, long max) {
        SingleTextInputDialog fragment = newInstance(titleRes, inputKind, initial);
        fragment.getArguments().putBoolean("hasRange", true);
        fragment.getArguments().putLong("minValue", min);
        fragment.getArguments().putLong("maxValue", max);
        return fragment;
    }

    public static SingleTextInputDialog newInstanceWithLongRange(int titleRes, String initial, long min, long max) {
        return newInstanceWithRange(titleRes, KIND_LONG_RANGE, initial, min, max);
    }

    public static SingleTextInputDialog newRangeInstance(int titleRes, String initial, int min, long max) {
        return newInstanceWithLongRange(titleRes, initial, min, max);
    }

    /**
     * The receiver must listen on the parent FragmentManager with this request key and read the
     * text under the key shown here.
     */
    private void sendResult(String text) {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename", text);
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", result);
    }

    boolean isValid(String text) {
        switch (inputKind) {
            case KIND_UNIT_NAME:
                return PhaseSetupFragment.isValidName(text);
            case KIND_IP_ADDRESS:
                return text.matches(IP_PATTERN);
            case KIND_FREE_TEXT:
                return !hasRange || (text.length() >= minValue && text.length() <= maxValue);
            case KIND_NUMBER:
            case KIND_LONG_RANGE:
                long number;
                try {
                    number = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    return false;
                }
                return !hasRange || (number >= minValue && number <= maxValue);
            default:
                return text.trim().length() > 0;
        }
    }

    private int getInputType() {
        switch (inputKind) {
            case KIND_NUMBER:
            case KIND_LONG_RANGE:
                return InputType.TYPE_CLASS_NUMBER;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * Colours the text green or red and enables OK to match. Before the dialog is shown the
     * button does not exist yet, so only the colour changes.
     */
    private void validate() {
        Context context = getContext();
        boolean valid = isValid(editText.getText().toString());
        if (context != null) {
            editText.setTextColor(ContextCompat.getColor(context,
                    valid ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
        }
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
        }
    }

    private void setupEditor(View view, TextView captionView) {
        editText.setInputType(getInputType());
        if (hasRange) {
            String caption = (inputKind == KIND_FREE_TEXT)
                    ? String.format(Locale.US, "Enter %d to %d characters", minValue, maxValue)
                    : String.format(Locale.US, "Enter a value from %d to %d", minValue, maxValue);
            captionView.setText(caption);
            captionView.setVisibility(View.VISIBLE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, w) -> onPositiveClick(d, w))
                .setNegativeButton(android.R.string.cancel, (d, w) -> hideKeyboard());
        dialog = builder.create();
        // Shows the soft keyboard as soon as the dialog window takes focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable sequence) {
                validate();
            }
        });
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // OK is enabled only while the text is valid.
        sendResult(editText.getText().toString());
        hideKeyboard();
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * DialogFragment shows the dialog in onStart, so the OK button exists here and takes the
     * state of the initial text.
     */
    @Override
    public void onResume() {
        super.onResume();
        editText.selectAll();
        editText.requestFocus();
        validate();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        int titleRes = args.getInt("titleRes");
        title = (titleRes == 0 ? args.getString("title") : getString(titleRes));
        inputKind = args.getInt("inputKind");
        hasRange = args.getBoolean("hasRange");
        minValue = args.getLong("minValue");
        maxValue = args.getLong("maxValue");

        View view = View.inflate(getActivity(), R.layout.dialog_single_text_input, null);
        editText = view.findViewById(R.id.text_filename);
        TextView captionView = view.findViewById(R.id.text_caption);
        setupEditor(view, captionView);
        editText.setText(args.getString("initialValue", ""));
        return dialog;
    }
}
