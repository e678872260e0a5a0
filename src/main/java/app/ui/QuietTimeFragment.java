/*
 * Reads, edits and writes the quiet-time schedule of one button, or of all buttons, through a
 * DeviceManager taken from a bound service; the schedule is on/off, a start and end time, and a
 * volume reduction. onResume fetches the manager from the binder argument, rebuilds the button
 * spinner in updateDeviceUi, then reads the selected button's settings. Tapping a row opens a
 * dialog, and its fragment result updates an in-memory Calendar or volume step plus the summary
 * texts. Saving builds a QuietTimeSettings from those fields and enqueues a TransmissionBundle.
 * Each transfer calls onSessionStart before it is enqueued and onSessionEnd when its result is
 * shown on the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.SliderDialog;
import app.dialog.TimeSelectDialog;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.QuietTimeSettings;

import app.model.CallCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class QuietTimeFragment extends BaseFragment {

    private static final String TAG = QuietTimeFragment.class.getSimpleName();

    /**
     * Assigned in onResume from the service binder stored in the arguments.
     */
    private DeviceManager device;

    private Spinner spinner;

    /**
     * Only hour and minute matter here: slotFromTime reads just those, and the display format
     * shows just the time.
     */
    private Calendar startTime;
    private Calendar endTime;
    /**
     * Holds a volume step, not a percent. The dialog range is 0 to 15, buildSettings multiplies by
     * 5 to send a percent, and loadSettings divides by 5 on read; the default 10 means 50 percent.
     */
    private byte volumeReduction;

    /**
     * Starts true and is set true again at each onResume. The read and write entry points return
     * early while it is true.
     */
    private boolean noDevice = true;
    private TextView offlineText;
    private LinearLayout settingsLayout;

    private SwitchCompat enableSwitch;
    private TextView enableSummary;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView volumeText;
    private TextView summaryText;

    /**
     * The host activity, cast in onAttach; it shows and hides the busy indicator around each
     * transfer.
     */
    private DeviceCallback busyListener;

    /**
     * Position of the chosen button in device.getButtons(). It is -1 with no device or no buttons,
     * and 0 in bike-detect mode.
     */
    private int selectedIndex;

    static int getSelectedIndex(QuietTimeFragment fragment) {
        return fragment.selectedIndex;
    }

    static DeviceManager getDevice(QuietTimeFragment fragment) {
        return fragment.device;
    }

    static Spinner getSpinner(QuietTimeFragment fragment) {
        return fragment.spinner;
    }

    static void setSelectedIndex(QuietTimeFragment fragment, int value) {
        fragment.selectedIndex = value;
    }

    static void onSpinnerChangedHandler(QuietTimeFragment fragment) {
        fragment.onSpinnerSelected();
    }

    /**
     * ItemClickListener calls this to route a row tap to openPicker.
     */
    static void dispatchItemTap(QuietTimeFragment fragment, int index) {
        fragment.openPicker(index);
    }

    /**
     * Click handler bound to one settings row: index 0 is start time, 1 is end time and 2 is
     * volume, matching the cases in openPicker.
     */
    private class ItemClickListener implements View.OnClickListener {
        int index;

        private ItemClickListener(int itemIndex) {
            this.index = itemIndex;
        }

        @Override
        public void onClick(View view) {
            dispatchItemTap(QuietTimeFragment.this, index);
        }
    }

    /**
     * Stores the service binder in the argument bundle, so onResume can get the DeviceManager from
     * it each time the fragment resumes.
     */
    public static QuietTimeFragment newInstance(BluetoothLeService.LocalBinder bleServiceBinder) {
        QuietTimeFragment fragment = new QuietTimeFragment();
        // store binder as argument into fragment
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", bleServiceBinder);
        fragment.setArguments(args);
        return fragment;
    }

    public QuietTimeFragment() {
    }

    private void onSpinnerSelected() {
        readSelectedSettings();
    }

    /**
     * Returns the selected button's lid, or null when there is no device, when selectedIndex is
     * not below the button count, or when the entry is null. Callers skip the transfer on null.
     */
    private CallCode getSelectedAddress() {
        if (device != null) {
            if (selectedIndex < device.getButtons().size()) {
                ButtonInfo info = device.getButtons().get(selectedIndex);
                if (info != null)
                    return info.getLid();
            }
        }

        return null;
    }

    /**
     * Passing false disables the spinner so the selection cannot change during a transfer, and
     * true enables it again. It also makes the activity rebuild the options menu, which runs the
     * save-item enable check again.
     */
    private void setBusy(boolean busy) {
        spinner.setEnabled(busy);
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /**
     * Keeps noDevice and the spinner in step: with no device the spinner is disabled.
     */
    private void setNoDevice(boolean value) {
        this.noDevice = value;
        setBusy(!value);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume called");
        // Start offline; only a manager obtained from the binder below switches the screen online.
        setNoDevice(true);

        // try to pull DeviceManager from the service
        Bundle args = getArguments();
        if (args != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder)args.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                device = binder.getService().getDeviceManager();
                if (device != null) {
                    setNoDevice(false);
                }
            }
        }

        // Must run before the read: it sets selectedIndex, and with an empty button list it sets
        // noDevice back to true, so the read below is skipped.
        updateDeviceUi();

        if (!noDevice) {
            readSelectedSettings();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // More than one button gets the menu with a save-to-all entry; otherwise only a single
        // save item is shown.
        boolean multiUnits = (!noDevice && device != null && device.getButtons().size() > 1);
        if (multiUnits) {
            inflater.inflate(R.menu.menu_save_all, menu);
        } else {
            inflater.inflate(R.menu.menu_fragment_save_button, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);

        if (noDevice || device == null) {
            menu.findItem(R.id.save).setEnabled(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (device != null) {
            List<ButtonInfo> Buttons = device.getButtons();
            if (Buttons.size() > 1) {
                // With several buttons, the save item names its target: the save-to text, a space,
                // then the selected button's name.
                String label = getResources().getString(R.string.menuText_saveTo) + " " + Buttons.get(selectedIndex).getName();
                menu.findItem(R.id.menuItem_save).setTitle(label);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both times start at midnight and the volume at step 10 until settings are read from a
        // device.
        startTime = Calendar.getInstance();
        startTime.set(0, 1, 1, 0, 0);
        endTime = Calendar.getInstance();
        endTime.set(0, 1, 1, 0,0);
        volumeReduction = 10;

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiet_time, container, false);
        spinner = (Spinner) view.findViewById(R.id.spinner_pbs);
        offlineText = (TextView) view.findViewById(R.id.text_offline);

        enableSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable);
        enableSummary = (TextView) view.findViewById(R.id.text_summary_enable);
        settingsLayout = (LinearLayout) view.findViewById(R.id.layout_settings);

        RelativeLayout timeOne = (RelativeLayout) view.findViewById(R.id.layout_startTime);
        startTimeText = (TextView) view.findViewById(R.id.text_summary_startTime);
        RelativeLayout timeTwo = (RelativeLayout) view.findViewById(R.id.layout_endTime);
        endTimeText = (TextView) view.findViewById(R.id.text_summary_endTime);
        RelativeLayout vol = (RelativeLayout) view.findViewById(R.id.layout_volumeReduction);
        volumeText = (TextView) view.findViewById(R.id.text_summary_volumeReduction);
        summaryText = (TextView) view.findViewById(R.id.text_summary);

        // These row indexes must match the cases in openPicker and onPickerResult.
        timeOne.setOnClickListener(new ItemClickListener(0));
        timeTwo.setOnClickListener(new ItemClickListener(1));
        vol.setOnClickListener(new ItemClickListener(2));

        enableSwitch.setOnCheckedChangeListener(this::onEnableChanged);
        enableSwitch.setChecked(false);

        // Fill the row texts from the defaults so they are not blank before a device read.
        updateStartTimeText();
        updateEndTimeText();
        updateVolumeText();
        updateSummary();

        return view;
    }

    @Override
    public String getSubtitle() {
        return "Quiet Time";
    }

    /**
     * Both save ids write to the selected button only. Every item, handled or not, is reported as
     * handled by returning true.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.save:
            case R.id.menuItem_save:
                saveSelected();
                break;
            case R.id.menuItem_save_to_all:
                saveToAll();
                break;
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // wire up loading-symbol activation/disactivation
        try {
            // The activity must implement DeviceCallback; if it does not, attaching fails with a
            // ClassCastException that names the context in its message.
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    private void updateDeviceUi() {
        // set the offline text to the default value. A more specific message may override it below.
        offlineText.setText(R.string.offline);

        // With no device, hide the spinner but keep its space, and show the offline text.
        if (noDevice) {
            spinner.setVisibility(View.INVISIBLE);
            offlineText.setVisibility(View.VISIBLE);

            selectedIndex = -1;
        } else {
            // In bike-detect mode there is no button choice, so both views are removed and the
            // first button is used.
            if (device.isBikeDetect()) {
                spinner.setVisibility(View.GONE);
                offlineText.setVisibility(View.GONE);

                selectedIndex = 0;
            } else {
                List<ButtonInfo> devices = device.getButtons();
                // An empty button list is handled like no device, with a more specific message.
                if (devices.size() == 0) {
                    spinner.setVisibility(View.INVISIBLE);
                    offlineText.setVisibility(View.VISIBLE);
                    offlineText.setText(R.string.no_buttons_connected);
                    selectedIndex = -1;

                    setNoDevice(true);
                } else {
                    offlineText.setVisibility(View.GONE);

                    // Restore the selection stored in the manager; onItemSelected writes changes
                    // back to it.
                    selectedIndex = device.getSelectedButtonIndex();
                    // Adapter over the manager's button list, labelled by each ButtonInfo's
                    // toString. Each row's text is centered both in the closed spinner and in its
                    // dropdown.
                    ArrayAdapter adapter = new ArrayAdapter<ButtonInfo>(getContext(), android.R.layout.simple_spinner_dropdown_item, device.getButtons()) {
                        // helper to center all list elements
                        View centerText (View view) {
                            TextView textView = (TextView) view.findViewById(android.R.id.text1);

                            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

                            return view;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            return centerText(super.getDropDownView(position, convertView, parent));
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            return centerText(super.getView(position, convertView, parent));
                        }
                    };
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(selectedIndex);

                    // hook up spinner handling
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Store the new position here and in the manager. A failure while
                            // saving it is only printed, and the settings for the new button are
                            // read regardless.
                            selectedIndex = spinner.getSelectedItemPosition();
                            try {
                                ButtonInfo info = device.getButtons().get(selectedIndex);

                                device.setSelectedButtonIndex(selectedIndex);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            onSpinnerSelected();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    spinner.setVisibility(View.VISIBLE);
                }
            }
        }

        // Rebuild the options menu because the button count decides which save menu is inflated.
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /**
     * When enabled, builds one sentence: part1, then start time, part2, volume, part3, end time
     * and part4. A space comes before each value and each part follows its value directly. When
     * disabled, shows the disabled text instead.
     */
    private void updateSummary() {
        if (enableSwitch.isChecked()) {
            String text = String.format(Locale.US,
                    "%s %s%s %s%s %s%s",
                    getResources().getText(R.string.quietTime_summary_part1),
                    startTimeText.getText().toString(),
                    getResources().getText(R.string.quietTime_summary_part2),
                    volumeText.getText().toString(),
                    getResources().getText(R.string.quietTime_summary_part3),
                    endTimeText.getText().toString(),
                    getResources().getText(R.string.quietTime_summary_part4));
            summaryText.setText(text);
        } else {
            summaryText.setText(R.string.quietTime_summary_disabled);
        }
    }

    /**
     * Registers the result listener before showing the dialog. The start and end pickers share one
     * result key, and a new listener for a key replaces the old one, so the last row tapped
     * decides which field the result updates.
     */
    private void openPicker(int index) {
        Log.d(TAG, "ItemTapped: " + index);

        FragmentManager fm = getParentFragmentManager();
        DialogFragment picker = null;

        switch (index) {
            case 0:
                fm.setFragmentResultListener(
                        "com.weldelio.eng.fieldserviceforinavigator.timeSelectCalendar",
                        this,
                        this::onStartTimeSelected
                );

                picker = TimeSelectDialog.newInstance(R.string.select_start_time, startTime);
                break;
            case 1:
                fm.setFragmentResultListener(
                        "com.weldelio.eng.fieldserviceforinavigator.timeSelectCalendar",
                        this,
                        this::onEndTimeSelected
                );

                picker = TimeSelectDialog.newInstance(R.string.select_end_time, endTime);
                break;
            case 2:
                fm.setFragmentResultListener(
                        "com.weldelio.eng.fieldserviceforinavigator.sliderselect",
                        this,
                        this::onVolumeSelected
                );

                // The slider runs from 0 to 15, uses the volume_settings strings as labels and
                // starts at the current step.
                picker = SliderDialog.newInstance(R.string.select_vol_reduction, 0, 15, volumeReduction,
                        getResources().getStringArray(R.array.volume_settings));
                break;
        }

        if (picker != null)
            picker.show(fm, null);
    }

    /**
     * Applies a dialog result to the field for that row index, then refreshes that row's text and
     * the summary. The volume is narrowed to a byte here and clamped later by updateVolumeText.
     */
    private void onPickerResult(int index, Bundle result) {
        if (index == 0) {
            startTime = (Calendar) result.getSerializable("com.weldelio.eng.fieldserviceforinavigator.timeSelectCalendar.calendar");
            updateStartTimeText();
        } else if (index == 1) {
            endTime = (Calendar) result.getSerializable("com.weldelio.eng.fieldserviceforinavigator.timeSelectCalendar.calendar");
            updateEndTimeText();
        } else if (index == 2) {
            volumeReduction = (byte) result.getInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue");
            updateVolumeText();
        }

        updateSummary();
    }

    private void onStartTimeSelected(String key, Bundle result) {
        onPickerResult(0, result);
    }

    private void onEndTimeSelected(String key, Bundle result) {
        onPickerResult(1, result);
    }

    private void onVolumeSelected(String key, Bundle result) {
        onPickerResult(2, result);
    }

    void updateStartTimeText() {
        // Formats in Locale.US as h:mm a, so 13:30 shows as 1:30 PM.
        SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.US);
        startTimeText.setText(df.format(startTime.getTime()));
    }

    void updateEndTimeText()  {
        SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.US);
        endTimeText.setText(df.format(endTime.getTime()));
    }

    void updateVolumeText() {
        String[] values = getResources().getStringArray(R.array.volume_settings);

        // Clamp the step into the array's index range so the lookup below stays in bounds; the
        // clamped value is kept and is what gets saved.
        if (volumeReduction >= values.length)
            volumeReduction = (byte)(values.length - 1);

        if (volumeReduction < 0)
            volumeReduction = 0;

        volumeText.setText(values[volumeReduction]);
    }

    // a slot is a quarter hour counted from midnight
    byte slotFromTime(Calendar calendar) {
        // Minutes round down to the quarter hour: 13:40 gives 13*4 + 40/15 = 52 + 2 = 54. The
        // largest possible value, from 23:59, is 95, which fits in a byte.
        int s = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);

        return (byte)(s * 4 + m / 15);
    }

    Calendar timeFromSlot(byte slot) {
        // Valid slots are 0 to 95; anything else falls back to 0, which is midnight.
        if ((slot > 95) || (slot < 0))
            slot = 0;

        // Slot 54 gives hour 13 and minute 2*15 = 30, so a time read back from the device is 13:30
        // even if 13:40 was picked.
        int hour = slot / 4;
        int mins = (slot % 4) * 15;

        Calendar cal = Calendar.getInstance();
        cal.set(0, 1, 1, hour, mins);

        return cal;
    }

    /**
     * Converts the screen state to device units: times become quarter-hour slots and the volume
     * step becomes a percent, so step 10 gives 50.
     */
    QuietTimeSettings buildSettings() {
        QuietTimeSettings settings = new QuietTimeSettings();
        settings.setEnabled(enableSwitch.isChecked());
        settings.setStartTime(slotFromTime(startTime));
        settings.setEndTime(slotFromTime(endTime));
        settings.setReductionPercent((byte)(volumeReduction * 5));

        return settings;
    }

    /**
     * Runs on the UI thread with the parsed read result. The busy state ends first, so it also
     * ends when parsing gave null. In that case only an error toast is shown and the fields keep
     * their values.
     */
    private void loadSettings(QuietTimeSettings settings) {
        // disable busy screen that was activated when scheduling the read command
        busyListener.onSessionEnd();
        setBusy(true);

        if (settings == null) {
            Toast.makeText(getContext(), "Error reading Quiet Time settings.", Toast.LENGTH_SHORT).show();
        } else {
            enableSwitch.setChecked(settings.isEnabled());

            startTime = timeFromSlot(settings.getStartTime());
            endTime = timeFromSlot(settings.getEndTime());
            // Percent back to a step: 50 gives 10. A percent that is not a multiple of 5 rounds
            // down under integer division.
            volumeReduction = (byte)(settings.getReductionPercent() / 5);

            updateStartTimeText();
            updateEndTimeText();
            updateVolumeText();
            updateSummary();
        }
    }

    /**
     * Response listener for the read. It moves to the UI thread because the handler updates views,
     * and drops the responses when the fragment has no activity.
     */
    private void postReadSettings(ArrayList responses) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> onSettingsRead(responses));
    }

    private void onSettingsRead(ArrayList responses) {
        QuietTimeSettings settings = device.parseQuietTime(responses);
        loadSettings(settings);
    }

    /**
     * Does nothing without a device or a selected address. Otherwise it starts the busy state and
     * enqueues a single read request, whose responses come back through postReadSettings.
     */
    private void readSelectedSettings() {
        if (noDevice) return;

        CallCode address = getSelectedAddress();
        if (address == null) return;

        busyListener.onSessionStart();
        setBusy(false);

        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(device.requestQuietTime(address))
                .setListener(this::postReadSettings);
        device.enqueueBundle(bundle);
    }

    private void postWriteStatus(ArrayList responses) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> onWriteStatus(responses));
    }

    /**
     * Ends the busy state, then shows a toast with either success or the name of the failing
     * StatusCode.
     */
    private void showWriteResult(StatusCode status) {
        // disable busy screen
        busyListener.onSessionEnd();
        setBusy(true);

        Toast toast = null;
        if (status != StatusCode.Success) {
            String message = "Failed to write settings to device (" + status.name() + ").";
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(getContext(), "Successfully saved settings.", Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    private void onWriteStatus(ArrayList responses) {
        StatusCode result = device.getSetQuietTimeResult(responses);
        showWriteResult(result);
    }

    /**
     * The settings rows are shown only while quiet time is enabled, and the summary sentence
     * follows the switch.
     */
    private void onEnableChanged(CompoundButton compoundButton, boolean checked) {
        settingsLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        enableSummary.setText(checked ? R.string.on : R.string.off);

        updateSummary();
    }

    private void saveSelected() {
        writeSelectedSettings();
    }

    /**
     * Uses the same guards as the read, and sends the current screen values to the selected button
     * only.
     */
    private void writeSelectedSettings() {
        if (noDevice) return;

        CallCode address = getSelectedAddress();
        if (address == null) return;

        busyListener.onSessionStart();
        setBusy(false);

        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(device.requestSetQuietTime(address, buildSettings()))
                .setListener(this::postWriteStatus);

        device.enqueueBundle(bundle);
    }

    /**
     * Takes the button list captured at send time, so failed responses can later be matched to
     * button names.
     */
    private void postSaveToAllResult(List buttons, ArrayList responses) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> showSaveToAllResult(responses, buttons));
    }

    /**
     * Collects the names of buttons whose SetQuietTime response was not Success, matching each
     * response id against button lids; two failed buttons named A and B give "A, B". Responses of
     * other types are ignored.
     */
    private void showSaveToAllResult(ArrayList responses, List buttons) {
        boolean failed = false;
        String errorString = null;
        for (Iterator iterator = responses.iterator(); iterator.hasNext(); ) {
            Response response = (Response)iterator.next();
            if (response.getType() == DeviceCommand.SetQuietTime &&
                    (response.getResult() != StatusCode.Success)) {
                failed = true;
                for (Iterator<ButtonInfo> btiterator = buttons.iterator(); btiterator.hasNext(); ) {
                    ButtonInfo button = btiterator.next();
                    if (button.getLid().matches(response.getId())) {
                        if (errorString == null) errorString = button.getName();
                        else errorString += ", " + button.getName();
                    }
                }
            }
        }

        busyListener.onSessionEnd();
        setBusy(true);

        String message = failed ? "The following units failed to update: " + errorString : "All units updated successfully.";
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing with no device or an empty button list. Otherwise one bundle carries a set
     * request for each button, and all requests share one settings object built once.
     */
    private void writeAllSettings() {
        if (noDevice) return;

        List<ButtonInfo> buttonList = device.getButtons();

        if (buttonList.size() > 0) {
            busyListener.onSessionStart();
            setBusy(false);

            TransmissionBundle bundle = new TransmissionBundle();
            QuietTimeSettings settings = buildSettings();
            for (ButtonInfo button : buttonList) {
                bundle.addTransmission(device.requestSetQuietTime(button.getLid(), settings));
            }
            bundle.setListener(responses -> postSaveToAllResult(buttonList, responses));

            device.enqueueBundle(bundle);
        }
    }

    private void saveToAll() {
        writeAllSettings();
    }
}
