/*
 * Shows a titled list of radio options built from the strings passed to newInstance, with the
 * option at the given index preselected. Tapping an option restyles the list and stores its index
 * in the selected field, which the OK handler reads. OK publishes that index, the optional Info
 * button publishes -1, and Cancel publishes nothing. Results go to the parent fragment manager
 * under the option-select request key, with the value stored as an int.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

public class OptionSelectDialog extends DialogFragment
{
    /**
     * The group holds plain divider views as well as radio buttons, so child positions are not
     * option indices.
     */
    RadioGroup optionGroup;
    String[] values;
    /**
     * Index of the current choice. It starts as the argument value, is changed by
     * OptionClickListener and is read by onPositiveClick.
     */
    int selected;

    public static final String TAG = OptionSelectDialog.class.getSimpleName();

    /**
     * Both keys must match the parent's listener; -1 is reserved for the Info button, so option
     * indices are expected to be 0 or more.
     */
    private void publishSelection(int selection)
    {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", selection);
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.optionSelect",result);
    }

    /**
     * Requires optionGroup and values to be set first, which onCreateDialog does before calling
     * this. The group ends up with a top divider followed by each option and a 1-pixel divider
     * after it, so n options give 2n+1 children.
     */
    private void populateOptions()
    {
        Context context = getContext();
        if(context == null)
        {
            return;
        }

        View view_top = new View(context);
        LinearLayout.LayoutParams params_topDivider =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        view_top.setLayoutParams(params_topDivider);
        view_top.setBackgroundColor(ContextCompat.getColor(context,R.color.accent));
        optionGroup.addView(view_top);

        for(int i = 0; i < values.length; i++)
        {
            String value = values[i];
            RadioButton option = new RadioButton(context);

            // The option is added before its layout parameters are set. The setLayoutParams calls
            // below replace whatever the group assigned.
            optionGroup.addView(option);

            View view = new View(context);
            LinearLayout.LayoutParams params_divider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            view.setLayoutParams(params_divider);
            view.setBackgroundColor(ContextCompat.getColor(context,R.color.accent));
            optionGroup.addView(view);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            option.setLayoutParams(params);
            // Copies the width and height into margin parameters and then wraps them as
            // LinearLayout parameters. This gives 16 dp margins at the sides and 8 dp above and
            // below, converted to pixels for the current screen.
            ViewGroup.MarginLayoutParams param_viewGroup = new ViewGroup.MarginLayoutParams(option.getLayoutParams());
            param_viewGroup.setMargins(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            LinearLayout.LayoutParams params_rb = new LinearLayout.LayoutParams(param_viewGroup);
            option.setLayoutParams(params_rb);
            option.setPadding(0, 0, dpToPx(8), 0);
            option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            option.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            option.setText(value);
            option.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
            option.setTypeface(Typeface.DEFAULT);
            // Each listener captures its own loop index, which becomes the selected value when
            // that option is tapped.
            option.setOnClickListener(new OptionClickListener(i));

            // Only the option whose index equals the initial value is checked and shown bold in
            // the accent colour. If the value matches no index, nothing is checked, but OK still
            // publishes that value.
            if(i == selected)
            {
                option.setChecked(true);
                option.setTextColor(ContextCompat.getColor(context,R.color.accent));
                option.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
    }

    /**
     * Converts through the display density and truncates toward zero. For example, 16 dp at
     * density 1.5 gives 24 px, and 8 dp at density 1.5 gives 12 px.
     */
    private int dpToPx(int dp)
    {
        Resources r = getResources();
        int px = (int)TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,r.getDisplayMetrics());
        return px;
    }

    private void onPositiveClick(DialogInterface dialog, int which)
    {
        publishSelection(selected);
    }

    private void onInfoClick(DialogInterface dialog, int which)
    {
        publishSelection(-1);
    }

    /**
     * The primitives are autoboxed when stored as Serializable and unboxed by the casts in
     * onCreateDialog, so each key must be read back with the same type.
     */
    public static OptionSelectDialog newInstance(int titleRes, int value, String[] valueArray, boolean showInfoButton)
    {
        Bundle args = new Bundle();
        args.putSerializable("titleRes", titleRes);
        args.putSerializable("value", value);
        args.putSerializable("valueArray", valueArray);
        args.putSerializable("showInfoBtn", showInfoButton);
        OptionSelectDialog fragment = new OptionSelectDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void setSelected(int index)
    {
        this.selected = index;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int titleRes = 0;
        boolean showInfoBtn = false;

        if(getArguments() != null)
        {
            titleRes = (int)getArguments().getSerializable("titleRes");
            this.selected = (int)getArguments().getSerializable("value");
            this.values = (String[])getArguments().getSerializable("valueArray");
            showInfoBtn = (boolean)getArguments().getSerializable("showInfoBtn");
        }

        View v = View.inflate(getActivity(), R.layout.dialog_option_selector, null);
        optionGroup = (RadioGroup)v.findViewById(R.id.radio_group);
        populateOptions();

        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(titleRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    this.onPositiveClick(dialog, which);
                });

        if(showInfoBtn)
        {
            builder.setNeutralButton(R.string.info, (dialog, which) ->
            {
                this.onInfoClick(dialog, which);
            });
        }

        return builder.setNegativeButton(android.R.string.cancel, null).create();
    }

    /**
     * Restyles the options and records the tapped index. Checking and unchecking the radio buttons
     * is left to the group; this listener changes only text colour and typeface.
     */
    private class OptionClickListener implements View.OnClickListener
    {
        int index;
        private OptionClickListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onClick(View v)
        {
            Context context = getContext();
            if(context != null)
            {
                // Resets every radio button to normal text, skipping the divider views, before
                // highlighting the tapped one. This leaves exactly one option styled as chosen.
                for(int i = 0; i < optionGroup.getChildCount(); i++)
                {
                    if(optionGroup.getChildAt(i) instanceof RadioButton)
                    {
                        RadioButton option = (RadioButton)optionGroup.getChildAt(i);
                        option.setTextColor(ContextCompat.getColor(context,R.color.primary_text));
                        option.setTypeface(Typeface.DEFAULT);
                    }
                }

                RadioButton selected = (RadioButton)v;
                selected.setTextColor(ContextCompat.getColor(context,R.color.accent));
                selected.setTypeface(Typeface.DEFAULT_BOLD);
            }

            // Runs even when there is no context, so the index is recorded even if the restyling
            // was skipped.
            setSelected(index);
        }
    }
}
