/*
 * Shows a slider dialog for choosing a whole number and reports the choice to the parent
 * FragmentManager as one fragment result. newInstance packs the range, starting value, labels and
 * Info flag into the arguments. onCreateDialog unpacks them, clamps the start, sizes the SeekBar
 * and wires its listener so that every move updates value and the label. Each button handler, and
 * onCancel for a dismissal without a button such as Back, sends a status and value pair through
 * publishResult under the same request key.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

/**
 * Picks a value from min to max on a slider, showing labels[value] for the current position. OK
 * publishes the value with status RESULT_OK, Info publishes -1, and Cancel publishes the unchanged
 * starting value with status RESULT_CANCELED.
 */
public class SliderDialog extends DialogFragment
{
    SeekBar slider;
    TextView valueText;
    String[] labels;
    /**
     * The offset between SeekBar progress and value: progress 0 stands for minValue.
     */
    int minValue;
    /**
     * The value from the arguments before clamping, which Cancel reports. With min 1, max 10 and
     * value 15, the slider shows 10 but Cancel reports 15.
     */
    int startValue;
    /**
     * The current choice, always minValue plus the slider's progress; OK reports it.
     */
    int value;

    public static final String TAG = SliderDialog.class.getSimpleName();

    public static SliderDialog newInstance(int titleRes, int min, int max, int value, String[] labels)
    {
        return newInstance(titleRes, min, max, value, labels, false);
    }

    public static SliderDialog newInstance(int titleRes, int min, int max, int value, String[] labels, boolean showInfoButton)
    {
        Bundle args = new Bundle();
        // Stored as Serializable values and read back with casts in onCreateDialog, so the keys
        // and boxed types here must match those reads.
        args.putSerializable("titleRes", titleRes);
        args.putSerializable("min", min);
        args.putSerializable("max", max);
        args.putSerializable("value", value);
        args.putSerializable("labels", labels);
        args.putSerializable("showInfoBtn", showInfoButton);
        SliderDialog fragment = new SliderDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void publishResult(int status, int value)
    {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        // The receiver reads both ints from the bundle under these keys after listening on the
        // parent FragmentManager with the request key below.
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectstatus", status);
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue", value);
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.sliderselect", result);
    }

    private void updateDisplay()
    {
        // Labels are indexed by the value itself, not by its offset from minValue. Without labels,
        // or without a label for that index, the number is shown: value 7 with 5 labels shows "7".
        valueText.setText((labels != null && value >= 0 && value < labels.length) ? labels[value] : String.valueOf(value));
    }

    private void onPositiveClick(DialogInterface dialog, int which)
    {
        publishResult(Activity.RESULT_OK, value);
    }

    private void onInfoClick(DialogInterface dialog, int which)
    {
        // The receiver must take -1 with RESULT_OK as the Info button rather than a slider value.
        publishResult(Activity.RESULT_OK, -1);
    }

    private void onNegativeClick(DialogInterface dialog, int which)
    {
        publishResult(Activity.RESULT_CANCELED, startValue);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        publishResult(Activity.RESULT_CANCELED, startValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // These are the defaults when there are no arguments: an empty title and, with minValue
        // and startValue left at 0, a 0 to 0 range.
        int titleRes = R.string.empty;
        int maxValue = 0;
        boolean showInfoBtn = false;

        Bundle args = getArguments();
        if(args != null)
        {
            titleRes = (int) args.getSerializable("titleRes");
            minValue = (int) args.getSerializable("min");
            maxValue = (int) args.getSerializable("max");
            startValue = (int) args.getSerializable("value");
            labels = (String[]) args.getSerializable("labels");
            showInfoBtn = (boolean) args.getSerializable("showInfoBtn");
        }
        // A starting value outside the range is shown at the nearest end.
        value = Math.max(minValue, Math.min(maxValue, startValue));

        View view = View.inflate(getContext(), R.layout.dialog_slider, null);
        valueText = (TextView) view.findViewById(R.id.text_value);
        slider = (SeekBar) view.findViewById(R.id.seekbar);
        // SeekBar counts from 0, so the position is the value less the minimum.
        slider.setMax(maxValue - minValue);
        slider.setProgress(value - minValue);
        updateDisplay();
        // The listener is attached after the initial setProgress, so that call does not run
        // onProgressChanged.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress back to a value: progress 3 with min 5 gives 8.
                value = minValue + progress;
                updateDisplay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(titleRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    this.onPositiveClick(dialog, which);
                });

        // The neutral Info button is added only when showInfoButton was true.
        if(showInfoBtn)
        {
            builder.setNeutralButton(R.string.info, (dialog, which) ->
            {
                this.onInfoClick(dialog, which);
            });
        }

        return builder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
        {
            this.onNegativeClick(dialog, which);
        }).create();
    }
}
