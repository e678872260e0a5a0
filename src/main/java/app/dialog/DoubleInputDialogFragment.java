/*
 * Shows a dialog for entering one decimal number within a range, checks the text as the user
 * types, and posts the value to the parent fragment manager as a fragment result. newInstance
 * packs the title and bounds into arguments. onCreateDialog unpacks them, inflates the layout and
 * calls setupEditor, which builds the AlertDialog and attaches a watcher that colours the text and
 * turns OK on or off. The initial value is set after the watcher is attached, so it is checked
 * too, even though the OK button does not exist yet; onResume then disables OK on the first
 * resume. OK parses the text and sends it, and both buttons hide the soft keyboard.
 */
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

import java.util.Locale;

public class DoubleInputDialogFragment extends DialogFragment {
    public static final String TAG = DoubleInputDialogFragment.class.getSimpleName();
    private String title;
    private EditText editText;
    private AlertDialog dialog;
    private TextView captionView;
    private double minValue = 0;
    /**
     * Double.MAX_VALUE means there is no upper bound; setupEditor compares against it to choose
     * the caption wording.
     */
    private double maxValue = Double.MAX_VALUE;
    /**
     * Set on the first onResume, so that OK is force-disabled only once and later resumes keep the
     * watcher's state.
     */
    private boolean okInitialised = false;

    /**
     * The title is stored as a string under the key titleRes, and onCreateDialog uses it as given.
     * A maxVal of 0 is stored as is and later read as meaning no upper bound.
     */
    public static DoubleInputDialogFragment newInstance(String titleRes, double initialVal, double minVal, double maxVal) {
        Bundle args = new Bundle();
        args.putString("titleRes", titleRes);
        args.putDouble("initialValue", initialVal);
        args.putDouble("minValue", minVal);
        args.putDouble("maxValue", maxVal);
        DoubleInputDialogFragment fragment = new DoubleInputDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts under the doubleInput request key on the parent fragment manager, where a listener
     * registered for that key picks it up. putDouble unboxes the Double, so the argument must not
     * be null.
     */
    private void sendResult(Double filename){
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putDouble("com.weldelio.eng.fieldserviceforinavigator.doubleInput.value", filename);
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.doubleInput", result);
    }

    private void setupEditor(View view) {
        // Without the signed flag, the keyboard offers digits and a decimal point but no minus
        // sign.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // With min 0 and max 100 the caption reads "Enter a value from 0.0 to 100.0". When
        // unbounded it reads "Enter a value of at least 0.0".
        String caption = maxValue == Double.MAX_VALUE
                ? String.format(Locale.US, "Enter a value of at least %.1f", minValue)
                : String.format(Locale.US, "Enter a value from %.1f to %.1f", minValue, maxValue);
        captionView.setText(caption);
        captionView.setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d,w)->onPositiveClick(d,w))
                .setNegativeButton(android.R.string.cancel, (d,w)->onNegativeClick(d,w));
        dialog = builder.create();
        // Keeps the keyboard up whenever the dialog window opens, which is why both button
        // handlers hide it again.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable sequence) {
                double number;
                try {
                    number = Double.parseDouble(sequence.toString());
                }
                catch(Exception e) {
                    e.printStackTrace();
                    // -1 marks text that won't parse, such as an empty field or a lone ".". It
                    // fails the range check whenever minValue is above -1.
                    number = -1;
                }
                // When the fragment is detached the context is null; colouring is then skipped,
                // but truncation below still runs.
                Context context = getContext();
                if (context != null) {
                    // Written as a negation so that NaN, which fails every comparison, also counts
                    // as out of range.
                    if (!(number >= minValue && number <= maxValue)) {
                        editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                        // getButton is null before the dialog is shown, as it is for the initial
                        // setText in onCreateDialog.
                        if(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    } else {
                        editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                        if(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                }
                // Keeps at most one digit after the point. For "3.14" the point is at index 1 and
                // the length is 4 > 3, so the text becomes "3.1". setText re-enters this watcher,
                // which validates "3.1" and stops there because its length equals index + 2.
                String s = editText.getText().toString();
                if (s.contains(".")) {
                    int index = s.indexOf(".");
                    int len = s.length();
                    if (len > index + 2) {
                        editText.setText(s.substring(0, index+2)); // 1 past decimal.
                        // setText moves the cursor back to the start, so it is put at the end to
                        // let typing continue.
                        editText.setSelection(editText.getText().length());
                    }
                }
            }
        });
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        String filename = editText.getText().toString();
        // Blank or whitespace-only text shows a toast naming the title, and no result is sent.
        if (editText.getText().toString().trim().length() == 0) {
            Toast.makeText(getContext(), title+" cannot be empty.", Toast.LENGTH_SHORT).show();
        } else {
            double number;
            try {
                number = Double.parseDouble(filename);
            }
            catch(Exception e) {
                e.printStackTrace();
                // Text that can't be parsed is sent as -1.
                number = -1;
            }
            sendResult(number);
        }
        // The keyboard is hidden on both branches, because the soft input mode keeps it visible.
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Cancel sends no result; it only hides the keyboard.
     */
    private void onNegativeClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * DialogFragment shows the dialog in onStart, so getButton is non-null here. selectAll makes
     * the first keystroke replace the initial value. On the first resume OK is disabled until the
     * text changes and the watcher re-enables it; later resumes keep the watcher's state.
     */
    @Override
    public void onResume() {
        super.onResume();
        editText.selectAll();
        editText.requestFocus();
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
        }
        if (!okInitialised) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            okInitialised = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the editor is not built and the base DialogFragment dialog is
        // returned.
        if (getArguments() != null) {
            int titleRes = getArguments().getInt("titleRes");
            // Bundle.getInt returns 0 for the string that newInstance stored, so that string
            // becomes the title. A non-zero int would be resolved as a string resource instead.
            title = (titleRes==0 ? getArguments().getString("titleRes") : getString(titleRes));
            double initialVal = getArguments().getDouble("initialValue");
            minValue = getArguments().getDouble("minValue");
            maxValue = getArguments().getDouble("maxValue");
            // 0 is read as no upper bound. The caption then uses the "at least" form, and only the
            // lower bound limits the value.
            if (maxValue == 0) {
                maxValue = Double.MAX_VALUE;
            }
            View view = View.inflate(getActivity(), R.layout.dialog_single_text_input, null);
            editText = view.findViewById(R.id.text_filename);
            captionView = view.findViewById(R.id.text_caption);

                // Must run before setText so that the watcher already exists when the initial
                // value arrives.
                setupEditor(view);
            // Locale.US keeps "." as the decimal separator, which parseDouble and the truncation
            // rely on. For example, 5 becomes "5.0".
            String initial = String.format(Locale.US, "%.1f", initialVal);
            editText.setText(initial);
            return dialog;
        }
        else {
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
