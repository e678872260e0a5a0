/*
 * Shows and edits an iCCU's BikeDetect settings and places test calls on vehicle phases; the
 * settings are the enable flag, the SDLC vehicle call duration and sixteen vehicle phase
 * assignments. onResume takes a DeviceManager from the binder stored by newInstance and, when it
 * gets one, reloadFromIccu queues five reads in one bundle. Their responses pass through
 * readAllSettings and its chain of read steps into the saved fields and the working copies, then
 * finishReadAll redraws on the UI thread. Edits change only the working fields, and
 * buildPendingChanges compares them with the saved values to set the save item and to pick the
 * writes saveSettings queues. Each device exchange is wrapped in the host's onSessionStart and
 * onSessionEnd, with the controls disabled until its responses are handled.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.Protocol;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.dialog.DoubleInputDialogFragment;
import app.dialog.VehiclePhaseDialog;
import app.firmware.DeviceCallback;
import app.firmware.ButtonSlot;
import app.firmware.ControllerType;
import app.firmware.PhaseStatus;
import app.model.ByteUtils;
import app.model.Pair;

import java.util.ArrayList;
import java.util.Locale;

/**
 * BikeDetect settings and vehicle phase test calls.
 * The host activity must implement {@link DeviceCallback}.
 */
public class BikeDetectFragment extends BaseFragment {
    /**
     * Log tag used by the Log.d calls in this class.
     */
    private static final String tag = BikeDetectFragment.class.getSimpleName();

    /**
     * Enable flag as last read from the device; the switch holds the edited value and
     * buildPendingChanges compares the two.
     */
    private boolean bikeDetectEnabled = false;
    /**
     * Whether the last BikeDetect read reported a connected dongle; refreshDongleState uses it to
     * choose between the detected and not-detected banners.
     */
    private boolean dongleConnected = false;
    /**
     * Stays true until onResume gets a DeviceManager; while it is set, reloadFromIccu,
     * saveSettings and requestPhaseCall return at once and refreshUi leaves the save icon alone.
     */
    private boolean unbound = true;

    /**
     * Duration in seconds as last read; callDuration holds the edited value, and the two are
     * compared exactly with != to detect a pending write.
     */
    private double savedCallDuration = 0.5;
    private double callDuration = 0.5;
    /**
     * Phase assignments as last read, one slot per vehicle phase 1..16 at index phase-1; after a
     * read, phaseData holds separate copies that edits change, so comparing the encodes of the two
     * arrays reveals unsaved edits.
     */
    private ButtonSlot[] savedPhaseData = ButtonSlot.getDefaults();
    private ButtonSlot[] phaseData = ButtonSlot.getDefaults();

    /**
     * Code 0..3 for the C1..C4 controller types, or -1 when the type is unknown or unread; handed
     * to the phase dialog.
     */
    private int cabinetPedType = -1;
    /**
     * Sixteen-byte output channel to phase map, replaced only by a read that returns exactly 16
     * bytes, and passed to the phase dialog.
     */
    private byte[] outputChannelPhaseMap = new byte[16];

    /**
     * Per-phase views indexed 0..15 for phases 1..16, filled in onCreateView.
     */
    private Button[] phaseButtons;
    private RelativeLayout[] phaseLayouts;
    private TextView[] phaseSummaries;

    private android.widget.Button presetsButton;

    private TextView dongleDetectedText;
    private TextView dongleWarningText;

    private RelativeLayout enableLayout;
    private SwitchCompat enableSwitch;
    private TextView enableSummaryText;

    private RelativeLayout callDurationLayout;
    private TextView callDurationSummary;

    private android.widget.Button toggleVisibilityButton;
    private LinearLayout testCallsLayout;

    /**
     * The host activity, cast in onAttach; it is told when each device exchange starts and ends.
     */
    private DeviceCallback busyListener;
    /**
     * Kept from onCreateOptionsMenu so the save item can later be enabled and switched between
     * refresh and save; it is null until then, which setSaveEnabled and setSaveIcon check.
     */
    private Menu optionsMenu;
    /**
     * Device manager from the bound service, set in onResume and used only while unbound is false.
     */
    private DeviceManager iccu;

    /**
     * Stores the service binder in the arguments under BUNDLED_SERVICE, so onResume can reach the
     * service each time the fragment resumes.
     */
    public static BikeDetectFragment newInstance(BluetoothLeService.LocalBinder local) {
        BikeDetectFragment f = new BikeDetectFragment();

        Bundle b = new Bundle();
        b.putBinder("BUNDLED_SERVICE", local);
        f.setArguments(b);

        return f;
    }

