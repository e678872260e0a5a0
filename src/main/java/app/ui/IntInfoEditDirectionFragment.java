/*
 * onResume draws the pending Bearing or placeholders. When the view model's pending flag is set,
 * it clears the flag and opens a 72-entry angle list whose result replaces the Bearing. The
 * override switch enables the override button, which opens a compass-direction list, and the
 * chosen direction is written into the Bearing in place. The edit-angle button only calls onReset
 * on the host activity, which must implement ResetListener. Every option dialog reports through
 * the same fragment-result key, so each opening re-registers the listener that should receive its
 * result.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import com.weldelio.eng.polarafieldservice.R;

import app.model.Bearing;
import app.model.CompassDirection;

import app.dialog.OptionSelectDialog;

import app.firmware.ResetListener;

import java.util.Locale;

/**
 * Edits the pending Bearing held in IntersectionViewModel. That covers the street angle picked from a
 * list and an optional compass direction override.
 */
public class IntInfoEditDirectionFragment extends BaseFragment
{
    private ResetListener listener;
    /**
     * Taken from the activity's ViewModelProvider, so it is scoped to the activity and outlives
     * this fragment's view.
     */
    private IntersectionViewModel viewModel;

    private AppCompatImageView intersectionImage;
    private AppCompatTextView angleText;

    private SwitchCompat overrideSwitch;
    private AppCompatButton overrideButton;


    /**
     * Builds 72 entries 5 degrees apart, from 0 to 355; entry i shows 5*i degrees with its
     * CompassDirection, e.g. entry 18 is 90 degrees. onManualAngleResult maps a position back the
     * same way.
     */
    private String[] buildAngleOptions()
    {
        String[] directions = new String[72];
        for (int i = 0; i < 72; i += 1)
        {
            directions[i] = String.format(Locale.US,"%d° (%s)", 5*i, CompassDirection.fromDegrees(5*i) );
        }
        return directions;
    }


    /**
     * Ignored when there is no pending Bearing; a missing option value counts as direction index
     * 0.
     */
    private void onOverrideAngleResult(final String resultId, final Bundle bundle)
    {
        if (viewModel.getPendingItem() != null)
        {
            final int index = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", 0);
            CompassDirection direction = CompassDirection.fromIndex(index);
            viewModel.getPendingItem().setDirection(direction);
            overrideButton.setText(viewModel.getPendingItem().toString());
        }
    }


    private void onOverrideClick(final View view)
    {
        FragmentManager fragmentManager = getParentFragmentManager();
        DialogFragment dialog;

        // Preselects the pending Bearing's resolved direction, or index 0 when there is none.
        dialog = OptionSelectDialog.newInstance(
                R.string.override_direction_name,
                viewModel.getPendingItem() != null ? viewModel.getPendingItem().resolveDirection().index() : 0,
                CompassDirection.names(false),
                false);

        fragmentManager.setFragmentResultListener(
                "com.weldelio.eng.fieldserviceforinavigator.optionSelect",
                this,
                this::onOverrideAngleResult
        );
        dialog.show(fragmentManager, null);
    }

    /**
     * Converts the position back to degrees, e.g. 18 becomes 90, and replaces the pending Bearing
     * with a new one before refreshing every control from it.
     */
    private void onManualAngleResult(final String resultId, final Bundle bundle)
    {
        final int index = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", 0);

        viewModel.setPendingItem(new Bearing(5*index));
        Bearing angle = viewModel.getPendingItem();

        intersectionImage.setRotation((float)angle.getDegrees());
        angleText.setText(String.format(Locale.US, "%d°", (int) angle.getDegrees() ));
        overrideSwitch.setChecked(angle.hasDirection());
        overrideButton.setText(angle.toString());
        overrideButton.setEnabled(angle.hasDirection());
    }


    private void onEditAngleClick(final View view)
    {
        listener.onReset();
    }


    /**
     * Also runs when onResume or onManualAngleResult calls setChecked and the state changes.
     * Unchecking clears the direction; checking only enables the button, and a direction is set
     * only after a pick.
     */
    private void onOverrideChecked(final CompoundButton compoundButton, boolean isChecked)
    {
        overrideButton.setEnabled(isChecked);
        if (!isChecked && viewModel.getPendingItem() != null)
        {
            viewModel.getPendingItem().setDirection(null);
            overrideButton.setText(viewModel.getPendingItem().toString());
        }
    }


    public static IntInfoEditDirectionFragment newInstance()
    {
        IntInfoEditDirectionFragment fragment = new IntInfoEditDirectionFragment();
        return fragment;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (ResetListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context + " must implement IntInfoEditDirectionListener");
        }
    }


    @Override
    public String getSubtitle()
    {
        return "PedApp";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_int_info_edit_direction, container, false);
        intersectionImage = view.findViewById(R.id.image_intersection);
        angleText = view.findViewById(R.id.text_angle);
        AppCompatButton editAngleButton = view.findViewById(R.id.button_editStreetAngle);

        overrideSwitch = view.findViewById(R.id.switch_override);
        overrideButton = view.findViewById(R.id.button_override);

        androidx.lifecycle.ViewModelProvider provider = new androidx.lifecycle.ViewModelProvider(requireActivity());
        viewModel = provider.get(IntersectionViewModel.class);

        editAngleButton.setOnClickListener((View v) -> onEditAngleClick(v));
        overrideSwitch.setOnCheckedChangeListener((CompoundButton cb, boolean isChecked) -> onOverrideChecked(cb, isChecked));
        overrideButton.setOnClickListener((View v) -> onOverrideClick(v));

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");

        if (viewModel.getPendingItem() != null)
        {
            Bearing angle = viewModel.getPendingItem();
            intersectionImage.setRotation((float) angle.getDegrees());
            angleText.setText(String.format(Locale.US, "%d°", (int) angle.getDegrees() ));
            overrideSwitch.setChecked(angle.hasDirection());
            overrideButton.setText(angle.toString());
            overrideButton.setEnabled(angle.hasDirection());
        }
        else
        {
            // No pending Bearing: placeholders are shown, and the button text comes from
            // Bearing.DEG_0; the button's enabled state is not changed here.
            intersectionImage.setRotation(0.0f);
            angleText.setText("--");
            overrideSwitch.setChecked(false);
            overrideButton.setText(Bearing.DEG_0.toString());
        }

        // The flag is cleared before the dialog opens, so a later resume does not open the angle
        // list again; entry 0 (0 degrees) is preselected.
        if (viewModel.isPending())
        {
            viewModel.setPending(false);
            String[] options = buildAngleOptions();
            FragmentManager fragmentManager = getParentFragmentManager();
            DialogFragment dialog = OptionSelectDialog.newInstance(R.string.manually_enter_direction, 0, options, false);
            fragmentManager.setFragmentResultListener(
                    "com.weldelio.eng.fieldserviceforinavigator.optionSelect",
                    this,
                    this::onManualAngleResult
            );
            dialog.show(fragmentManager, null);
        }
    }
}
