/*
 * Shows a connected unit's clock next to the phone's clock, sets the unit's date and time, and
 * edits its SNTP and daylight-saving (DST) settings. onResume takes the DeviceManager from the
 * binder in the fragment arguments, picks a layout mode, and calls refreshAll. refreshAll enqueues
 * a TransmissionBundle whose listener parses the results and moves each UI update onto the UI
 * thread with runOnUiThread. Edits change working copies (sntpSettings, dstSettings, dstEnabled),
 * which updateSaveEnabled compares with saved copies to set three change flags. saveSettings sends
 * only the changed parts, and showWriteResult makes the working copies the saved ones when every
 * part succeeds. A main-looper handler advances both clocks once a second between onResume and
 * onPause.
 */
package app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.Version;

import app.ble.DeviceManager;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.OptionSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.dialog.WeekSelectDialog;

import app.firmware.DaylightSavingSettings;
import app.firmware.DeviceCallback;
import app.firmware.SntpSettings;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DateTimeSettingsFragment extends BaseFragment {
    /**
     * Used for both clock labels: month/day/year, two spaces, then 12-hour time with seconds and
     * an AM/PM marker. Locale.US keeps the digits and the marker the same on every device locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("M/dd/yyyy  h:mm:ss a", Locale.US);

    private final static String LOG_TAG = DateTimeSettingsFragment.class.getSimpleName();
    /**
     * Bound to the main looper, so clockTicker always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A zone's position in this list equals its index field, and that index also selects its name
     * in R.array.time_zones. applyPickerResult turns the OptionSelectDialog position back into a
     * zone with TIME_ZONES.get, so the order here must match that string array.
     */
    public final static List<TimeZoneOption> TIME_ZONES = new ArrayList<TimeZoneOption>() {{
        add(new TimeZoneOption(0, -12, true));
        add(new TimeZoneOption(1, -11, true));
        add(new TimeZoneOption(2, -10, true));
        add(new TimeZoneOption(3, -9, true));
        add(new TimeZoneOption(4, -8, true));
        add(new TimeZoneOption(5, -7, true));
        // Same -7 offset as index 5 and the only entry with hasDst false. findTimeZone tells the
        // two apart by the DST flag.
        add(new TimeZoneOption(6, -7, false));
        add(new TimeZoneOption(7, -6, true));
        add(new TimeZoneOption(8, -5, true));
        add(new TimeZoneOption(9, -4, true));
        add(new TimeZoneOption(10, -3.5, true));
        add(new TimeZoneOption(11, -3, true));
        add(new TimeZoneOption(12, -2, true));
        add(new TimeZoneOption(13, -1, true));
        add(new TimeZoneOption(14, 0, true));
        add(new TimeZoneOption(15, 1, true));
        add(new TimeZoneOption(16, 2, true));
        add(new TimeZoneOption(17, 3, true));
        add(new TimeZoneOption(18, 3.5, true));
        add(new TimeZoneOption(19, 4, true));
        add(new TimeZoneOption(20, 4.5, true));
        add(new TimeZoneOption(21, 5, true));
        add(new TimeZoneOption(22, 5.5, true));
        add(new TimeZoneOption(23, 5.75, true));
        add(new TimeZoneOption(24, 6, true));
        add(new TimeZoneOption(25, 7, true));
        add(new TimeZoneOption(26, 8, true));
        add(new TimeZoneOption(27, 9, true));
        add(new TimeZoneOption(28, 9.5, true));
        add(new TimeZoneOption(29, 10, true));
        add(new TimeZoneOption(30, 11, true));
        add(new TimeZoneOption(31, 12, true));
    }};

    private RadioButton synchronizeRadio;
    private TextView unitTimeView, localTimeView;
    private TextView manualDateView, manualTimeView;
    private RelativeLayout sntpEnableLayout;
    private LinearLayout sntpLayout;
    private SwitchCompat sntpEnableSwitch;
    private TextView sntpEnableSummary;
    private TextView sntpIp1Summary, sntpIp2Summary;
    private Button sntpTestIp1Button, sntpTestIp2Button;
    private TextView sntpRefreshSummary;
    private TextView sntpTimeZoneSummary;

    private TextView dstStartDateSummary;
    private TextView dstEndDateSummary;
    private SwitchCompat dstEnableSwitch;
    private TextView dstEnableSummary;
    private RelativeLayout dstEnableLayout;
    private LinearLayout dstLayout;

    private DeviceManager deviceController;
    private DeviceCallback busyListener;
    /**
     * Starts true and becomes false only when onResume gets a non-null DeviceManager. refreshAll,
     * saveSettings and updateSaveEnabled do nothing while it is true.
     */
    private boolean disconnected = true;
    private Calendar manualCalendar;
    private Calendar localCalendar;
    /**
     * Set by startManualDateEntry so that onDateSet opens the time picker once, right after the
     * first date pick.
     */
    private boolean pickingDate;
    /**
     * Null until the unit's clock is read. formatDateTime shows an empty label for null, and
     * advanceClock skips it.
     */
    private Calendar unitCalendar;
    /**
     * Working copy edited by the pickers and switches. savedSntpSettings holds the last values
     * read or saved, and updateSaveEnabled compares the two with equals.
     */
    private SntpSettings sntpSettings;
    private SntpSettings savedSntpSettings;
    /**
     * Working and saved DST rules, kept in the same way as the SNTP pair above.
     */
    private DaylightSavingSettings dstSettings;
    private DaylightSavingSettings savedDstSettings;
    private Menu menu;
    /**
     * Working DST-enable flag. originalDstEnabled is the value last read from the unit or saved to
     * it; a difference sets dstEnableChanged.
     */
    private boolean dstEnabled;
    private boolean originalDstEnabled;
    // Layout modes chosen by updateLayoutForMode()
    private int MODE_DISCONNECTED = 4;
    private int MODE_SNTP = 3;
    private int MODE_DST = 2;
    private int MODE_UNKNOWN = 0;
    private int MODE_UNSUPPORTED = 1;
    /**
     * Holds one of the MODE_ values. refreshAll and onSettingsLoaded read it to decide which
     * requests to send and which results to parse.
     */
    private int timeMode;

    /**
     * Recomputed only by updateSaveEnabled. saveSettings reads them to pick the requests to send,
     * and onSettingsWritten and showWriteResult read them again when the reply arrives.
     */
    private boolean sntpChanged = false;
    private boolean dstSettingsChanged = false;
    private boolean dstEnableChanged = false;

    /**
     * Searches twice: first for a zone matching both offset and DST flag, then for offset alone.
     * For example, (-7, false) returns index 6 and (-7, true) returns index 5. (5.75, false) fails
     * the first pass because that zone has DST, so the second pass returns index 23. An offset not
     * in the list, such as 13, returns null. The float == comparison works for the fractional
     * entries because 3.5, 4.5, 5.5 and 5.75 are exact in binary.
     */
    public static TimeZoneOption findTimeZone(float hours, boolean isDst) {
        for (TimeZoneOption zone : TIME_ZONES)
            if (hours == zone.getOffsetHours() && isDst == zone.isDstObserved())
                return zone;
        for (TimeZoneOption zone : TIME_ZONES)
            if (hours == zone.getOffsetHours())
                return zone;
        return null;
    }

    /**
     * Returns an empty string, not null, when no zone has the offset.
     */
    public static String getTimeZoneName(Context context, float hours, boolean isDst) {
        TimeZoneOption zone = findTimeZone(hours, isDst);
        return null != zone ? zone.getName(context) : "";
    }

    private static class TimeZoneOption {
        int index;
        float offsetHours;
        boolean hasDst;

        /**
         * The double argument is narrowed to float. Every listed offset is a multiple of 0.25, so
         * no value changes.
         */
        TimeZoneOption(int index, double offsetHours, boolean hasDst) {
            this.index = index;
            this.offsetHours = (float) offsetHours;
            this.hasDst = hasDst;
        }

        /**
         * Reads the string array on each call; index must be below the array's length.
         */
        String getName(Context context) {
            return context.getResources().getStringArray(R.array.time_zones)[index];
        }

        float getOffsetHours() {
            return offsetHours;
        }

        int getIndex() {
            return index;
        }

        boolean isDstObserved() {
            return hasDst;
        }
    }

    /**
     * Null gives an empty string, as for the unit clock before its first read.
     */
    private String formatDateTime(Calendar date) {
        return null != date ? DATE_FORMAT.format(date.getTime()) : "";
    }

    /**
     * Each run adds one second to the stored calendars instead of reading either clock again, then
     * posts itself after 1000 ms. onPause removes it and onResume posts it again, so only one copy
     * runs at a time.
     */
    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            advanceClock();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Carries a row code (1–4 for SNTP rows, 6 and 7 for DST rows) from onCreateView to
     * onItemTapped. The same code is passed on to applyPickerResult.
     */
    private class ItemClickListener implements View.OnClickListener {
        int position;

        private ItemClickListener(int clickId) {
            position = clickId;
        }

        @Override
        public void onClick(View view) {
            onItemTapped(position);
        }
    }

    /**
     * Builds a dialog preloaded with the row's current value. It registers the fragment result
     * listener under the matching key before showing the dialog. The lambda captures position, so
     * the result is applied to the row that was tapped. Rows 1–3 keep the default text-input key.
     * A code with no case leaves dialog null, and nothing is shown.
     */
    private void onItemTapped(int position) {
        Log.d(LOG_TAG, "ItemTapped: " + position);
        String paramKey = "com.weldelio.eng.fieldserviceforinavigator.singleTextInput";
        DialogFragment dialog;
        FragmentManager fm = getParentFragmentManager();
        switch (position) {
            case 1:
                dialog = SingleTextInputDialog.newInstance(R.string.primary_sntp_ip, 4, sntpIp1Summary.getText().toString());
                break;
            case 2:
                dialog = SingleTextInputDialog.newInstance(R.string.alternate_sntp_ip, 4, sntpIp2Summary.getText().toString());
                break;
            case 3:
                // Refresh interval is limited to 1..65535 hours by the dialog's range arguments.
                dialog = SingleTextInputDialog.newInstanceWithLongRange(R.string.refresh_interval_hours, sntpRefreshSummary.getText().toString(), 1L, 65535L);
                break;
            case 4:
                // Preselects the zone that matches the working offset and the DST switch, or the
                // first entry when none matches or settings are missing.
                int selected = 0;
                if (null != sntpSettings) {
                    TimeZoneOption tz = findTimeZone(sntpSettings.getTimeZoneOffset(), dstEnabled);
                    if (tz != null) {
                        selected = tz.getIndex();
                    }
                }
                paramKey = "com.weldelio.eng.fieldserviceforinavigator.optionSelect";
                dialog = OptionSelectDialog.newInstance(R.string.time_zone, selected, getResources().getStringArray(R.array.time_zones), false);
                break;
            case 6:
                paramKey = "com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect";
                if (null == dstSettings) {
                    // Fallback start rule (week 2, weekday 0, month 3); the same values are set in
                    // onCreateView and used as defaults in applyPickerResult.
                    dialog = WeekSelectDialog.newInstance(R.string.start_date, 2, 0, 3);
                    break;
                } else {
                    dialog = WeekSelectDialog.newInstance(R.string.start_date, dstSettings.getStartWeek(), dstSettings.getStartWeekday(), dstSettings.getStartMonth());
                    break;
                }
            case 7:
                paramKey = "com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect";
                if (null == dstSettings) {
                    dialog = WeekSelectDialog.newInstance(R.string.start_date, 1, 0, 1);
                    break;
                } else {
                    dialog = WeekSelectDialog.newInstance(R.string.start_date, dstSettings.getEndWeek(), dstSettings.getEndWeekday(), dstSettings.getEndMonth());
                    break;
                }
            default:
                dialog = null;
                break;
        }
        if (null != dialog) {
            // Setting a listener for a key already in use replaces the earlier one, so tapping
            // again only keeps the newest row's position.
            fm.setFragmentResultListener(paramKey, this, (requestKey, result) -> onPickerResult(position, requestKey, result));
            dialog.show(fm, null);
        }
    }

    /**
     * Parses the results under the same timeMode conditions refreshAll used when adding requests.
     * DST rules are parsed only in DST or SNTP mode, and SNTP settings only in SNTP mode. Each
     * handler it calls moves its own UI work onto the UI thread.
     */
    private void onSettingsLoaded(ArrayList results) {
        Calendar date = deviceController.parseTimeDate(results);
        Boolean enabled = deviceController.parseDstSetting(results);
        onUnitTimeRead(date, enabled);
        if (timeMode == MODE_DST || timeMode == MODE_SNTP) {
            DaylightSavingSettings dst = deviceController.parseDaylightSaving(results);
            onDstRead(dst);
        }
        if (timeMode == MODE_SNTP) {
            SntpSettings sntp = deviceController.parseSntpSettings(results);
            onSntpRead(sntp);
        }
    }

    /**
     * Ends the busy session started by refreshAll and re-enables the controls. Both DST flags are
     * assigned before setChecked. When the switch listener then runs updateSaveEnabled, it sees
     * equal values and does not mark the DST enable state as changed. A null flag, as from the
     * clock read-back, leaves the DST state as it is.
     */
    private void onUnitTimeLoaded(Boolean enabled) {
        unitTimeView.setText(formatDateTime(unitCalendar));
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        if (enabled != null) {
            originalDstEnabled = enabled;
            dstEnabled = enabled;
            dstEnableSwitch.setChecked(enabled);
        }
    }

    private void onDstLoaded(DaylightSavingSettings dst) {
        showDstSummary(dst);
    }

    private void onSntpLoaded() {
        showSntpSettings(sntpSettings, dstEnabled);
    }

    /**
     * The request key is ignored; position alone selects the setting.
     */
    private void onPickerResult(int position, String key, Bundle data) {
        applyPickerResult(position, data);
    }

    /**
     * DatePicker months are zero-based, the same as Calendar, so they are stored without
     * conversion. The time picker follows only while pickingDate is set, and the flag is cleared
     * first so it opens once.
     */
    private void onDateSet(DatePicker view, int year, int month, int day) {
        manualCalendar.set(year, month, day);
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy", Locale.US);
        manualDateView.setText(dateFormat.format(manualCalendar.getTime()));
        if (pickingDate) {
            pickingDate = false;
            showManualTimePicker();
        }
    }

    /**
     * Seconds are not changed here; after startManualDateEntry they stay at 0, which the label
     * shows.
     */
    private void onTimeSet(TimePicker view, int hours, int minutes) {
        manualCalendar.set(Calendar.HOUR_OF_DAY, hours);
        manualCalendar.set(Calendar.MINUTE, minutes);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", Locale.US);
        manualTimeView.setText(timeFormat.format(manualCalendar.getTime()));
    }

    private void onManualDateClick(View view) {
        showManualDatePicker();
    }

    private void onManualTimeClick(View view) {
        showManualTimePicker();
    }

    /**
     * Checking the manual radio starts the date-then-time entry. Unchecking only disables and
     * clears the labels; manualCalendar keeps its values, and setDeviceTime uses it whenever the
     * synchronize radio is not checked.
     */
    private void onManualToggled(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            manualDateView.setEnabled(true);
            manualTimeView.setEnabled(true);
            startManualDateEntry();
        } else {
            manualDateView.setEnabled(false);
            manualTimeView.setEnabled(false);
            manualTimeView.setText("");
            manualDateView.setText("");
        }
    }

    /**
     * Also runs when showSntpSettings calls setChecked in code. The working copy then takes the
     * read value and, as it already matches, updateSaveEnabled finds no change.
     */
    private void onSntpEnableToggled(CompoundButton compoundButton, boolean checked) {
        sntpSettings.setEnabled(checked);
        sntpEnableSummary.setText(getResources().getString(checked ? R.string.enabled : R.string.disabled));
        updateSaveEnabled();
    }

    /**
     * Only the working flag changes here; originalDstEnabled changes only on load or after a
     * successful save.
     */
    private void onDstEnableToggled(CompoundButton buttonView, boolean isChecked) {
        dstEnabled = isChecked;
        dstEnableSummary.setText(getResources().getString(isChecked ? R.string.enabled : R.string.disabled));
        updateSaveEnabled();
    }

    /**
     * Tests the working copy's address, so an edited but unsaved server can be tried before
     * saving.
     */
    private void onTestIp1Click(View v) {
        requestSntpTest(sntpSettings.getPrimaryServer());
    }

    private void onTestIp2Click(View v) {
        requestSntpTest(sntpSettings.getAlternateServer());
    }

    /**
     * Called on the UI thread by advanceClock.
     */
    private void refreshClockLabels() {
        unitTimeView.setText(formatDateTime(unitCalendar));
        localTimeView.setText(formatDateTime(localCalendar));
    }

    /**
     * Each result is parsed only when its flag says saveSettings sent that request. Unsent parts
     * count as Success. Results are reported only in MODE_SNTP and MODE_DST; in other modes the
     * busy session just ends.
     */
    private void onSettingsWritten(ArrayList results) {
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        if (timeMode == MODE_SNTP || timeMode == MODE_DST) {
            StatusCode dstEnableResult = StatusCode.Success;
            StatusCode dstResult = StatusCode.Success;
            StatusCode sntpResult = StatusCode.Success;
            if (dstEnableChanged) {
                dstEnableResult = deviceController.getSetDstResult(results);
            }
            if (dstSettingsChanged) {
                dstResult = deviceController.parseSetSntpResult(results);
            }
            if (sntpChanged) {
                sntpResult = deviceController.getSetSntpSettingsResult(results);
            }
            showWriteResult(dstEnableResult, dstResult, sntpResult);
        }
    }

    /**
     * Runs onSettingsWritten on the UI thread. When no activity is attached, the result is
     * dropped.
     */
    private void onSettingsWrittenAsync(ArrayList results) {
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> onSettingsWritten(results));
        }
    }

    /**
     * Reads the status of the clock write; showClockWriteResult decides on a read-back.
     */
    private void onClockWritten(ArrayList results) {
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        StatusCode result = deviceController.getSetTimeDateResult(results);
        showClockWriteResult(result);
    }

    private void onClockWrittenAsync(ArrayList results) {
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> onClockWritten(results));
        }
    }

    /**
     * Passes a null DST flag so that reading the clock back does not reset the DST switch or its
     * saved value.
     */
    private void onClockReadBack(ArrayList results) {
        Calendar date = deviceController.parseTimeDate(results);
        onUnitTimeRead(date, null);
    }

    /**
     * A null time from parseSntpTime ends up as the "Unable to connect" toast in showSntpResult.
     */
    private void onSntpTestResult(ArrayList results) {
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        Calendar time = deviceController.parseSntpTime(results);
        showSntpResult(time);
    }

    private void onSntpTestResultAsync(ArrayList results) {
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> onSntpTestResult(results));
        }
    }

    /**
     * onResume reads the binder back under the same "BUNDLED_SERVICE" key. A LocalBinder can only
     * be used in the same process.
     */
    public static DateTimeSettingsFragment newInstance(BluetoothLeService.LocalBinder binder) {
        DateTimeSettingsFragment frag = new DateTimeSettingsFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Applies a dialog result to the working copies and their labels, then recomputes the change
     * flags. Server text goes through ByteUtils.toInetAddress and is shown as that address's
     * getHostAddress form. The refresh value is parsed as base 10; the dialog's 1..65535 range
     * limits what it returns. A zone pick outside the list, or the -1 default for a missing value,
     * is ignored. Choosing a zone also sets dstEnabled from that zone: index 6 gives offset -7
     * with DST off.
     */
    private void applyPickerResult(int position, Bundle data) {
        switch (position) {
            case 1:
                String paramIP1 = data.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
                if (null != paramIP1) {
                    sntpSettings.setPrimaryServer(ByteUtils.toInetAddress(paramIP1));
                    sntpIp1Summary.setText(sntpSettings.getPrimaryServer().getHostAddress());
                }
                break;
            case 2:
                String paramIP2 = data.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
                if (null != paramIP2) {
                    sntpSettings.setAlternateServer(ByteUtils.toInetAddress(paramIP2));
                    sntpIp2Summary.setText(sntpSettings.getAlternateServer().getHostAddress());
                }
                break;
            case 3:
                String paramIval = data.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
                if (null != paramIval) {
                    sntpSettings.setRefreshHours(Integer.parseInt(paramIval, 10));
                    sntpRefreshSummary.setText(String.valueOf(sntpSettings.getRefreshHours()));
                }
                break;
            case 4:
                int tzPick = data.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value", -1);
                if (tzPick >= 0 && tzPick < TIME_ZONES.size()) {
                    sntpSettings.setTimeZoneOffset(TIME_ZONES.get(tzPick).getOffsetHours());
                    dstEnabled = TIME_ZONES.get(tzPick).isDstObserved();
                    Context context = getContext();
                    if (null != context) {
                        sntpTimeZoneSummary.setText(TIME_ZONES.get(tzPick).getName(context));
                    }
                    // setChecked fires onDstEnableToggled, which updates the summary text and the
                    // flags.
                    dstEnableSwitch.setChecked(dstEnabled);
                }
                break;
            case 6:
                // Missing keys fall back to the default start rule (week 2, weekday 0, month 3);
                // the end case below falls back to week 1, weekday 0, month 11.
                dstSettings.setStartWeek(data.getInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.week", 2));
                dstSettings.setStartWeekday(data.getInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.day", 0));
                dstSettings.setStartMonth(data.getInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.month", 3));
                dstStartDateSummary.setText(dstSettings.formatStartDate());
                break;
            case 7:
                dstSettings.setEndWeek(data.getInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.week", 1));
                dstSettings.setEndWeekday(data.getInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.day", 0));
                dstSettings.setEndMonth(data.getInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.month", 11));
                dstEndDateSummary.setText(dstSettings.formatEndDate());
                break;
        }
        updateSaveEnabled();
    }

    /**
     * Runs from clockTicker on the main looper, so runOnUiThread runs refreshClockLabels at once.
     */
    private void advanceClock() {
        if (null != unitCalendar) {
            unitCalendar.add(Calendar.SECOND, 1);
        }
        if (null != localCalendar) {
            localCalendar.add(Calendar.SECOND, 1);
        }
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(this::refreshClockLabels);
        }
    }

    /**
     * menuItem_1 is Refresh, menuItem_2 Set Time and menuItem_3 Save, as titled in
     * onCreateOptionsMenu. The menu may not exist yet, hence the null checks. The two SNTP test
     * buttons follow the same state.
     */
    private void setControlsEnabled(boolean enabled) {
        if (null != menu) {
            MenuItem item;
            item = menu.findItem(R.id.menuItem_1);
            if (null != item)
                item.setEnabled(enabled);
            item = menu.findItem(R.id.menuItem_3);
            if (null != item)
                item.setEnabled(enabled);
            item = menu.findItem(R.id.menuItem_2);
            if (null != item)
                item.setEnabled(enabled);
        }
        sntpTestIp1Button.setEnabled(enabled);
        sntpTestIp2Button.setEnabled(enabled);
    }

    /**
     * Controls are enabled exactly when connected.
     */
    private void setDisconnected(boolean disconnect) {
        disconnected = disconnect;
        setControlsEnabled(!disconnected);
    }

    /**
     * A null argument leaves the previous labels but still recomputes the change flags.
     */
    private void showDstSummary(DaylightSavingSettings settings) {
        if (settings != null) {
            dstStartDateSummary.setText(settings.formatStartDate());
            dstEndDateSummary.setText(settings.formatEndDate());
        }
        updateSaveEnabled();
    }

    private void showDstEnableSummary(boolean enabled) {
        dstEnableSummary.setText(getResources().getString(enabled ? R.string.enabled : R.string.disabled));
        updateSaveEnabled();
    }

    /**
     * Does nothing while no context is attached or settings is null. The zone label is found from
     * the offset together with the current DST switch, so -7 is labelled differently with DST on
     * and off. When no zone matches, the old label stays.
     */
    private void showSntpSettings(SntpSettings settings, boolean currentDstEnabled) {
        Context context = getContext();
        if (null == context || null == settings) {
            // Do nothing.
        } else {
            sntpEnableSwitch.setChecked(settings.isEnabled());
            sntpEnableSummary.setText(getResources().getString(settings.isEnabled() ? R.string.enabled : R.string.disabled));
            sntpIp1Summary.setText(settings.getPrimaryServer().getHostAddress());
            sntpIp2Summary.setText(settings.getAlternateServer().getHostAddress());
            sntpRefreshSummary.setText(String.valueOf(settings.getRefreshHours()));
            TimeZoneOption tz = findTimeZone(settings.getTimeZoneOffset(), currentDstEnabled);
            if (tz != null) {
                sntpTimeZoneSummary.setText(tz.getName(context));
            }
        }
        updateSaveEnabled();
    }

    void requestSntpTest(InetAddress server) {
        if (server != null) {
            String host = server.getHostAddress();
            if (host != null && host.equals("0.0.0.0")) {
                Toast.makeText(getContext(), "Cannot send to an empty IP address.", Toast.LENGTH_LONG).show();
                return;
            }
            busyListener.onSessionStart();
            setControlsEnabled(false);
            TransmissionBundle transmissionBundle = new TransmissionBundle();
            transmissionBundle.addTransmission(deviceController.requestSetSntpAddress(server));
            transmissionBundle.setListener(this::onSntpTestResultAsync);
            deviceController.enqueueBundle(transmissionBundle);
        } else {
            Toast.makeText(getContext(), "Cannot send to an empty IP address.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The host activity must implement DeviceCallback. A failed cast is rethrown with the context
     * in its message so the cause shows in the crash.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    /**
     * Converts the SNTP reply from GMT using the selected offset, and mutates the passed calendar
     * in place. The hours are floored and the remainder becomes minutes. For 5.75, that is +5h
     * then +45m. For -3.5, floor gives -4 and (-3.5 - -4) * 60 = 30, so -4h then +30m. One more
     * hour is added only when DST is on and the time falls after getStartCalendar() and before
     * getEndCalendar().
     */
    void showSntpResult(Calendar time) {
        if (time == null) {
            Toast.makeText(getContext(), "Unable to connect to time server.", Toast.LENGTH_LONG).show();
        } else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            StringBuilder builder = new StringBuilder("GMT Time:\n\t");
            builder.append(dateFormat.format(time.getTime()));
            builder.append("\n\n");
            // Uses the working offset, so an unsaved time-zone pick already affects the test. An
            // offset of 0 adds nothing.
            int hours = (int) Math.floor(sntpSettings.getTimeZoneOffset());
            int minutes = (int) ((sntpSettings.getTimeZoneOffset() - hours) * 60.0f);
            // Adding to Calendar.HOUR carries into day, month and year as needed, so the result is
            // the absolute time shifted by that many hours.
            time.add(Calendar.HOUR, hours);
            if (minutes != 0) {
                time.add(Calendar.MINUTE, minutes);
            }
            // after and before are strict, so a time exactly equal to either boundary gets no
            // extra hour.
            if (dstEnabled && time.after(dstSettings.getStartCalendar()) && time.before(dstSettings.getEndCalendar())) {
                time.add(Calendar.HOUR, 1);
            }
            builder.append("Time converted using selected Time Zone and DST Settings:\n\t");
            builder.append(dateFormat.format(time.getTime()));
            FragmentActivity activity = getActivity();
            if (null != activity) {
                new AlertDialog.Builder(activity)
                        .setMessage(builder.toString())
                        .setTitle("SNTP Test Result")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Does nothing while disconnected. It always requests the unit's time and date and its DST
     * enable flag, and adds the DST rules and SNTP settings according to timeMode.
     * onSettingsLoaded receives the whole result list.
     */
    public void refreshAll() {
        if (disconnected) {
            return;
        }
        busyListener.onSessionStart();
        setControlsEnabled(false);
        TransmissionBundle transmissionBundle;
        transmissionBundle = new TransmissionBundle()
                .addTransmission(deviceController.requestTimeDate())
                .addTransmission(deviceController.requestDstSetting());

        if (timeMode == MODE_DST || timeMode == MODE_SNTP) {
            transmissionBundle.addTransmission(deviceController.requestSntpDaylightSettings());
        }
        if (timeMode == MODE_SNTP) {
            transmissionBundle.addTransmission(deviceController.requestSntpSettings());
        }

        transmissionBundle.setListener(this::onSettingsLoaded);
        deviceController.enqueueBundle(transmissionBundle);
    }

    /**
     * unitCalendar is assigned on the caller's thread; only the label and DST switch update move
     * to the UI thread.
     */
    public void onUnitTimeRead(Calendar date, Boolean enabled) {
        unitCalendar = date;
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> onUnitTimeLoaded(enabled));
        }
    }

    /**
     * Keeps the object that was read as the saved copy and edits a clone, so edits never touch the
     * saved values. A null result is ignored, and the previous values stay.
     */
    void onDstRead(DaylightSavingSettings settings) {
        if (settings != null) {
            savedDstSettings = settings;
            dstSettings = settings.clone();
            Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(() -> onDstLoaded(settings));
            }
        }
    }

    /**
     * Keeps a reference to the menu for setControlsEnabled and updateSaveEnabled. All items start
     * disabled until a load or connection enables them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_three_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        menu.findItem(R.id.menuItem_1).setTitle(R.string.refresh);
        menu.findItem(R.id.menuItem_2).setTitle(R.string.set_time);
        menu.findItem(R.id.menuItem_3).setTitle(R.string.save_settings);
        setControlsEnabled(false);
    }

    /**
     * A null result keeps the previous settings and only shows a toast.
     */
    void onSntpRead(SntpSettings settings) {
        if (settings != null) {
            savedSntpSettings = settings;
            sntpSettings = settings.clone();
            Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(() -> onSntpLoaded());
            }
        } else {
            Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "Unable to read SNTP Settings from iCCU.", Toast.LENGTH_LONG).show());
            }
        }
    }

    /**
     * Wires views to listeners and sets the defaults shown before the first read. SNTP settings
     * are empty, DST is enabled, and the rules are week 2, weekday 0, month 3 to week 1, weekday
     * 0, month 11. Each working copy starts as a clone or equal value of its saved copy, so
     * nothing counts as changed. The switch listeners are attached last, so setting up the views
     * fires none of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                    ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_set_datetime, container, false);

        // Stays MODE_DISCONNECTED until onResume calls updateLayoutForMode.
        timeMode = MODE_DISCONNECTED;
        unitTimeView = rootView.findViewById(R.id.text_unitTime);
        synchronizeRadio = rootView.findViewById(R.id.radio_synchronize);
        localTimeView = rootView.findViewById(R.id.text_localTime);
        manualDateView = rootView.findViewById(R.id.text_manualDate);
        manualTimeView = rootView.findViewById(R.id.text_manualTime);

        sntpEnableLayout = rootView.findViewById(R.id.layout_sntpEnable);
        sntpEnableSwitch = rootView.findViewById(R.id.switch_sntpEnable);
        sntpEnableSummary = rootView.findViewById(R.id.text_summary_sntpEnable);

        sntpLayout = rootView.findViewById(R.id.layout_sntp);
        rootView.findViewById(R.id.layout_sntpIp1).setOnClickListener(new ItemClickListener(1));
        sntpIp1Summary = rootView.findViewById(R.id.text_summary_sntpIp1);
        sntpTestIp1Button = rootView.findViewById(R.id.button_sntpTestIp1);
        rootView.findViewById(R.id.layout_sntpIp2).setOnClickListener(new ItemClickListener(2));
        sntpIp2Summary = rootView.findViewById(R.id.text_summary_sntpIp2);
        sntpTestIp2Button = rootView.findViewById(R.id.button_sntpTestIp2);
        rootView.findViewById(R.id.layout_sntpRefresh).setOnClickListener(new ItemClickListener(3));
        sntpRefreshSummary = rootView.findViewById(R.id.text_summary_sntpRefresh);
        rootView.findViewById(R.id.layout_sntpTimeZone).setOnClickListener(new ItemClickListener(4));
        sntpTimeZoneSummary = rootView.findViewById(R.id.text_summary_sntpTimeZone);

        dstEnableLayout = rootView.findViewById(R.id.layout_dstEnable);
        dstEnableSwitch = rootView.findViewById(R.id.switch_dstEnable);
        dstEnableSummary = rootView.findViewById(R.id.text_summary_dstEnable);

        dstLayout = rootView.findViewById(R.id.layout_dst);
        rootView.findViewById(R.id.layout_dstStartDate).setOnClickListener(new ItemClickListener(6));
        dstStartDateSummary = rootView.findViewById(R.id.text_summary_dstStartDate);
        rootView.findViewById(R.id.layout_dstEndDate).setOnClickListener(new ItemClickListener(7));
        dstEndDateSummary = rootView.findViewById(R.id.text_summary_dstEndDate);

        pickingDate = false;
        manualDateView.setOnClickListener(this::onManualDateClick);
        manualTimeView.setOnClickListener(this::onManualTimeClick);
        manualDateView.setEnabled(false);
        manualTimeView.setEnabled(false);
        manualTimeView.setText("");
        manualDateView.setText("");
        savedSntpSettings = new SntpSettings();
        sntpSettings = new SntpSettings();
        originalDstEnabled = true;
        dstEnabled = true;
        // An anonymous subclass whose initializer block sets the default rules on the new
        // instance.
        savedDstSettings = new DaylightSavingSettings(getContext()) {{
            setStartWeek(2);
            setStartWeekday(0);
            setStartMonth(3);
            setEndWeek(1);
            setEndWeekday(0);
            setEndMonth(11);
        }};
        dstSettings = savedDstSettings.clone();
        ((RadioButton) rootView.findViewById(R.id.radio_manual)).setOnCheckedChangeListener(this::onManualToggled);

        sntpEnableSwitch.setOnCheckedChangeListener(this::onSntpEnableToggled);
        dstEnableSwitch.setOnCheckedChangeListener(this::onDstEnableToggled);

        sntpTestIp1Button.setOnClickListener(this::onTestIp1Click);
        sntpTestIp2Button.setOnClickListener(this::onTestIp2Click);

        return rootView;
    }

    /**
     * False while disconnected. Otherwise it is true when modeSpecG compared with the device
     * version returns Older.
     */
    boolean isSntpUnsupported() {
        return !disconnected && SignModeTable.modeSpecG.compareWith(deviceController.getDeviceVersion()) == Version.Comparison.Older;
    }

    /**
     * Same test as isSntpUnsupported, using modeSpecH and getCurrentVersion.
     */
    boolean isDstUnsupported() {
        return !disconnected && SignModeTable.modeSpecH.compareWith(deviceController.getCurrentVersion()) == Version.Comparison.Older;
    }

    /**
     * Returns true for every item, including ids this switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "onOptionsItemSelected");
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.menuItem_1:
                refreshAll();
                break;
            case R.id.menuItem_2:
                setDeviceTime();
                break;
            case R.id.menuItem_3:
                saveSettings();
                break;
        }

        return true;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    /**
     * Stops the clock ticker; onResume posts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause()");
        handler.removeCallbacks(clockTicker);
    }

    /**
     * Uses the stored menu from onCreateOptionsMenu rather than the argument. Save is hidden in
     * the unknown and unsupported modes, and only greyed out in the other modes.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = this.menu.findItem(R.id.menuItem_3);
        if (null != item) {
            item.setVisible(timeMode != MODE_UNKNOWN && timeMode != MODE_UNSUPPORTED);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts disconnected and connects only when the arguments hold a binder whose service returns
     * a DeviceManager. Both calls to setDisconnected update the controls. Each resume resets the
     * clocks: local and manual to now, unit to null, which shows empty until read. The working
     * settings are shown again, so edits survive a pause until refreshAll's results replace them.
     * updateLayoutForMode must run before refreshAll, because refreshAll picks its requests by
     * timeMode.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume called");
        setDisconnected(true);
        Bundle bundle = getArguments();
        if (null != bundle) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
            if (null != binder) {
                deviceController = binder.getService().getDeviceManager();
                if (null != deviceController) {
                    setDisconnected(false);
                }
            }
        }
        localCalendar = Calendar.getInstance();
        unitCalendar = null;
        manualCalendar = Calendar.getInstance();
        localTimeView.setText(formatDateTime(localCalendar));
        handler.postDelayed(clockTicker, 1000);
        showDstEnableSummary(dstEnabled);
        showSntpSettings(sntpSettings, dstEnabled);
        showDstSummary(dstSettings);
        updateLayoutForMode();
        updateSaveEnabled();
        if (!disconnected) {
            refreshAll();
        }
    }

    /**
     * Calendar.DATE is the day of the month. No dialog opens while the fragment has no context.
     */
    public void showManualDatePicker() {
        Context context = getContext();
        if (null != context) {
            new DatePickerDialog(context, this::onDateSet,
                    manualCalendar.get(Calendar.YEAR), manualCalendar.get(Calendar.MONTH),
                    manualCalendar.get(Calendar.DATE)).show();
        }
    }


    /**
     * Resets the manual time to now with seconds set to 0. It fills both labels, and because
     * pickingDate is set, the date pick is followed by the time pick.
     */
    public void startManualDateEntry() {
        pickingDate = true;
        manualCalendar = Calendar.getInstance();
        manualCalendar.set(Calendar.SECOND, 0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", Locale.US);
        manualDateView.setText(dateFormat.format(manualCalendar.getTime()));
        manualTimeView.setText(timeFormat.format(manualCalendar.getTime()));
        showManualDatePicker();
    }

    /**
     * The false argument gives a 12-hour picker, matching the AM/PM labels.
     */
    public void showManualTimePicker() {
        TimePickerDialog dialog = new TimePickerDialog(getContext(), this::onTimeSet,
                manualCalendar.get(Calendar.HOUR_OF_DAY), manualCalendar.get(Calendar.MINUTE),
                false);
        dialog.show();
    }

    /**
     * Picks the mode. Disconnected gives MODE_DISCONNECTED. A BLE connection where isBikeDetect is
     * true gives MODE_DST, or MODE_UNKNOWN when DST is unsupported. Any other connection gives
     * MODE_SNTP, or MODE_UNSUPPORTED when SNTP is unsupported. MODE_UNKNOWN hides every section.
     * MODE_UNSUPPORTED shows only the disabled SNTP enable row with the version message. MODE_DST
     * shows only the DST sections. MODE_DISCONNECTED falls into the last branch with MODE_SNTP, so
     * all sections stay visible.
     */
    void updateLayoutForMode() {
        if (disconnected) {
            timeMode = MODE_DISCONNECTED;
        } else if (deviceController.getConnectionType() == DeviceManager.ConnectionType.BLE && deviceController.isBikeDetect()) {
            timeMode = isDstUnsupported() ? MODE_UNKNOWN : MODE_DST;
        } else {
            timeMode = isSntpUnsupported() ? MODE_UNSUPPORTED : MODE_SNTP;
        }
        if (timeMode == MODE_UNKNOWN) {
            dstLayout.setVisibility(View.GONE);
            sntpLayout.setVisibility(View.GONE);
            sntpEnableLayout.setVisibility(View.GONE);
        } else if (timeMode == MODE_UNSUPPORTED) {
            sntpLayout.setVisibility(View.GONE);
            sntpEnableLayout.setVisibility(View.VISIBLE);
            sntpEnableSwitch.setEnabled(false);
            String message = String.format(Locale.US, "Requires iCCU %s or greater", SignModeTable.modeSpecG.withPrefix("v"));
            sntpEnableSummary.setText(message);
            dstLayout.setVisibility(View.GONE);
        } else if (timeMode == MODE_DST) {
            sntpLayout.setVisibility(View.GONE);
            sntpEnableLayout.setVisibility(View.GONE);
            dstLayout.setVisibility(View.VISIBLE);
        } else {
            dstLayout.setVisibility(View.VISIBLE);
            sntpEnableLayout.setVisibility(View.VISIBLE);
            sntpLayout.setVisibility(View.VISIBLE);
            sntpEnableSwitch.setEnabled(true);
        }
        dstEnableLayout.setVisibility(timeMode == MODE_UNKNOWN || timeMode == MODE_UNSUPPORTED ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends requests only for the parts whose flags updateSaveEnabled last set, in the order DST
     * enable, DST rules, SNTP settings. With no changes it shows a toast and sends nothing.
     */
    public void saveSettings() {
        if (disconnected) {
            return;
        }
        TransmissionBundle transmissions = new TransmissionBundle();
        boolean doSave = false;
        if (dstEnableChanged) {
            doSave = true;
            transmissions.addTransmission(deviceController.requestSetDstSetting(dstEnabled));
        }
        if (dstSettingsChanged) {
            doSave = true;
            transmissions.addTransmission(deviceController.requestSetSntpDevice(dstSettings));
        }
        if (sntpChanged) {
            doSave = true;
            transmissions.addTransmission(deviceController.requestSetSntpSettings(sntpSettings));
        }
        if (doSave) {
            busyListener.onSessionStart();
            setControlsEnabled(false);
            transmissions.setListener(this::onSettingsWrittenAsync);
            deviceController.enqueueBundle(transmissions);
        } else {
            updateSaveEnabled();
            Toast.makeText(getContext(), "No settings have been changed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skipped while disconnected, so the flags keep their previous values. Each settings flag is
     * false when either copy is null. Save is enabled when any flag is true.
     */
    private void updateSaveEnabled() {
        if (!disconnected) {
            sntpChanged = null != savedSntpSettings && null != sntpSettings ?
                    !savedSntpSettings.equals(sntpSettings) : false;
            dstSettingsChanged = null != savedDstSettings && null != dstSettings ?
                    !savedDstSettings.equals(dstSettings) : false;
            dstEnableChanged = originalDstEnabled != dstEnabled;
            if (null != menu) {
                MenuItem item = menu.findItem(R.id.menuItem_3);
                if (null != item) {
                    item.setEnabled(sntpChanged || dstSettingsChanged || dstEnableChanged);
                }
            }
        }
    }

    /**
     * On full success, each changed working copy becomes the new saved copy. The flags are then
     * recomputed, which disables Save. On any failure the saved copies stay as they were, so the
     * flags stay set and a second save sends the same parts again. The message lists the failed
     * parts joined by commas: a failed DST rules and SNTP write gives "DST Settings, SNTP Settings
     * failed to set."
     */
    void showWriteResult(StatusCode dstEnableResult, StatusCode dstResult, StatusCode sntpResult) {
        String writeResult;
        int duration;
        if (dstEnableResult.isSuccess() && dstResult.isSuccess() && sntpResult.isSuccess()) {
            duration = Toast.LENGTH_SHORT;
            if (dstEnableChanged) {
                originalDstEnabled = dstEnabled;
            }
            if (dstSettingsChanged) {
                savedDstSettings = dstSettings.clone();
            }
            if (sntpChanged) {
                savedSntpSettings = sntpSettings.clone();
            }
            updateSaveEnabled();
            writeResult = "Settings successfully updated.";
        } else {
            StringBuilder builder = new StringBuilder();
            if (!dstEnableResult.isSuccess()) {
                builder.append("DST Enable");
            }
            if (!dstResult.isSuccess()) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append("DST Settings");
            }
            if (!sntpResult.isSuccess()) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append("SNTP Settings");
            }
            writeResult = builder.append(" failed to set.").toString();
            duration = Toast.LENGTH_LONG;
        }
        Toast.makeText(getContext(), writeResult, duration).show();
    }

    /**
     * Sends the phone's current time when the synchronize radio is checked. Otherwise it sends
     * manualCalendar, which is either the time set by the last onResume or the time chosen in the
     * pickers.
     */
    public void setDeviceTime() {
        busyListener.onSessionStart();
        setControlsEnabled(false);
        Calendar date = synchronizeRadio.isChecked() ? Calendar.getInstance() : manualCalendar;
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(deviceController.requestSetTimeDate(date.getTime()))
                .setListener(this::onClockWrittenAsync);
        deviceController.enqueueBundle(bundle);
    }

    /**
     * Only exactly StatusCode.Success triggers a read-back of the unit clock, so the displayed
     * unit time comes from the device and not from the value sent.
     */
    public void showClockWriteResult(StatusCode result) {
        if (result == StatusCode.Success) {
            Toast.makeText(getContext(), "Date/Time successfully set.", Toast.LENGTH_SHORT).show();
            TransmissionBundle bundle = new TransmissionBundle()
                    .addTransmission(deviceController.requestTimeDate())
                    .setListener(this::onClockReadBack);
            deviceController.enqueueBundle(bundle);
        } else {
            Toast.makeText(getContext(), "Error setting Date/Time (" + result.name() + ")", Toast.LENGTH_LONG).show();
        }
    }
}
