/*
 * Shows which phase each of eight ped call inputs is assigned to, lets the user change and save
 * those assignments, and lets each input's button place a ped call on the connected device.
 * onResume takes the DeviceManager from the service binder passed to newInstance. Only when that
 * succeeds does it clear the busy flag and run refreshSettings, which reads the input and output
 * phase maps and the cabinet ped type. Every device request follows the same path: show the
 * spinner and disable the controls, enqueue a TransmissionBundle, and have the bundle listener
 * post the responses to the UI thread, where the spinner is hidden and the controls are
 * re-enabled. The summary TextViews are the only store of the current assignments, and
 * readAssignments parses them back into bytes when saving or when checking for duplicates.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceCommand;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.ble.DeviceManager;

import app.dialog.OptionSelectDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.firmware.DeviceCallback;
import app.firmware.TransferListener;
import app.firmware.ControllerType;

public class PedCallAssignmentFragment extends BaseFragment
{
    private final static String TAG = PedCallAssignmentFragment.class.getSimpleName();

    /**
     * Kept from onCreateOptionsMenu so the save item can be enabled and disabled; it is null until
     * the menu is created.
     */
    private Menu optionsMenu;
    /**
     * Set in onResume from the service binder; every request builder and response parser in this
     * class goes through it.
     */
    private DeviceManager device;

    /**
     * Rows for inputs 0 to 7, in the order A, B, C, D, 5, 6, 7, 8; tapping a row opens the phase
     * picker for that index.
     */
    private RelativeLayout inputALayout;
    private RelativeLayout inputBLayout;
    private RelativeLayout inputCLayout;
    private RelativeLayout inputDLayout;
    private RelativeLayout input5Layout;
    private RelativeLayout input6Layout;
    private RelativeLayout input7Layout;
    private RelativeLayout input8Layout;

    /**
     * Summary text for each input, in the same index order as the rows; the displayed text is the
     * only record of each assignment and is read back through parsePhase.
     */
    private TextView inputASummary;
    private TextView inputBSummary;
    private TextView inputCSummary;
    private TextView inputDSummary;
    private TextView input5Summary;
    private TextView input6Summary;
    private TextView input7Summary;
    private TextView input8Summary;

    /**
     * Dialog choices: index 0 is the unassigned label, followed by one "Phase N" for each non-zero
     * value in updateUi's first argument, in ascending order. The index the dialog returns points
     * into this array, which is null until updateUi runs.
     */
    private String[] phaseOptions;
    private DeviceCallback busySpinnerListener;
    private TransferListener cabinetPedListener;
    private LinearLayout biuItemsLayout;

    /**
     * Starts true so that no request is sent before onResume has found a DeviceManager; the
     * request methods return early while it is set.
     */
    private boolean busy = true;
    /**
     * Null until the first load finishes; until then onSaveClicked ignores saves, and
     * getInputLabelRes needs it to be non-null.
     */
    private ControllerType pedMode;

    /**
     * The result is posted to the UI thread before any view is touched; if getActivity() is null,
     * as after detaching, the response is dropped.
     */
    private void placePedCallOnUiThread(ArrayList<Response> response)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() -> handlePlacePedCallResult(response));
        }
    }

    /**
     * Handles the response to writePedCallAssignments: the status of the phase-map write decides
     * success, and the PLC network info requested in the same bundle is applied separately.
     */
    private void writeSettingsToDevice(ArrayList<Response> response)
    {
        onWriteSettingsResult(device.getSetInputChanPhaseMapResult(response));

        // Apply the PLC network info if the response contains it.
        Response networkInfo = Response.findByType(DeviceCommand.GetPlcNetworkInfo, response);
        if (networkInfo != null)
        {
            device.applyPlcNetworkInfo(networkInfo);
        }
    }

    /**
     * Same UI-thread hop as placePedCallOnUiThread, used for the save bundle.
     */
    private void writeSettingsOnUiThread(ArrayList<Response> response)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() -> writeSettingsToDevice(response));
        }
    }

    /**
     * Stores the service binder under "BUNDLED_SERVICE" in the arguments so that onResume can
     * recover the DeviceManager from it.
     */
    static public PedCallAssignmentFragment newInstance(BluetoothLeService.LocalBinder serviceBinder)
    {
        PedCallAssignmentFragment fragment = new PedCallAssignmentFragment();

        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", serviceBinder);
        fragment.setArguments(args);

        return fragment;
    }

    private void applyPhaseSelection(int inputIndex, Bundle result)
    {
        try
        {
            // The default of -1 applies when the key is absent, and in that case every summary is
            // left unchanged.
            int index = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", -1);
            if (index >= 0)
            {
                String selectedPhaseStr = phaseOptions[index];
                int selectedPhase = parsePhase(selectedPhaseStr);

                // If another input was previously set to that phase, set the other input back to "Unassigned".
                int previousIndex = findPhaseIndex((byte) selectedPhase);
                if (previousIndex >= 0)
                {
                    setSummaryText(previousIndex, formatPhase((byte) 0));
                }

                setSummaryText(inputIndex, selectedPhaseStr);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number after a "Phase " prefix, so "Phase 12" gives 12. The unassigned label, an
     * empty string, or text that fails to parse all give 0, the value that means unassigned.
     */
    private int parsePhase(String phaseStr)
    {
        if (phaseStr.startsWith("Phase "))
        {
            try
            {
                return Integer.parseInt(phaseStr.substring(6));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Sends a button-push request for the given input index and is ignored while busy. The spinner
     * and the disabled rows stay until handlePlacePedCallResult runs.
     */
    private void placePedCall(byte pedCallNumber)
    {
        if (busy)
        {
            return;
        }

        busySpinnerListener.showBusySpinner();
        setActionButtonsEnabled(false);
        Log.d(TAG, "setActionButtons(false);");

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(device.requestButtonPush(pedCallNumber));
        bundle.setListener(this::placePedCallOnUiThread);
        device.enqueueBundle(bundle);
    }

    /**
     * Only logs the status; success and failure alike just clear the spinner and re-enable the
     * controls.
     */
    private void onPlacePedCallResponse(StatusCode result)
    {
        Log.d(TAG, "placePedCallResponse(result = " + result.toString() + ")");

        busySpinnerListener.hideBusySpinner();
        setActionButtonsEnabled(true);
        Log.d(TAG, "setActionButtons(true);");
    }

    /**
     * Checks the assignment count before writing: at most 8 non-zero phases with a BIU controller
     * type, at most 4 otherwise. Example: five inputs showing phases on a non-BIU controller gives
     * assignedCount 5, so the dialog is shown and nothing is sent.
     */
    private void onSaveClicked()
    {
        // No controller type means the settings have not loaded yet, so there is nothing valid to
        // save.
        if (pedMode == null)
        {
            return;
        }

        byte[] assignments = readAssignments();
        int assignedCount = 0;
        for (byte assignment : assignments)
        {
            if (assignment != 0)
            {
                assignedCount++;
            }
        }

        if (pedMode.isBiu())
        {
            if (assignedCount > 8)
            {
                new AlertDialog.Builder(requireActivity())
                        .setMessage("In BIU mode, 8 Ped call assignments are allowed.  You have " + assignedCount + " assignments selected.")
                        .setTitle("Too Many Assignments")
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
        }
        else if (assignedCount > 4)
        {
            new AlertDialog.Builder(requireActivity())
                    .setMessage("Only four Ped call assignments are allowed, however you have " + assignedCount + " assignments selected.")
                    .setTitle("Too Many Assignments")
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        writePedCallAssignments(assignments);
    }

    /**
     * Toggles the save item and all eight rows; the per-input call buttons are not included.
     */
    private void setActionButtonsEnabled(boolean enable)
    {
        if (optionsMenu != null)
        {
            MenuItem saveMenuItem = optionsMenu.findItem(R.id.save);
            if (saveMenuItem != null)
            {
                saveMenuItem.setEnabled(enable);
            }
        }

        inputALayout.setEnabled(enable);
        inputBLayout.setEnabled(enable);
        inputCLayout.setEnabled(enable);
        inputDLayout.setEnabled(enable);
        input5Layout.setEnabled(enable);
        input6Layout.setEnabled(enable);
        input7Layout.setEnabled(enable);
        input8Layout.setEnabled(enable);
    }

    /**
     * Only onResume uses this; it sets the busy flag together with the controls, whereas the
     * request methods toggle only the controls.
     */
    private void setBusy(boolean isBusy)
    {
        busy = isBusy;
        setActionButtonsEnabled(!isBusy);
        String enableStr = isBusy ? "true" : "false";
        Log.d(TAG, String.format(Locale.US, "setActionButtons(%s);", enableStr));
    }

    /**
     * Indexes outside 0 to 7 have no view and are ignored.
     */
    private void setSummaryText(int index, String text)
    {
        TextView view = getSummaryView(index);
        if (view != null)
        {
            view.setText(text);
        }
    }

    /**
     * Queues the phase-map write followed by a PLC network info read in one bundle, so
     * writeSettingsToDevice receives both responses together.
     */
    private void writePedCallAssignments(byte[] phaseAssignment)
    {
        if (busy)
        {
            return;
        }

        busySpinnerListener.showBusySpinner();
        setActionButtonsEnabled(false);
        Log.d(TAG, "setActionButtons(true);");

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(device.requestSetInputChanPhaseMap(phaseAssignment));
        bundle.addTransmission(device.requestPlcNetworkInfo());
        bundle.setListener(this::writeSettingsOnUiThread);
        device.enqueueBundle(bundle);
    }

    /**
     * On success the host activity is told through onTransferStarted; on failure the status name
     * is shown in a toast.
     */
    private void onWriteSettingsResult(StatusCode result)
    {
        busySpinnerListener.hideBusySpinner();
        setActionButtonsEnabled(true);
        Log.d(TAG, "setActionButtons(true);");

        if (result == StatusCode.Success)
        {
            cabinetPedListener.onTransferStarted();
        }
        else
        {
            Toast.makeText(getContext(), "Failed to write settings to device (" + result.name() + ").", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first input whose summary parses to the given phase, or -1 if none does; phase 0
     * matches the first unassigned input.
     */
    private int findPhaseIndex(byte phase)
    {
        byte[] assignments = readAssignments();
        for (int i = 0; i < assignments.length; i++)
        {
            if (assignments[i] == phase)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Parses all eight summaries in index order; the byte cast keeps only the low 8 bits of each
     * parsed number.
     */
    private byte[] readAssignments()
    {
        byte[] assignments = new byte[8];
        for (int i = 0; i <= 7; i++)
        {
            String phaseStr = getSummaryText(i);
            assignments[i] = (byte) parsePhase(phaseStr);
        }

        return assignments;
    }

    /**
     * A missing view reads as an empty string, which parsePhase turns into 0.
     */
    private String getSummaryText(int index)
    {
        TextView view = getSummaryView(index);

        return view != null
                ? view.getText().toString()
                : "";
    }

    /**
     * Fixed mapping of indexes 0 to 7 onto the eight summary views; any other index returns null,
     * which callers treat as no input.
     */
    private TextView getSummaryView(int index)
    {
        TextView view;
        switch (index)
        {
            case 0:
                view = inputASummary;
                break;
            case 1:
                view = inputBSummary;
                break;
            case 2:
                view = inputCSummary;
                break;
            case 3:
                view = inputDSummary;
                break;
            case 4:
                view = input5Summary;
                break;
            case 5:
                view = input6Summary;
                break;
            case 6:
                view = input7Summary;
                break;
            case 7:
                view = input8Summary;
                break;
            default:
                view = null;
                break;
        }

        return view;
    }

    /**
     * Dialog title for each input: with a BIU controller the first four inputs are labelled 1 to 4
     * instead of A to D, while inputs 4 to 7 have the same label in both modes. Requires pedMode
     * to be set.
     */
    private int getInputLabelRes(int index)
    {
        int resId;
        switch (index)
        {
            case 0:
                resId = pedMode.isBiu() ? R.string.ped_call_input_1 : R.string.ped_call_input_a;
                break;
            case 1:
                resId = pedMode.isBiu() ? R.string.ped_call_input_2 : R.string.ped_call_input_b;
                break;
            case 2:
                resId = pedMode.isBiu() ? R.string.ped_call_input_3 : R.string.ped_call_input_c;
                break;
            case 3:
                resId = pedMode.isBiu() ? R.string.ped_call_input_4 : R.string.ped_call_input_d;
                break;
            case 4:
                resId = R.string.ped_call_input_5;
                break;
            case 5:
                resId = R.string.ped_call_input_6;
                break;
            case 6:
                resId = R.string.ped_call_input_7;
                break;
            case 7:
                resId = R.string.ped_call_input_8;
                break;
            default:
                resId = R.string.unassigned;
                break;
        }

        return resId;
    }

    /**
     * Reads the input and output channel phase maps and the cabinet ped type in one bundle;
     * onSettingsLoaded parses all three from the combined response list.
     */
    private void refreshSettings()
    {
        if (busy)
        {
            return;
        }

        busySpinnerListener.showBusySpinner();
        setActionButtonsEnabled(false);
        Log.d(TAG, "setActionButtons(false);");

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(device.requestInputChanPhaseMap());
        bundle.addTransmission(device.requestOutputChanPhaseMap());
        bundle.addTransmission(device.requestCabinetPedType());
        bundle.setListener(this::onSettingsLoadedOnUiThread);

        device.enqueueBundle(bundle);
    }

    /**
     * Called after each load with the parsed arrays; a null controller type falls back to
     * ControllerType.NotSet, so pedMode is never null after this runs.
     */
    private void updateUi(byte[] phaseAssignments, byte[] statusInputs, ControllerType controllerType)
    {
        busySpinnerListener.hideBusySpinner();
        setActionButtonsEnabled(true);
        Log.d(TAG, "setActionButtons(true);");

        pedMode = ControllerType.NotSet;
        if (controllerType != null)
        {
            pedMode = controllerType;
        }

        boolean isBiu = pedMode.isBiu();

        // In BIU mode, show the BIU items layout.
        if (isBiu)
        {
            biuItemsLayout.setVisibility(View.VISIBLE);

            // Re-apply the current summaries of the first four inputs.
            inputASummary.setText(getSummaryText(0));
            inputBSummary.setText(getSummaryText(1));
            inputCSummary.setText(getSummaryText(2));
            inputDSummary.setText(getSummaryText(3));
        }

        // Generate list of phase options for the OptionSelectDialog.
        List<String> tmpOptions = new ArrayList<>();
        tmpOptions.add(getString(R.string.unassigned));

        // Zero entries are skipped and repeated values are kept. Example: {3, 0, 1, 3} gives the
        // options unassigned, Phase 1, Phase 3, Phase 3.
        List<Integer> phases = new ArrayList<>();
        if (phaseAssignments != null)
        {
            for (int phase : phaseAssignments)
            {
                if (phase != 0)
                {
                    phases.add(phase);
                }
            }
        }

        Collections.sort(phases);
        for (int phase : phases)
        {
            tmpOptions.add(String.format(Locale.US, "Phase %d", phase));
        }

        phaseOptions = tmpOptions.toArray(new String[0]);

        // Each entry of the second array sets the summary at the same index. Without that array
        // every summary is reset to the unassigned label, and indexes past 7 have no view, so
        // setSummaryText skips them.
        if (statusInputs != null)
        {
            for (int index = 0; index < statusInputs.length; index++)
            {
                String summary = formatPhase(statusInputs[index]);
                setSummaryText(index, summary);
            }
        }
        else
        {
            for (int index = 0; index < 8 * 2; index++)
            {
                String summary = formatPhase((byte) 0);
                setSummaryText(index, summary);
            }
        }
    }

    /**
     * Inverse of parsePhase: 0 gives the unassigned label, and any other value gives "Phase N"
     * with US digits.
     */
    private String formatPhase(byte phase)
    {
        String text;
        if (phase == 0)
        {
            text = getString(R.string.unassigned);
        }
        else
        {
            text = String.format(Locale.US, "Phase %d", phase);
        }

        return text;
    }

    /**
     * Opens the phase picker for one input with its current summary preselected. It needs
     * phaseOptions and pedMode from a finished load.
     */
    private void onItemTapped(int index)
    {
        Log.d(TAG, "ItemTapped: " + index);

        int selectedPhaseIndex = 0;
        // Every option is compared and the last match wins, so with duplicate options the later
        // one is preselected; with no match, index 0 (unassigned) is preselected.
        for (int i = 0; i < phaseOptions.length; i++)
        {
            if (phaseOptions[i].equals(getSummaryText(index)))
            {
                selectedPhaseIndex = i;
            }
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        // The result listener is registered again on each tap under the same key, replacing the
        // earlier one, so the chosen value goes to the input tapped most recently; it is bound to
        // this fragment's lifecycle.
        fragmentManager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, (requestKey, result) -> onOptionSelectResult(index, requestKey, result));

        OptionSelectDialog.newInstance(getInputLabelRes(index), selectedPhaseIndex, phaseOptions, false).show(fragmentManager, null);
    }

    /**
     * Parses the three responses from refreshSettings. The output-map array is passed as
     * updateUi's first argument, which feeds the dialog options, and the input-map array as its
     * second, which fills the summaries.
     */
    private void onSettingsLoaded(ArrayList<Response> response)
    {
        byte[] phaseAssignments = device.parseInputChanPhaseMap(response);
        byte[] statusInputs = device.parseOutputChanPhaseMap(response);
        ControllerType controllerType = device.parseCabinetPed(response);

        updateUi(statusInputs, phaseAssignments, controllerType);
    }

    private void onSettingsLoadedOnUiThread(ArrayList<Response> response)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() -> onSettingsLoaded(response));
        }
    }

    private void onOptionSelectResult(int index, String s, Bundle bundle)
    {
        applyPhaseSelection(index, bundle);
    }

    /**
     * Reads the button-push status from the response list and passes it on to finish the call.
     */
    private void handlePlacePedCallResult(ArrayList<Response> response)
    {
        StatusCode result = device.getButtonPushResult(response);
        onPlacePedCallResponse(result);
    }

    /**************************************************************************
     * Lifecycle Methods
     */

    @Override
    public void onAttach(Context context)
    {
        // The host activity must implement both DeviceCallback and TransferListener. A failed cast
        // is rethrown with the context in the message.
        super.onAttach(context);

        try
        {
            // Both listeners are kept for the fragment's lifetime: busySpinnerListener for every
            // spinner toggle and cabinetPedListener for a successful save.
            busySpinnerListener = (DeviceCallback) getActivity();
        }
        catch (ClassCastException castException)
        {
            /// The activity does not implement the listener.
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }

        try
        {
            cabinetPedListener = (TransferListener) getActivity();
        }
        catch (ClassCastException castException)
        {
            /// The activity does not implement the listener.
            throw new ClassCastException(context + " must implement CabinetPedInterfaceListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the save item, whose clicks reach onSaveClicked through onOptionsItemSelected.
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);

        optionsMenu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment and enable our options menu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_ped_call_connection_assignment, container, false);

        biuItemsLayout = view.findViewById(R.id.layout_biu_items);

        inputALayout = view.findViewById(R.id.layout_input_a);
        inputBLayout = view.findViewById(R.id.layout_input_b);
        inputCLayout = view.findViewById(R.id.layout_input_c);
        inputDLayout = view.findViewById(R.id.layout_input_d);
        input5Layout = view.findViewById(R.id.layout_input_5);
        input6Layout = view.findViewById(R.id.layout_input_6);
        input7Layout = view.findViewById(R.id.layout_input_7);
        input8Layout = view.findViewById(R.id.layout_input_8);

        inputASummary = view.findViewById(R.id.text_summary_input_a);
        inputBSummary = view.findViewById(R.id.text_summary_input_b);
        inputCSummary = view.findViewById(R.id.text_summary_input_c);
        inputDSummary = view.findViewById(R.id.text_summary_input_d);
        input5Summary = view.findViewById(R.id.text_summary_input_5);
        input6Summary = view.findViewById(R.id.text_summary_input_6);
        input7Summary = view.findViewById(R.id.text_summary_input_7);
        input8Summary = view.findViewById(R.id.text_summary_input_8);

        // Row taps open the picker; each index is the same 0 to 7 used by getSummaryView and
        // getInputLabelRes.
        inputALayout.setOnClickListener(new SummaryClickListener(0));
        inputBLayout.setOnClickListener(new SummaryClickListener(1));
        inputCLayout.setOnClickListener(new SummaryClickListener(2));
        inputDLayout.setOnClickListener(new SummaryClickListener(3));
        input5Layout.setOnClickListener(new SummaryClickListener(4));
        input6Layout.setOnClickListener(new SummaryClickListener(5));
        input7Layout.setOnClickListener(new SummaryClickListener(6));
        input8Layout.setOnClickListener(new SummaryClickListener(7));

        // The buttons place a ped call, sending the same index as the call number.
        view.findViewById(R.id.button_input_a).setOnClickListener(new ButtonClickListener(0));
        view.findViewById(R.id.button_input_b).setOnClickListener(new ButtonClickListener(1));
        view.findViewById(R.id.button_input_c).setOnClickListener(new ButtonClickListener(2));
        view.findViewById(R.id.button_input_d).setOnClickListener(new ButtonClickListener(3));
        view.findViewById(R.id.button_input_5).setOnClickListener(new ButtonClickListener(4));
        view.findViewById(R.id.button_input_6).setOnClickListener(new ButtonClickListener(5));
        view.findViewById(R.id.button_input_7).setOnClickListener(new ButtonClickListener(6));
        view.findViewById(R.id.button_input_8).setOnClickListener(new ButtonClickListener(7));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(TAG, "onOptionsItemSelected");

        // Only the save item has an action, yet every item is reported as handled by returning
        // true.
        switch (item.getItemId())
        {
            case R.id.save:
                onSaveClicked();
                break;
        }

        return true;
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Busy is raised first and cleared only when the binder yields a DeviceManager, so a
        // missing argument or service leaves the controls disabled and sends no request.
        setBusy(true);

        // Fetch the device manager from the bundled service binder.
        Bundle args = getArguments();
        if (args != null)
        {
            BluetoothLeService.LocalBinder serviceBinder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (serviceBinder != null)
            {
                BluetoothLeService bluetoothLeService = serviceBinder.getService();
                device = bluetoothLeService.getDeviceManager();

                if (device != null)
                {
                    setBusy(false);
                }
            }
        }

        // Reloads from the device on every resume, which overwrites any unsaved edits in the
        // summaries.
        if (!busy)
        {
            refreshSettings();
        }
    }

    @Override
    public String getSubtitle()
    {
        return "2-Wire";
    }

    /**************************************************************************
     * Auxiliary Classes
     */

    private class SummaryClickListener implements View.OnClickListener
    {
        /**
         * Input index 0 to 7, passed to onItemTapped.
         */
        int index;

        private SummaryClickListener(int i)
        {
            index = i;
        }

        @Override
        public void onClick(View v)
        {
            onItemTapped(index);
        }
    }

    private class ButtonClickListener implements View.OnClickListener
    {
        /**
         * Input index, sent to placePedCall as the call number byte.
         */
        int index;

        private ButtonClickListener(int i)
        {
            index = i;
        }

        @Override
        public void onClick(View v)
        {
            placePedCall((byte) index);
        }
    }
}
