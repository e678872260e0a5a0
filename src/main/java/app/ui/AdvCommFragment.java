/*
 * Shows and edits the PLC channel (regulatory standard) and transmit gain of one unit picked from
 * a spinner, and lets the user save them or ask for a recalibration. onResume reads the service
 * binder from the arguments to decide between online and offline, fills the spinner, and when
 * online refreshChannelUi starts a load of the unit's PLC settings. Every device request follows
 * one pattern: onSessionStart, disable Save and Recalibrate, enqueue a TransmissionBundle, then a
 * listener posts the responses to the UI thread, where a handler parses them, calls onSessionEnd
 * and re-enables the buttons. The option dialogs edit channelSettings in place, while
 * pendingSettings keeps the standard and gain last loaded from the unit so save can tell whether
 * the channel changed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;
import app.model.Version;

import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.ble.Transmission2;

import app.firmware.PlcResponse;
import app.firmware.DeviceCallback;
import app.firmware.ButtonInfo;

import app.dialog.OptionSelectDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdvCommFragment extends BaseFragment
{
    private static final String TAG = AdvCommFragment.class.getSimpleName();
    /**
     * Obtained in onResume from the binder in the arguments; every device request and unit lookup
     * goes through it.
     */
    private DeviceManager unitService;
    private TextView offlineText;
    private Spinner spinner;
    /**
     * Position in getButtonsIncludingController of the unit being edited; View.NO_ID (-1) while
     * offline, 0 in bike-detect mode.
     */
    private int selectedIndex;

    private RelativeLayout channelLayout;
    private TextView channelSummary;
    private TextView gainSummary;
    private Button recalibrateButton;
    private Menu menu;
    /**
     * Starts true so nothing talks to a unit before onResume has found a device manager; changed
     * only through setOffline.
     */
    private boolean offline = true;

    /**
     * Working copy that the channel and gain dialogs edit and that save sends; replaced by the
     * parsed settings each time a load completes.
     */
    private PlcResponse channelSettings;
    /**
     * Holds the standard and gain from the last completed load, the baseline that save compares
     * against to decide whether the unit must restart.
     */
    private PlcResponse pendingSettings;
    /**
     * Set by saveChannelSettings and read straight afterwards in the same call to decide whether
     * to show the restart dialog.
     */
    private boolean restartNeeded;


    public static AdvCommFragment newInstance(BluetoothLeService.LocalBinder service)
    {
        AdvCommFragment fragment = new AdvCommFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onResume.
        args.putBinder("BUNDLED_SERVICE", service);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity receives onSessionStart and onSessionEnd around each device
            // request, so it must implement DeviceCallback or attaching fails with a
            // ClassCastException.
            listener = (DeviceCallback) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }


    @Override
    public String getSubtitle()
    {
        return "Adv Comm";
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so setSaveEnabled can reach the Save item later; the item starts disabled and is
        // enabled by setOffline(false) or by a finished request.
        this.menu = menu;
        setSaveEnabled(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_adv_comm, container, false);
        // Fresh default settings each time the view is built, so until a load finishes the
        // summaries show those defaults.
        channelSettings = new PlcResponse();
        pendingSettings = new PlcResponse();
        restartNeeded = false;

        spinner = view.findViewById(R.id.spinner_pbs);
        offlineText = view.findViewById(R.id.text_offline);
        channelLayout = view.findViewById(R.id.layout_channel);
        channelSummary = view.findViewById(R.id.text_summary_channel);
        gainSummary = view.findViewById(R.id.text_summary_gain);
        recalibrateButton = view.findViewById(R.id.button_recalibrate);

        // Index 0 is the channel row and 1 the gain row; handleItemTap and handleOptionResult use
        // the same numbering.
        channelLayout.setOnClickListener(new SettingClickListener(0));

        RelativeLayout gainLayout = view.findViewById(R.id.layout_gain);
        gainLayout.setOnClickListener(new SettingClickListener(1));

        recalibrateButton.setOnClickListener((View view1) -> onRecalibrateClick(view1));

        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.save)
        {
            save();
        }
        // Returns true for every item, so each menu tap counts as handled here whether or not it
        // was Save.
        return true;
    }


    public void save()
    {
        saveChannelSettings();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume();");
        // Each resume starts offline; it goes online only when the arguments hold a binder whose
        // service yields a non-null device manager.
        setOffline(true);

        Bundle args = getArguments();
        if (args != null)
        {
            BluetoothLeService.LocalBinder service = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (service != null)
            {
                unitService = service.getService().getDeviceManager();
                if (unitService != null)
                {
                    setOffline(false);
                }
            }
        }
        // Runs after the offline flag is settled because its online branches read unitService.
        refreshSpinner();

        if (!offline)
        {
            // Online: updates the row states for the selected unit and starts a load of its
            // settings from the device.
            refreshChannelUi();
        }
        else
        {
            // Offline: shows whatever channelSettings already holds, using the same mapping as
            // applyChannelSettings: FCC is channel B, FCCHigh is channel C, anything else is
            // channel A.
            String channel;
            if (channelSettings.getStandard() == PlcResponse.RegulatoryStandard.FCC)
            {
                channel = getResources().getString(R.string.channel_b);
            }
            else if (channelSettings.getStandard() == PlcResponse.RegulatoryStandard.FCCHigh)
            {
                channel = getResources().getString(R.string.channel_c);
            }
            else
            {
                channel = getResources().getString(R.string.channel_a);
            }
            channelSummary.setText(channel);
            gainSummary.setText(channelSettings.txGainLevel().toString());
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause();");
    }


    /**
     * Picks one of three spinner states and sets selectedIndex to match, so getSelectedUnit reads
     * the right entry afterwards.
     */
    private void refreshSpinner()
    {
        offlineText.setText(R.string.offline);
        if (offline)
        {
            spinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);
            selectedIndex = View.NO_ID;
        }
        else if (unitService.isBikeDetect())
        {
            // In bike-detect mode both the spinner and the offline text are hidden and the first
            // list entry is used.
            spinner.setVisibility(View.GONE);
            offlineText.setVisibility(View.GONE);
            selectedIndex = 0;
        }
        else
        {
            List<ButtonInfo> buttons = unitService.getButtonsIncludingController();
            offlineText.setVisibility(View.GONE);

            // Over Wi-Fi the last entry is chosen, e.g. index 3 for a four-entry list; otherwise
            // the index the device manager remembered.
            selectedIndex = (unitService.getConnectionType() == DeviceManager.ConnectionType.Wifi) ? buttons.size() - 1 : unitService.getSelectedButtonIndex();

            // Subclassed only to center the item text, both in the closed spinner and in its
            // drop-down rows.
            ArrayAdapter<ButtonInfo> adapter = new ArrayAdapter<ButtonInfo>(getContext(), android.R.layout.simple_spinner_dropdown_item, buttons)
            {
                private View styleView(View view)
                {
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }


                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    return styleView(super.getDropDownView(position, convertView, parent));
                }


                @Override
                public View getView(int pos, View cnvtView, ViewGroup prnt)
                {
                    return styleView(super.getView(pos, cnvtView, prnt));
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(selectedIndex);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
                {
                    // The spinner's current position becomes the selection used by getSelectedUnit
                    // and by every later request.
                    selectedIndex = spinner.getSelectedItemPosition();

                    try
                    {
                        // The index is looked up in getButtons; a lookup that throws is caught and
                        // printed, which leaves the device manager's stored index unchanged, and
                        // the refresh below still runs.
                        ButtonInfo buttonInfo = unitService.getButtons().get(selectedIndex);
                        if (buttonInfo != null)
                        {
                            unitService.setSelectedButtonIndex(selectedIndex);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        // Posted to the UI thread, and skipped when getActivity() returns null.
                        activity.runOnUiThread(() -> refreshChannelUi());
                    }
                }


                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }

            });
            spinner.setVisibility(View.VISIBLE);
        }
    }

    private DeviceCallback listener;

    /**
     * Binds a row to a fixed index so one click handler class serves both the channel row and the
     * gain row.
     */
    private class SettingClickListener implements View.OnClickListener
    {
        int index;


        private SettingClickListener(int index)
        {
            this.index = index;
        }


        @Override
        public void onClick(View v)
        {
            handleItemTap(index);
        }
    }


    /**
     * Applies a dialog result to channelSettings and the matching summary; a null bundle changes
     * nothing, and a missing option value counts as 0.
     */
    private void handleOptionResult(int index, Bundle bundle)
    {
        String value = "";
        if (bundle != null)
        {
            switch (index)
            {
                case 0:
                    int option = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", 0);
                    switch (option)
                    {
                        // Any value other than 1 or 2, including 0, selects preset A.
                        default:
                            channelSettings.setPresetA();
                            value = getResources().getString(R.string.channel_a);
                            break;
                        case 1:
                            channelSettings.setPresetB();
                            value = getResources().getString(R.string.channel_b);
                            break;
                        case 2:
                            // Counts the buttons for which affected, as computed below, is false;
                            // affected means the firmware is not above modeSpecP and is not
                            // Version(25, 12). For example, with two units where affected is false
                            // for one and true for the other, the count is 1 and the alert below
                            // is shown.
                            int affectedCount = 0;
                            List<ButtonInfo> buttons = unitService.getButtons();
                            for (ButtonInfo button : buttons)
                            {
                                Version modeSpecPVersion = SignModeTable.modeSpecP;
                                boolean affected = !modeSpecPVersion.isAbove(button.getFirmwareVersion())
                                        && !button.getFirmwareVersion().equals(new Version(25, 12));
                                affectedCount += affected ? 0 : 1;
                                Log.d(
                                        TAG,
                                        String.format(Locale.US, "%s Unit: v%s >= v%s == %s",
                                                button.getName(),
                                                button.getFirmwareVersion().toString(),
                                                modeSpecPVersion,
                                                affected ? "True" : "False")
                                );
                            }
                            Log.d(TAG, String.format(Locale.US, "%d units found that are older than v%s",
                                    affectedCount,
                                    SignModeTable.modeSpecP));

                            // A nonzero count asks for confirmation, with the count in the
                            // message; Yes applies preset C through onChannelConfirm, and No
                            // leaves channelSettings as it was. The early return leaves the
                            // summary text to onChannelConfirm.
                            if (affectedCount > 0)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.fcchigh_alert_title)
                                        .setMessage(String.format(Locale.US,
                                                getResources().getString(R.string.fcchigh_alrt_msg),
                                                affectedCount)
                                        )
                                        .setPositiveButton(R.string.yes, this::onChannelConfirm)
                                        .setNegativeButton(R.string.no, null)
                                ;
                                builder.show();
                                return;
                            }
                            else
                            {
                                // With a count of zero, preset C is applied at once without a
                                // prompt.
                                channelSettings.setPresetC();
                                value = getResources().getString(R.string.channel_c);
                            }
                            break;
                    }
                    break;
                case 1:
                    // The option position is passed to TxGainLevel.fromValue, matching the
                    // getValue that preselects the gain dialog in handleItemTap.
                    int gain = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", 0);
                    channelSettings.setTxGainLevel(PlcResponse.TxGainLevel.fromValue(gain));
                    value = channelSettings.txGainLevel().toString();
                    gainSummary.setText(value);
                    // Returns before the shared line below so the channel summary is not
                    // overwritten with the gain text.
                    return;
                default:
                    return;
            }
            channelSummary.setText(value);
        }
    }


    /**
     * Result callback for the channel dialog; the request key is ignored and the bundle goes to
     * handleOptionResult as index 0.
     */
    private void onChannelPicked(String requestKey, Bundle bundle)
    {
        Log.d(TAG, "onFragmentResult returned data: " + bundle);
        handleOptionResult(0, bundle);
    }


    /**
     * Same as onChannelPicked, but routes the bundle as index 1, the gain row.
     */
    private void onGainPicked(String requestKey, Bundle bundle)
    {
        Log.d(TAG, "onFragmentResult returned data: " + bundle);
        handleOptionResult(1, bundle);
    }


    /**
     * Runs only from the Yes button of the preset C warning in handleOptionResult.
     */
    private void onChannelConfirm(final DialogInterface dialogInterface, int i)
    {
        channelSettings.setPresetC();
        channelSummary.setText(getResources().getString(R.string.channel_c));
    }


    /**
     * Builds the option dialog for the tapped row with the current value preselected, and
     * registers the matching result handler before showing it.
     */
    private void handleItemTap(int index)
    {
        FragmentResultListener resultListener;
        Log.d(TAG, "ItemTapped: " + index);
        DialogFragment dialog;
        FragmentManager fragmentManager = getParentFragmentManager();
        switch (index)
        {
            case 0:
                resultListener = this::onChannelPicked;
                {
                    int selected;
                    // Three channels are offered only when online and when
                    // modeSpecO.isAtLeastOrSame(the device version). Otherwise the legacy list has
                    // two entries, and an FCCHigh setting preselects entry 0.
                    if (!offline
                            && SignModeTable.modeSpecO.isAtLeastOrSame(unitService.getDeviceVersion()))
                    {
                        // Example: an FCCHigh setting preselects entry 2, FCC entry 1, and
                        // anything else entry 0 of the three-entry list.
                        selected = (channelSettings.getStandard() == PlcResponse.RegulatoryStandard.FCCHigh) ? 2 :
                                (channelSettings.getStandard() == PlcResponse.RegulatoryStandard.FCC) ? 1 : 0;
                        dialog = OptionSelectDialog.newInstance(
                                R.string.communication_channel,
                                selected,
                                getResources().getStringArray(R.array.plc_channel),
                                false);
                    }
                    else
                    {
                        selected = (channelSettings.getStandard() == PlcResponse.RegulatoryStandard.FCC) ? 1 : 0;
                        dialog = OptionSelectDialog.newInstance(
                                R.string.communication_channel,
                                selected,
                                getResources().getStringArray(R.array.plc_channel_legacy),
                                false);
                    }
                }
                break;
            case 1:
                // Preselects the position equal to the current gain's value, with
                // PlcResponse.levelNames as the choices.
                dialog = OptionSelectDialog.newInstance(R.string.gain,
                        channelSettings.txGainLevel().getValue(),
                        PlcResponse.levelNames,
                        false);
                resultListener = this::onGainPicked;
                break;
            default:
                return;
        }
        // Both rows use this one request key; registering again replaces the earlier listener for
        // the key, so only the handler for the row just tapped receives the result.
        fragmentManager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, resultListener);
        dialog.show(fragmentManager, null);

    }


    private void onRecalibrateClick(View view)
    {
        requestRecalibrate();
    }


    /**
     * Ends the session and re-enables Save and Recalibrate whatever the status; a status other
     * than Success is only logged.
     */
    private void showPlcResult(StatusCode result)
    {
        if (result != StatusCode.Success)
        {
            Log.d(TAG, "Set PLC Settings returned a result of " + result);
        }
        listener.onSessionEnd();
        setSaveEnabled(true);

    }


    /**
     * Bundle listeners hand results to the UI thread. If getActivity() returns null, the responses are not
     * applied.
     */
    private void postPlcSettings(ArrayList<Response> transmissions)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() -> applyPlcSettings(transmissions));
        }
    }


    /**
     * The device manager turns the save responses into one status, which is then reported.
     */
    private void applyPlcSettings(ArrayList<Response> transmissions)
    {
        showPlcResult(unitService.getSetPlcSettingsResult(transmissions));
    }


    private void postRecalibrateResult(ArrayList<Response> transmissions)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() -> applyRecalibrateResult(transmissions));
        }
    }


    /**
     * The device manager turns the calibrate responses into a status; the restart dialog follows
     * whatever that status is.
     */
    private void applyRecalibrateResult(ArrayList<Response> transmissions)
    {
        StatusCode status = unitService.calibratePlc(transmissions);
        showRecalibrateResult(status);
    }


    private void postLoadedChannel(ArrayList<Response> transmissions)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() -> applyLoadedChannel(transmissions));
        }
    }


    /**
     * Parses the load responses; a null result still ends the session in applyChannelSettings but
     * leaves the shown settings alone.
     */
    private void applyLoadedChannel(ArrayList<Response> transmissions)
    {
        PlcResponse plc = unitService.parsePlcSettings(transmissions);
        applyChannelSettings(plc);
    }


    /**
     * Loads the selected unit's settings; when offline or with no unit selected it returns before
     * any session is started.
     */
    private void refreshSelection()
    {
        if (offline)
        {
            return;
        }
        CallCode selectedSign = getSelectedUnit();
        if (selectedSign == null)
        {
            return;
        }
        listener.onSessionStart();
        setSaveEnabled(false);
        // A single read request; its responses reach postLoadedChannel and then applyLoadedChannel
        // on the UI thread.
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(unitService.requestPlcCommands(selectedSign))
                .setListener(this::postLoadedChannel);
        unitService.enqueueBundle(bundle);
    }


    private void applyChannelSettings(PlcResponse plcSettings)
    {
        // The session is ended and the buttons re-enabled before the null check, so a failed parse
        // does not leave the busy state on.
        listener.onSessionEnd();
        setSaveEnabled(true);
        if (plcSettings != null)
        {
            channelSettings = plcSettings;
            // Copied field by field into pendingSettings, so later dialog edits to channelSettings
            // do not change this baseline.
            pendingSettings.setStandard(channelSettings.getStandard());
            pendingSettings.setTxGainLevel(channelSettings.txGainLevel());
            String channel;
            if (channelSettings.getStandard() == PlcResponse.RegulatoryStandard.FCC)
            {
                channel = getResources().getString(R.string.channel_b);
            }
            else if (channelSettings.getStandard() == PlcResponse.RegulatoryStandard.FCCHigh)
            {
                channel = getResources().getString(R.string.channel_c);
            }
            else
            {
                channel = getResources().getString(R.string.channel_a);
            }

            channelSummary.setText(channel);
            gainSummary.setText(channelSettings.txGainLevel().toString());
        }
    }


    /**
     * PEDESTRIAN_63 units get an enabled channel row in the primary color and no Recalibrate
     * button; every other unit gets a disabled row in the divider color with Recalibrate shown.
     * The load below runs even when the unit or context is missing, and refreshSelection then
     * checks the unit again.
     */
    private void refreshChannelUi()
    {
        CallCode selectedSign = getSelectedUnit();
        Context f = getContext();

        if (selectedSign != null && f != null)
        {
            if (selectedSign.matches(CallCode.PEDESTRIAN_63))
            {
                channelLayout.setEnabled(true);
                channelSummary.setTextColor(androidx.core.content.ContextCompat.getColor(f, R.color.primary));
                recalibrateButton.setVisibility(View.GONE);
            }
            else
            {
                channelSummary.setTextColor(androidx.core.content.ContextCompat.getColor(f, R.color.divider));
                channelLayout.setEnabled(false);
                recalibrateButton.setVisibility(View.VISIBLE);
            }
        }
        refreshSelection();
    }


    /**
     * Recalibrate shares the Save enabled state. The menu is null until onCreateOptionsMenu has run.
     */
    private void setSaveEnabled(boolean enabled)
    {
        if (menu != null)
        {
            MenuItem saveButton = menu.findItem(R.id.save);
            if (saveButton != null)
            {
                saveButton.setEnabled(enabled);
            }
        }
        recalibrateButton.setEnabled(enabled);
    }


    private void setOffline(boolean val)
    {
        offline = val;
        setSaveEnabled(!offline);
    }


    /**
     * Looks up selectedIndex in the list that includes the controller, the same list the spinner
     * shows, and returns that entry's lid; returns null when there is no device manager or the
     * entry is null.
     */
    private CallCode getSelectedUnit()
    {
        if (unitService != null)
        {
            ButtonInfo selectedBI = unitService.getButtonsIncludingController().get(selectedIndex);
            if (selectedBI != null)
            {
                return selectedBI.getLid();
            }
        }
        return null;
    }


    /**
     * The restart dialog is shown even when the status is not Success; both OK and cancel reset
     * the device manager and go offline.
     */
    private void showRecalibrateResult(StatusCode result)
    {
        if (result != StatusCode.Success)
        {
            Log.d(TAG, "Recalibrate resulted in error " + result);
        }
        listener.onSessionEnd();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Restarting")
                .setMessage("The unit is restarting to begin recalibration.")
                .setPositiveButton(android.R.string.ok, this::onRestartConfirm)
                .setOnCancelListener(this::onRestartCancel)
                ;
        builder.show();
    }


    /**
     * Same guard and session pattern as refreshSelection, but sends a calibrate request whose
     * responses end in showRecalibrateResult.
     */
    private void requestRecalibrate()
    {
        if (offline)
        {
            return;
        }
        CallCode selectedSign = getSelectedUnit();
        if (selectedSign == null)
        {
            return;
        }
        listener.onSessionStart();
        setSaveEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(unitService.requestCalibratePlc(selectedSign));
        bundle.setListener(this::postRecalibrateResult);
        unitService.enqueueBundle(bundle);
    }


    /**
     * Closing the recalibrate restart dialog either way resets the device manager and switches to
     * offline, which disables Save and Recalibrate.
     */
    private void onRestartConfirm(DialogInterface dialogInterface, int i)
    {
        Log.d(TAG, "disconnect();");
        unitService.reset();
        setOffline(true);
    }


    private void onRestartCancel(DialogInterface dialogInterface)
    {
        Log.d(TAG, "disconnect();");
        unitService.reset();
        setOffline(true);
    }


    /**
     * Handlers for the PLC band restart dialog shown by saveChannelSettings; they have the same
     * effect as the recalibrate handlers above.
     */
    private void onPlcRestartConfirm(DialogInterface dialogInterface, int i)
    {
        Log.d(TAG, "disconnect();");
        unitService.reset();
        setOffline(true);
    }


    private void onPlcRestartCancel(DialogInterface dialogInterface)
    {
        Log.d(TAG, "disconnect();");
        unitService.reset();
        setOffline(true);
    }


    /**
     * Guarded like the other requests: nothing happens when offline or when no unit is selected.
     */
    private void saveChannelSettings()
    {
        if (offline)
        {
            return;
        }
        CallCode unit = getSelectedUnit();
        if (unit == null)
        {
            return;
        }
        listener.onSessionStart();
        setSaveEnabled(false);
        Transmission2 transmission2 = unitService.requestPlcSettings(unit, channelSettings);

        // Three cases. A PEDESTRIAN_63 unit whose standard is unchanged has its transmission
        // cancelled and needs no restart. Any other unit sends it with no restart. A PEDESTRIAN_63
        // unit whose standard changed, e.g. loaded as FCC and now set to FCCHigh, is cancelled and
        // marked for restart.
        if (unit.matches(CallCode.PEDESTRIAN_63)
                && pendingSettings.getStandard() == channelSettings.getStandard())
        {
            restartNeeded = false;
            transmission2.setCancelled(true);
        }
        else if (!unit.matches(CallCode.PEDESTRIAN_63))
        {
            restartNeeded = false;
        }
        else
        {
            restartNeeded = true;
            transmission2.setCancelled(true);
        }
        // The bundle is enqueued even when the transmission has been marked cancelled.
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(transmission2)
                .setListener(this::postPlcSettings);
        unitService.enqueueBundle(bundle);

        // A cancelled transmission is reported as Success right away, which ends the session and
        // re-enables the buttons; the calling thread then sleeps for 1000 ms before the restart
        // check.
        if (transmission2.isCancelled())
        {
            showPlcResult(StatusCode.Success);
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The restart dialog's OK and cancel both reset the device manager and go offline, through
        // onPlcRestartConfirm or onPlcRestartCancel.
        if (restartNeeded)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle("Restarting")
                    .setMessage("The unit is restarting to update the PLC band.")
                    .setPositiveButton(android.R.string.ok, this::onPlcRestartConfirm)
                    .setOnCancelListener(this::onPlcRestartCancel)
                    ;
            builder.show();
        }
    }
}