    /**
     * Takes a 0-based index; an index outside 0..15 is ignored, and a null value is shown as empty
     * text.
     */
    private void setPhaseSummary(int phase, String value) {
        if (phase < 0 || phase >= 16) {
            return;
        }

        if (value == null) {
            value = "";
        }

        phaseSummaries[phase].setText(value);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_save_button, menu);

        super.onCreateOptionsMenu(menu, inflater);
        MenuItem saveMenuItem = menu.findItem(R.id.save);
        // The save item starts disabled; setControlsEnabled(true) turns it on through
        // setSaveEnabled once a read finishes.
        saveMenuItem.setEnabled(false);

        optionsMenu = menu;

        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked and the save item never appears.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_vehicle_phase_data, container, false);

        dongleDetectedText = (TextView) view.findViewById(R.id.text_dongleDetected);
        dongleWarningText = (TextView) view.findViewById(R.id.text_dongleWarning);
        enableLayout = (RelativeLayout) view.findViewById(R.id.layout_enable);
        enableSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable);
        enableSummaryText = (TextView) view.findViewById(R.id.text_summary_enable);
        callDurationLayout = (RelativeLayout) view.findViewById(R.id.layout_sdlcCallDuration);
        callDurationSummary = (TextView) view.findViewById(R.id.text_summary_sdlcCallDuration);

        toggleVisibilityButton = (android.widget.Button) view.findViewById(R.id.button_testVehicleCalls_toggleVisibility);
        testCallsLayout = (LinearLayout) view.findViewById(R.id.layout_testVehicleCalls);

        // Index i holds the button for phase i+1; setControlsEnabled uses the same 0-based order.
        phaseButtons = new Button[16];
        phaseButtons[0] = (Button) view.findViewById(R.id.button_test_p01);
        phaseButtons[1] = (Button) view.findViewById(R.id.button_test_p02);
        phaseButtons[2] = (Button) view.findViewById(R.id.button_test_p03);
        phaseButtons[3] = (Button) view.findViewById(R.id.button_test_p04);
        phaseButtons[4] = (Button) view.findViewById(R.id.button_test_p05);
        phaseButtons[5] = (Button) view.findViewById(R.id.button_test_p06);
        phaseButtons[6] = (Button) view.findViewById(R.id.button_test_p07);
        phaseButtons[7] = (Button) view.findViewById(R.id.button_test_p08);
        phaseButtons[8] = (Button) view.findViewById(R.id.button_test_p09);
        phaseButtons[9] = (Button) view.findViewById(R.id.button_test_p10);
        phaseButtons[10] = (Button) view.findViewById(R.id.button_test_p11);
        phaseButtons[11] = (Button) view.findViewById(R.id.button_test_p12);
        phaseButtons[12] = (Button) view.findViewById(R.id.button_test_p13);
        phaseButtons[13] = (Button) view.findViewById(R.id.button_test_p14);
        phaseButtons[14] = (Button) view.findViewById(R.id.button_test_p15);
        phaseButtons[15] = (Button) view.findViewById(R.id.button_test_p16);

        phaseLayouts = new RelativeLayout[16];
        phaseSummaries = new TextView[16];

        phaseLayouts[0] = (RelativeLayout) view.findViewById(R.id.layout_p01);
        phaseLayouts[1] = (RelativeLayout) view.findViewById(R.id.layout_p02);
        phaseLayouts[2] = (RelativeLayout) view.findViewById(R.id.layout_p03);
        phaseLayouts[3] = (RelativeLayout) view.findViewById(R.id.layout_p04);
        phaseLayouts[4] = (RelativeLayout) view.findViewById(R.id.layout_p05);
        phaseLayouts[5] = (RelativeLayout) view.findViewById(R.id.layout_p06);
        phaseLayouts[6] = (RelativeLayout) view.findViewById(R.id.layout_p07);
        phaseLayouts[7] = (RelativeLayout) view.findViewById(R.id.layout_p08);
        phaseLayouts[8] = (RelativeLayout) view.findViewById(R.id.layout_p09);
        phaseLayouts[9] = (RelativeLayout) view.findViewById(R.id.layout_p10);
        phaseLayouts[10] = (RelativeLayout) view.findViewById(R.id.layout_p11);
        phaseLayouts[11] = (RelativeLayout) view.findViewById(R.id.layout_p12);
        phaseLayouts[12] = (RelativeLayout) view.findViewById(R.id.layout_p13);
        phaseLayouts[13] = (RelativeLayout) view.findViewById(R.id.layout_p14);
        phaseLayouts[14] = (RelativeLayout) view.findViewById(R.id.layout_p15);
        phaseLayouts[15] = (RelativeLayout) view.findViewById(R.id.layout_p16);

        phaseSummaries[0] = (TextView) view.findViewById(R.id.text_summary_p01);
        phaseSummaries[1] = (TextView) view.findViewById(R.id.text_summary_p02);
        phaseSummaries[2] = (TextView) view.findViewById(R.id.text_summary_p03);
        phaseSummaries[3] = (TextView) view.findViewById(R.id.text_summary_p04);
        phaseSummaries[4] = (TextView) view.findViewById(R.id.text_summary_p05);
        phaseSummaries[5] = (TextView) view.findViewById(R.id.text_summary_p06);
        phaseSummaries[6] = (TextView) view.findViewById(R.id.text_summary_p07);
        phaseSummaries[7] = (TextView) view.findViewById(R.id.text_summary_p08);
        phaseSummaries[8] = (TextView) view.findViewById(R.id.text_summary_p09);
        phaseSummaries[9] = (TextView) view.findViewById(R.id.text_summary_p10);
        phaseSummaries[10] = (TextView) view.findViewById(R.id.text_summary_p11);
        phaseSummaries[11] = (TextView) view.findViewById(R.id.text_summary_p12);
        phaseSummaries[12] = (TextView) view.findViewById(R.id.text_summary_p13);
        phaseSummaries[13] = (TextView) view.findViewById(R.id.text_summary_p14);
        phaseSummaries[14] = (TextView) view.findViewById(R.id.text_summary_p15);
        phaseSummaries[15] = (TextView) view.findViewById(R.id.text_summary_p16);

        presetsButton = (android.widget.Button) view.findViewById(R.id.button_vehiclePhaseData_presets);
        presetsButton.setOnClickListener(this::showPresetsMenu);

        enableLayout.setOnClickListener(this::toggleEnableSwitch);
        enableSwitch.setOnCheckedChangeListener(this::onEnableChanged);
        // Row id 32 stands for the call duration, outside the 1..16 phase range, so openItemDialog
        // and applyDialogResult can share one id space.
        callDurationLayout.setOnClickListener(new RowClickListener(32));
        toggleVisibilityButton.setOnClickListener(this::onToggleVisibilityClicked);

        for (int i = 0; i < 16; i++) {
            // Copied to a final 1-based value so each listener keeps its own phase; the device
            // requests and the dialogs take phase numbers 1..16.
            final int phase = i + 1;
            phaseLayouts[i].setOnClickListener(new RowClickListener(phase));
            phaseButtons[i].setOnClickListener(v -> onPhaseButtonClicked(phase, v));
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(tag, "onOptionsItemSelected");

        // The same item acts as refresh or save: setSaveIcon clears the title when it shows the
        // refresh icon, so a null title means reload and any title means save.
        if (menuItem.getItemId() == R.id.save) {
            if (menuItem.getTitle() == null)
                reloadFromIccu();
            else
                saveSettings();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause();");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume()");

        // Starts unbound, which disables the controls, and becomes bound only when both the binder
        // and its DeviceManager are present.
        setUnbound(true);

        Bundle b = getArguments();
        if (b != null) {
            BluetoothLeService.LocalBinder local = (BluetoothLeService.LocalBinder) b.getBinder("BUNDLED_SERVICE");
            if (local != null) {
                iccu = local.getService().getDeviceManager();
                if (iccu != null)
                    setUnbound(false);
            }
        }

        // With a device it reads everything; without one it shows the offline banner and whatever
        // values the fields already hold.
        if (!unbound)
            reloadFromIccu();
        else {
            showDongleOffline();
            refreshUi();
        }
    }

    /**
     * Redraws the duration and phase summaries from the working fields and, when bound, shows save
     * if any change is pending or refresh if none is.
     */
    private void refreshUi() {
        // For example, a duration of 0.5 gives "0.5" followed by the seconds abbreviation;
        // Locale.US keeps the decimal separator a dot.
        callDurationSummary.setText(String.format(Locale.US, "%1$.1f %2$s", callDuration, getString(R.string.seconds_abbr)));

        for (int i = 0; i < phaseData.length; ++i) {
            ButtonSlot a = phaseData[i];

            String s = getString(R.string.disabled);
            if (a != null) {
                if (a.getMode() != PhaseStatus.Disabled) {
                    s = getString(a.getMode() == PhaseStatus.Biu ? R.string.sdlc_biu : R.string.io_expander);
                    // Unit and channel are stored 0-based and shown 1-based, so unit 0 with
                    // channel 2 reads "#1 | <channel abbr> #3".
                    s += " #" + (a.getUnitId() + 1) + " | " + getString(R.string.channel_abbr) + " #" + (a.getChannel() + 1);
                }
            }
            setPhaseSummary(i, s);
        }

        if (!unbound) {
            if (buildPendingChanges().hasChanges())
                setSaveIcon(1);
            else
                setSaveIcon(0);
        }
    }

    /*************** ICCU Read ***************/
    private String readCabinetPedType(ArrayList<Response> responses, String errorResponse) {
        // Each read step takes the error so far and returns it; once a step has failed, the later
        // steps skip parsing and pass the error through, so only the first failure is reported.
        if (errorResponse == null) {
            if (iccu != null) {
                ControllerType ct = iccu.parseCabinetPed(responses);
                if (ct == null) {
                    errorResponse = "Communication error while reading from iCCU (null response from GetCabinetPedInterfaceType).";
                } else {
                    // The BIU9 and BIU13 variants with the same C number map to one code, so
                    // SDLC_BIU13_C2 and SDLC_BIU9_C2 both give 1; any other type gives -1.
                    switch (ct) {
                        case SDLC_BIU9_C1:
                        case SDLC_BIU13_C1:
                            cabinetPedType = 0;
                            break;
                        case SDLC_BIU9_C2:
                        case SDLC_BIU13_C2:
                            cabinetPedType = 1;
                            break;
                        case SDLC_BIU9_C3:
                        case SDLC_BIU13_C3:
                            cabinetPedType = 2;
                            break;
                        case SDLC_BIU9_C4:
                        case SDLC_BIU13_C4:
                            cabinetPedType = 3;
                            break;
                        default:
                            cabinetPedType = -1;
                            break;
                    }
                }
            }
        }

        return errorResponse;
    }

    private String readOutputChannelPhaseMap(ArrayList<Response> responses, String errorResponse) {
        if (errorResponse == null) {
            if (iccu != null) {
                byte[] buf = iccu.parseOutputChanPhaseMap(responses);

                // A null buffer, or one of any length other than 16, counts as a failure and
                // leaves the previous map in place.
                if (buf == null || buf.length != 16)
                    errorResponse = "Communication error while reading from iCCU (null response from GetOutputChannelPhaseMap).";
                else {
                    outputChannelPhaseMap = buf;
                }
            }
        }

        return errorResponse;
    }

    private String readBikeDetectEnable(ArrayList<Response> responses, String errorResponse) {
        // Both flags are cleared before the error check, so after an earlier failure or a null
        // parse they read as false.
        bikeDetectEnabled = false;
        dongleConnected = false;

        if (errorResponse == null) {
            if (iccu != null) {
                Pair<Boolean, Boolean> parsed = iccu.parseBikeDetect(responses);
                // With no activity attached the parse result is dropped: the flags stay false and
                // no error is recorded by this step.
                final Activity activity = getActivity();
                if (activity != null) {
                    if (parsed == null) {
                        // Posted with runOnUiThread so the views are touched on the main thread,
                        // whatever thread delivers the responses.
                        activity.runOnUiThread(this::showCommError);
                        errorResponse = "Communication error while reading from iCCU (null response from GetBikeDetectEnable).";
                    } else {
                        bikeDetectEnabled = parsed.first;
                        dongleConnected = parsed.second;

                        activity.runOnUiThread(this::refreshDongleState);
                    }
                }
            }
        }

        return errorResponse;
    }

    private String readCallDuration(ArrayList<Response> responses, String errorResponse) {
        if (errorResponse == null) {
            if (iccu != null) {
                Double dbl = iccu.parseVehicleCallDuration(responses, Protocol.BusType.Sdlc);

                if (dbl == null)
                    errorResponse = "Communication error while reading from iCCU (null response from GetSDLCVehicleCallDuration).";
                else {
                    // A successful read also resets the edited duration to the saved one, which
                    // drops any unsaved duration edit.
                    savedCallDuration = dbl;

                    callDuration = savedCallDuration;
                }
            }
        }

        return errorResponse;
    }

    private String readVehiclePhaseData(ArrayList<Response> responses, String errorResponse) {
        if (errorResponse == null) {
            if (iccu != null) {
                ButtonSlot[] slts = iccu.parseVehiclePhaseData(responses);
                if (slts == null || slts.length != 16) {
                    errorResponse = "Communication error while reading from iCCU (null response from GetVehiclePhaseData).";
                } else {
                    // Each working slot is rebuilt from its encoded value, so editing phaseData
                    // leaves savedPhaseData unchanged; buildPendingChanges relies on this.
                    ButtonSlot[] working = new ButtonSlot[slts.length];
                    for (int i = 0; i < slts.length; ++i) {
                        working[i] = new ButtonSlot(slts[i].encode());
                    }

                    final Activity activity = getActivity();
                    if (activity != null) {
                        // Both arrays are swapped on the UI thread, where they are read. This post
                        // is queued before the one to finishReadAll, so refreshUi sees the new
                        // data.
                        activity.runOnUiThread(() -> {
                            savedPhaseData = slts;
                            phaseData = working;
                        });
                    } else {
                        savedPhaseData = slts;
                        phaseData = working;
                    }
                }
            }
        }

        return errorResponse;
    }

    /**
     * Writes only the settings that differ from the last read, all in one bundle; with nothing
     * changed it reloads instead.
     */
    private void saveSettings() {
        if (unbound)
            return;

        PendingChanges changes = buildPendingChanges();

        if (changes.hasChanges()) {
            // The session started here is ended in onSettingsWritten.
            busyListener.onSessionStart();

            setControlsEnabled(false);

            TransmissionBundle bundle = new TransmissionBundle();

            if (changes.isEnableChanged()) {
                // Sends the switch's current state rather than a stored field.
                bundle.addTransmission(iccu.requestSetBikeDetect(enableSwitch.isChecked()));
            }

            if (changes.isDurationChanged()) {
                bundle.addTransmission(iccu.requestSetVehicleCallDuration(Protocol.BusType.Sdlc, callDuration));
            }

            if (changes.isPhaseChanged()) {
                bundle.addTransmission(iccu.requestSetVehiclePhaseData(phaseData));
            }

            // The same changes object goes to the result handler, so it checks the results of
            // exactly the writes that were sent.
            bundle.setListener(responses -> handleSettingsWriteResult(changes, responses));

            iccu.enqueueBundle(bundle);
        } else {
            reloadFromIccu();
        }
    }

    /**
     * Also enables or disables the save menu item through setSaveEnabled.
     */
    private void setControlsEnabled(boolean enabled) {
        Log.d(tag, enabled ? "Enabling buttons" : "Disabling buttons");

        setSaveEnabled(enabled);

        if (enabled) {
            // Test buttons follow the saved assignments, not the edited ones. A phase enabled only
            // in unsaved edits stays greyed out at alpha 0.5 until it is written and read back.
            for (int i = 0; i < savedPhaseData.length; ++i) {
                boolean isOn = savedPhaseData[i].getMode() != PhaseStatus.Disabled;

                phaseButtons[i].setAlpha(isOn ? 1.0f : 0.5f);
                phaseButtons[i].setEnabled(isOn);
            }
        } else {
            // Disabling covers all 16 buttons, whatever their assignment.
            for (int i = 0; i < 16; ++i) {
                phaseButtons[i].setEnabled(false);
                phaseButtons[i].setAlpha(0.5f);
            }
        }
    }

    private void setUnbound(boolean unbound) {
        this.unbound = unbound;
        setControlsEnabled(!unbound);
    }

    /**
     * Shown when the BikeDetect read returns nothing: a red banner with the error text and the
     * refresh icon, with editing left enabled.
     */
    private void showCommError() {
        setSaveIcon(0);
            dongleDetectedText.setText(R.string.error_communicating_with_iccu);
            if (getContext() != null)
                dongleDetectedText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.subtle_red));

            dongleDetectedText.setVisibility(View.VISIBLE);
            dongleWarningText.setVisibility(View.GONE);

            enableLayout.setEnabled(true);
            enableSwitch.setEnabled(true);
            callDurationLayout.setEnabled(true);

            toggleVisibilityButton.setEnabled(true);

            presetsButton.setEnabled(true);

            for (RelativeLayout layout : phaseLayouts)
                layout.setEnabled(true);
    }

    /**
     * Green banner, warning hidden and all editing enabled; it sets the refresh icon, and the next
     * refreshUi switches to save if edits are pending.
     */
    private void showDongleDetected() {
        setSaveIcon(0);

        dongleDetectedText.setText(R.string.bike_detect_dongle_detected);
        if (getContext() != null)
            dongleDetectedText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.subtle_green));

        dongleDetectedText.setVisibility(View.VISIBLE);
        dongleWarningText.setVisibility(View.GONE);

        enableLayout.setEnabled(true);
        enableSwitch.setEnabled(true);
        callDurationLayout.setEnabled(true);

        toggleVisibilityButton.setEnabled(true);

        presetsButton.setEnabled(true);

        for (RelativeLayout layout : phaseLayouts)
            layout.setEnabled(true);
    }

    /**
     * With no dongle every editing control is disabled, the switch is forced off, and the test
     * calls panel is collapsed with its button reset to show.
     */
    private void showDongleNotDetected() {
        setSaveIcon(0);

        dongleDetectedText.setText(R.string.bike_detect_dongle_not_detected);
        if (getContext() != null)
            dongleDetectedText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.subtle_red));

        dongleDetectedText.setVisibility(View.VISIBLE);
        dongleWarningText.setText(R.string.bike_detect_dongle_summary);
        dongleWarningText.setVisibility(View.VISIBLE);

        enableLayout.setEnabled(false);
        enableSwitch.setEnabled(false);
        // If the switch was on, this fires onEnableChanged, which reruns refreshUi.
        enableSwitch.setChecked(false);
        callDurationLayout.setEnabled(false);

        toggleVisibilityButton.setEnabled(false);

        ByteUtils.collapse(testCallsLayout);
        toggleVisibilityButton.setText(R.string.show);

        presetsButton.setEnabled(false);

        for (RelativeLayout layout : phaseLayouts)
            layout.setEnabled(false);
    }

    /**
     * Used when no device manager is bound: the detection banner is hidden, an offline warning is
     * shown, editing is enabled and the save text is displayed, while saveSettings returns at once
     * because unbound is set.
     */
    private void showDongleOffline() {
        setSaveIcon(1);

        dongleDetectedText.setVisibility(View.GONE);
        dongleWarningText.setText(R.string.bike_detect_dongle_summary_offline);
        dongleWarningText.setVisibility(View.VISIBLE);

        enableLayout.setEnabled(true);
        enableSwitch.setEnabled(true);
        callDurationLayout.setEnabled(true);

        toggleVisibilityButton.setEnabled(true);

        presetsButton.setEnabled(true);

        for (RelativeLayout layout : phaseLayouts)
            layout.setEnabled(true);
    }

    private void setSaveEnabled(boolean enabled) {
        if (optionsMenu != null)
            optionsMenu.findItem(R.id.save).setEnabled(enabled);
    }

    /**
     * Offers a single item, disable all, which onDisableAllClicked handles.
     */
    private void showPresetsMenu(View anchor) {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_single_item, menu);
        menu.findItem(R.id.menuItem_1).setTitle(R.string.disable_all);
        popup.setOnMenuItemClickListener(this::onDisableAllClicked);
        popup.show();
    }

    /**
     * The panel's current visibility decides the direction, and the button text names the next
     * action.
     */
    private void toggleTestCallsVisibility() {
        if (testCallsLayout.getVisibility() == View.VISIBLE) {
            ByteUtils.collapse(testCallsLayout);
            toggleVisibilityButton.setText(R.string.show);
        } else {
            ByteUtils.expand(testCallsLayout);
            toggleVisibilityButton.setText(R.string.hide);
        }
    }

    private void onToggleVisibilityClicked(View view) {
        toggleTestCallsVisibility();
    }

    /**
     * Refreshing updates the save item to reflect whether the switch now differs from the value
     * read.
     */
    private void onEnableChanged(CompoundButton button, boolean isEnabled) {
        enableSummaryText.setText(isEnabled ? R.string.enabled : R.string.disabled);
        refreshUi();
    }

    /**
     * Tapping the row flips the switch, which then fires onEnableChanged.
     */
    private void toggleEnableSwitch(View view) {
        boolean checked = enableSwitch.isChecked();
        enableSwitch.setChecked(!checked);
    }

    private void onPhaseButtonClicked(int phase, View view) {
        requestPhaseCall(phase);
    }

    /**
     * Runs on the UI thread after a successful BikeDetect read; setting the switch to the value
     * read clears any pending enable change.
     */
    private void refreshDongleState() {
        if (dongleConnected) {
            showDongleDetected();
            enableSwitch.setChecked(bikeDetectEnabled);
        } else {
            showDongleNotDetected();
        }
    }

    /**
     * Passes the write responses to the UI thread; when getActivity() returns null the result is
     * dropped.
     */
    private void handleSettingsWriteResult(PendingChanges changes, ArrayList<Response> responses) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onSettingsWritten(changes, responses, activity));
        }
    }

    /**
     * Every write that was sent must return Ok; for example, if the duration write fails and the
     * phase write succeeds, success is false.
     */
    private void onSettingsWritten(PendingChanges changes, ArrayList<Response> responses, Activity activity) {
        busyListener.onSessionEnd();

        boolean success = true;
        if (changes.isEnableChanged()) {
            boolean result = iccu.getSetBikeDetectResult(responses) == Protocol.ResultCode.Ok;
            success = success && result;
        }

        if (changes.isDurationChanged()) {
            boolean result = iccu.getVehicleCallResult(responses) == Protocol.ResultCode.Ok;
            success = success && result;
        }

        if (changes.isPhaseChanged()) {
            boolean result = iccu.getVehiclePhaseResult(responses) == Protocol.ResultCode.Ok;
            success = success && result;
        }

        if (success) {
            Toast.makeText(getContext(), "Successfully set Vehicle Call duration settings.", Toast.LENGTH_SHORT).show();
            // Reloading re-reads all settings so the saved fields match the device, and the
            // controls are re-enabled when it finishes.
            reloadFromIccu();
        } else {
            // On failure the edits stay in place and the controls come back, so the save can be
            // tried again.
            setControlsEnabled(true);

            ByteUtils.showAlert(activity, "Communication Error", "Error setting BikeDetect settings.", 1);
        }
    }

    private boolean onDisableAllClicked(MenuItem itm) {
        // Replaces only the working array; the saved one is untouched, so the change shows as
        // pending until it is saved.
        phaseData = ButtonSlot.getDefaults();
        refreshUi();

        return true;
    }

    /**
     * Sends a pre-auth request for the 1-based phase; onPhaseCallResult ends the session and
     * reports the outcome.
     */
    private void requestPhaseCall(int phase) {
        if (unbound)
            return;

        busyListener.onSessionStart();

        setControlsEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(iccu.requestPreAuth(phase));
        bundle.setListener(responses -> handlePhaseCallResult(phase, responses));

        iccu.enqueueBundle(bundle);
    }

    /**
     * Passes the responses to the UI thread; when getActivity() returns null nothing further runs.
     */
    private void handlePhaseCallResult(int phase, ArrayList<Response> responses) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onPhaseCallResult(responses, phase, activity));
        }
    }

    private void onPhaseCallResult(ArrayList<Response> responses, int phase, Activity activity) {
        busyListener.onSessionEnd();
        setControlsEnabled(true);

        StatusCode statusCode = iccu.parsePreAuthResult(responses);

        String message = "Successfully placed call on vehicle phase " + phase;
        // InvalidParameterId is reported as an unassigned phase, and any other status but Success,
        // a missing reply among them, as a failed call.
        if (statusCode == StatusCode.InvalidParameterId) {
            ByteUtils.showAlert(activity, "Unassigned Vehicle Phase", "Vehicle Phase " + phase + " has not yet been assigned.", 1);
        } else if (statusCode != StatusCode.Success) {
            Toast.makeText(getContext(), "Failed to place call on vehicle phase " + phase + " (" + statusCode.name() + ").", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both dialog callbacks ignore the request key and pass the item id to applyDialogResult.
     */
    private void onDurationEntered(String requestKey, Bundle bundle) {
        applyDialogResult(32, bundle);
    }

    private void onPhaseEntered(int phase, String requestKey, Bundle bundle) {
        applyDialogResult(phase, bundle);
    }

    // Item 32 is the SDLC call duration row; items 1..16 are vehicle phases.
    private void applyDialogResult(int phase, Bundle bundle) {
        if (phase == 32) {
            double dbl = bundle.getDouble("com.weldelio.eng.fieldserviceforinavigator.doubleInput.value", -1);

            // Written as !(dbl >= 0.5) so a missing value, which defaults to -1, and NaN are both
            // rejected; an entry of 0.3, for example, leaves callDuration unchanged.
            if (!(dbl >= 0.5))
                return;

            callDuration = dbl;
        } else if (phase > 0 && phase <= 16) {
            // The dialog returns a serialized slot; a missing value defaults to -1 and is ignored.
            int savedSerializedInt = bundle.getInt("com.weldelio.eng.fieldserviceforinavigator.vehiclePhaseDataEntry.value", -1);

            if (savedSerializedInt < 0) {
                return;
            }

            // Decodes in place into the working slot for this phase; the saved slot is a separate
            // object after a read.
            phaseData[phase - 1].decode(savedSerializedInt);
        } else {
            return;
        }

        refreshUi();
    }

    /**
     * Compares each working value with the last read value; a single differing phase slot is
     * enough to mark the phase data as changed.
     */
    private PendingChanges buildPendingChanges() {
        PendingChanges changes = new PendingChanges();

        if (bikeDetectEnabled != enableSwitch.isChecked())
            changes.markEnableChanged();

        if (savedCallDuration != callDuration)
            changes.markDurationChanged();

        boolean equals = true;
        for (int i = 0; i < phaseData.length; ++i) {
            // Slots are compared by their encoded ints, not by object identity.
            if (phaseData[i].encode() != savedPhaseData[i].encode()) {
                equals = false;
                break;
            }
        }

        if (!equals)
            changes.markPhaseChanged();

        return changes;
    }

    /**
     * Queues the reads in a fixed order that readAllSettings parses in the same order; the cabinet
     * type and channel map come in the same round as the phase data the dialog uses with them.
     */
    private void reloadFromIccu() {
        if (unbound)
            return;

        // The session started here is ended in finishReadAll.
        busyListener.onSessionStart();

        setControlsEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();

        bundle.addTransmission(iccu.requestCabinetPedType());

        bundle.addTransmission(iccu.requestOutputChanPhaseMap());

        bundle.addTransmission(iccu.requestBikeDetect());

        bundle.addTransmission(iccu.requestVehicleCallDuration(Protocol.BusType.Sdlc));

        bundle.addTransmission(iccu.requestVehiclePhaseData());

        bundle.setListener(responses -> readAllSettings(responses));

        iccu.enqueueBundle(bundle);
    }

    /**
     * Receives every response of the bundle. The chain stops parsing at the first error, and
     * finishReadAll then runs on the UI thread to end the session and show the result.
     */
    private void readAllSettings(ArrayList<Response> responses) {
        String error = null;

        error = readCabinetPedType(responses, error);
        error = readOutputChannelPhaseMap(responses, error);
        error = readBikeDetectEnable(responses, error);
        error = readCallDuration(responses, error);
        error = readVehiclePhaseData(responses, error);

        final String fError = error;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> finishReadAll(fError, activity));
        }
    }

    /**
     * Opens the duration editor for id 32 or the phase editor for ids 1..16; any other id does
     * nothing.
     */
    private void openItemDialog(int itemId) {
        Log.d(tag, "ItemTapped: " + itemId);

        FragmentManager fm = this.getParentFragmentManager();

        if (itemId == 32) {
            // The dialog gets the current edited duration and the allowed range of 0.5 to 6553.5
            // seconds.
            DialogFragment frag = DoubleInputDialogFragment
                    .newInstance(getString(R.string.sdlc_biu) + " " + getString(R.string.vehicle_call_duration), callDuration, 0.5, 6553.5);

            // The listener is tied to this fragment's lifecycle, and a later registration for the
            // same key replaces it.
            fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.doubleInput", this, this::onDurationEntered);
            frag.show(fm, "DIALOG_OPTION");
        } else if (itemId > 0 && itemId <= 16) {
            // The phase dialog gets the working array plus the cabinet code and channel map from
            // the last read.
            DialogFragment frag = VehiclePhaseDialog.newInstance(itemId, phaseData, cabinetPedType, outputChannelPhaseMap);

            // The lambda captures itemId, so the result is applied to the phase that was tapped.
            fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.vehiclePhaseDataEntry", this, (requestKey, bundle) -> onPhaseEntered(itemId, requestKey, bundle));
            frag.show(fm, "DIALOG_OPTION");
        }
    }

    /**
     * Ends the session and re-enables the controls whether the read succeeded or failed; only a
     * success redraws, while an error shows an alert instead.
     */
    private void finishReadAll(String errorString, Activity a) {
        busyListener.onSessionEnd();

        setControlsEnabled(true);

        if (errorString == null)
            refreshUi();
        else
            ByteUtils.showAlert(a, "Error", errorString, 1);
    }

    @Override
    public String getSubtitle() {
        return "BikeDetect";
    }

    // 0 shows the refresh icon, anything else shows the save text.
    public void setSaveIcon(int icon) {
        // Does nothing before the options menu exists.
        if (optionsMenu != null) {
            MenuItem saveMenuItem = optionsMenu.findItem(R.id.save);
            if (saveMenuItem != null) {
                if (icon == 0) {
                    saveMenuItem.setIcon(R.drawable.ic_refresh);
                    saveMenuItem.setTitle(null);
                } else {
                    saveMenuItem.setIcon(null);
                    saveMenuItem.setTitle(R.string.menuText_save);
                }
            }
        }
    }

    /**
     * Records which of the three settings differ from the last read; every flag starts false and
     * is only ever set to true.
     */
    private static class PendingChanges {
        private Boolean enableChanged = false;
        private Boolean durationChanged = false;
        private Boolean phaseChanged = false;

        public PendingChanges() {
        }

        void markDurationChanged() {
            durationChanged = true;
        }

        Boolean hasChanges() {
            return enableChanged || durationChanged || phaseChanged;
        }

        void markEnableChanged() {
            enableChanged = true;
        }

        public Boolean isDurationChanged() {
            return durationChanged;
        }

        public Boolean isEnableChanged() {
            return enableChanged;
        }

        public Boolean isPhaseChanged() {
            return phaseChanged;
        }

        void markPhaseChanged() {
            phaseChanged = true;
        }
    }

    /**
     * Opens the dialog for a fixed item id: 1..16 for a phase row, or 32 for the duration row.
     */
    private class RowClickListener implements View.OnClickListener {
        int phaseIndex;

        private RowClickListener(int phase) {
            phaseIndex = phase;
        }

        @Override
        public void onClick(View v) {
            openItemDialog(phaseIndex);
        }
    }

}
