/*
 * Shows a single switch whose label alternates between the on and off texts passed to newInstance.
 * OK publishes 1 or 0 for the switch state, the optional Info button publishes -1, and Cancel
 * publishes nothing. Results go to the parent fragment manager under the toggle-select request key
 * as an int.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

public class ToggleSelectDialog extends DialogFragment
{
    SwitchCompat toggleSwitch;
    /**
     * Empty labels are used when the dialog is created without arguments.
     */
    String offText = "";
    String onText = "";

    public static final String TAG = ToggleSelectDialog.class.getSimpleName();

    /**
     * Keeps the switch label matched to its state on every change made after creation.
     */
    private void onToggleChanged(CompoundButton switchCompat, boolean enabled)
    {
        toggleSwitch.setText((enabled) ? onText : offText);
    }

    private void onPositiveClick(DialogInterface dialog, int which)
    {
        publishResult((toggleSwitch.isChecked()) ? 1 : 0);
    }

    private void onInfoClick(DialogInterface dialog, int which)
    {
        publishResult(-1);
    }

    /**
     * The stored Boolean and Integer values are unboxed by casts in onCreateDialog, so the keys
     * and types here must match those reads.
     */
    public static ToggleSelectDialog newInstance(int titleRes, String offText, String onText, boolean value, boolean showInfoButton)
    {
        Bundle args = new Bundle();
        args.putSerializable("titleRes", titleRes);
        args.putSerializable("offText", offText);
        args.putSerializable("onText", onText);
        args.putSerializable("value",value);
        args.putSerializable("showInfoBtn", showInfoButton);
        ToggleSelectDialog fragment = new ToggleSelectDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The parent must listen with these exact keys. It can tell the Info button's -1 apart from
     * the 0 and 1 switch states.
     */
    private void publishResult(int value)
    {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.toggleSelect.value", value);
        fragmentManager.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.toggleSelect",result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int titleRes = R.string.empty;
        boolean selected = false;
        boolean showInfoBtn = false;

        Bundle args = getArguments();
        if(args != null)
        {
            titleRes = (int) args.getSerializable("titleRes");
            offText = (String) args.getSerializable("offText");
            onText = (String) args.getSerializable("onText");
            selected = (boolean) args.getSerializable("value");
            showInfoBtn = (boolean) args.getSerializable("showInfoBtn");
        }

        View view = View.inflate(getContext(),R.layout.dialog_toggle,null);
        toggleSwitch = (SwitchCompat)view.findViewById(R.id.switch_enable);
        // The initial state is applied before the listener is attached, so the label is set
        // directly on the next line rather than through onToggleChanged.
        toggleSwitch.setChecked(selected);
        toggleSwitch.setText((selected) ? onText : offText);
        toggleSwitch.setOnCheckedChangeListener((switchCompat,enabled) ->
        {
            this.onToggleChanged(switchCompat, enabled);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setTitle(titleRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    this.onPositiveClick(dialog, which);
                });

        // The Info button is added only on request; without it, -1 is never published.
        if(showInfoBtn)
        {
            builder.setNeutralButton(R.string.info, (dialog, which) ->
            {
                this.onInfoClick(dialog, which);
            });
        }

        return builder.setNegativeButton(android.R.string.cancel, null).create();
    }
}
