/*
 * A screen for reading the unit's clock over Bluetooth, setting it from the phone's time or from a
 * manual date and time, and editing the DST enable flag and its start and end rules. onResume
 * takes a DeviceManager from the binder stored in the arguments, unlocks the menu only if one is
 * found, starts a once-a-second ticker and requests the unit time. Each device action starts the
 * host activity's busy spinner, disables the menu and enqueues a TransmissionBundle. The response
 * path moves back to the UI thread, ends the spinner and re-enables the menu. DST edits are
 * compared against baseline copies to decide what the save item sends, and a successful save makes
 * the sent values the new baseline.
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.ble.DeviceManager;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.dialog.WeekSelectDialog;
import app.firmware.DaylightSavingSettings;
import app.firmware.DeviceCallback;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen for viewing and setting the unit's date/time and DST settings.
 */
public class TimeSettingsFragment extends BaseFragment 
{
  private static final String logTag = TimeSettingsFragment.class.getSimpleName();
  
  //---------------------------------------------------------------------------

  private DeviceManager deviceManager;
 
  /**
   * The host activity, cast in onAttach. refreshUnitTime, setTime, saveSettings and
   * showSetTimeResult call onSessionStart on it, and the matching response handler calls
   * onSessionEnd.
   */
  private DeviceCallback busySpinnerListener;

  //---------------------------------------------------------------------------
  
  private boolean locked = true;
  
  /**
   * Shared by formatTime. Two spaces separate the date from the time, the day and minutes are
   * zero-padded while the month and hour are not, and AM/PM comes from the US locale.
   */
  private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat ("M/dd/yyyy  h:mm:ss a", Locale.US);
  
  /**
   * Saved in onCreateOptionsMenu and null before that runs, which is why every menu helper checks
   * it first.
   */
  private Menu menu;
  
  private TextView unitTimeView;
  private RadioButton synchronizeRadio;
  private TextView localTimeView;
  
  private TextView manualDateView;
  private TextView manualTimeView;

  private SwitchCompat dstSwitch;
  private TextView dstEnableSummary;
  private TextView dstStartDateSummary;
  private TextView dstEndDateSummary;

  //---------------------------------------------------------------------------
  
  private final Handler uiHandler = new Handler (Looper.getMainLooper ());
  /**
   * Reschedules itself every 1000 ms until onPause removes it, so the displays keep ticking between
   * unit reads.
   */
  private final Runnable clockTicker = new Runnable ()
  {
    @Override
    public void run ()
    {
      tickClock ();

      // Posting again from inside run keeps the ticks going once a second. onResume posts the
      // first tick and onPause removes the pending one.
      uiHandler.postDelayed (this, 1000);
    }
  };

  /**
   * The two change flags decide which requests saveSettings sends. The sent copies below decide
   * which responses handleSaveResult parses.
   */
  private boolean dstSettingsChanged = false;
  private boolean dstEnableChanged = false;

  /**
   * The baseline that edits are compared against. It starts as the defaults built in onCreateView
   * and is replaced only in showSaveResult after a successful save.
   */
  private DaylightSavingSettings originalDstSettings;
  /**
   * Updated after a save and also when onUnitTimeUpdated receives a non-null enable state from the
   * unit.
   */
  private boolean originalDstEnabled;
  
  /**
   * The working copy. It is cloned from the baseline in onCreateView, and applyWeekSelection
   * writes the picker choices into it.
   */
  private DaylightSavingSettings dstSettings;
  private boolean dstEnabled;

  /**
   * A snapshot taken when saving starts. Edits made while the request is in flight therefore can't
   * change which responses are parsed or what becomes the new baseline.
   */
  private boolean sentDstEnableChanged;
  private boolean sentDstSettingsChanged;
  private boolean sentDstEnabled;
  private DaylightSavingSettings sentDstSettings;

  /**
   * Null until the unit's reply has been parsed; formatTime shows empty text for null, and
   * tickClock skips it.
   */
  private Calendar unitTime;
  private Calendar localTime;
  
  /**
   * Holds the manual choice. setTime sends it when the synchronize radio is not checked.
   */
  private Calendar manualCalendar;
  /**
   * True only from startManualEntry until the first date choice, so choosing a date chains into
   * the time picker once and later date edits do not.
   */
  private boolean manualDatePending;
  
  //---------------------------------------------------------------------------
  // click listener for the DST start/end date rows
  
  private class DstClickListener implements View.OnClickListener
  {
    /**
     * 6 selects the DST start rule and 7 the end rule, the same codes that showDstWeekPicker and
     * applyWeekSelection switch on.
     */
    private int pickerType;
    
    private DstClickListener (int pickerType)
    {
      this.pickerType = pickerType;
    }

    @Override
    public void onClick (View v)
    {
      showDstWeekPicker(pickerType);
    }
  }
  
  /**
   * Seeds the week dialog from the working settings, or from defaults if there are none (start:
   * week 2, weekday 0, month 3; end: week 1, weekday 0, month 1). Any other picker type opens
   * nothing.
   */
  private void showDstWeekPicker (int pickerType)
  {
	Log.d (logTag, "ItemTapped: " + pickerType);
    FragmentManager fm = getParentFragmentManager ();
    
    DialogFragment dialog = null;
    
    switch (pickerType)
    {
      case 6:
      {
        int week = 2;
        int day = 0;
        int month = 3;
        if (dstSettings != null)
        {
          week = dstSettings.getStartWeek();
          day = dstSettings.getStartWeekday();
          month = dstSettings.getStartMonth();
        }
        dialog = WeekSelectDialog.newInstance(com.weldelio.eng.polarafieldservice.R.string.start_date, week, day, month);
      }
      break;
      
      case 7:
      {
        int week = 1;
        int day = 0;
        int month = 1;
        if (dstSettings == null)
        {
          dialog = WeekSelectDialog.newInstance(com.weldelio.eng.polarafieldservice.R.string.start_date, week, day, month);
        }
        else
        {
          week = dstSettings.getEndWeek();
          day = dstSettings.getEndWeekday();
          month = dstSettings.getEndMonth();
          dialog = WeekSelectDialog.newInstance(com.weldelio.eng.polarafieldservice.R.string.start_date, week, day, month);
        }
      }
      break;
    }
    
    if (dialog != null)
    {
      // values from the date picker are returned in a bundle...
      
      fm.setFragmentResultListener ("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect", this, (requestKey, bundle) -> TimeSettingsFragment.this.onWeekSelected(pickerType, requestKey, bundle));

      // The dialog reports back through the fragment result registered above, not through a direct
      // callback.
      dialog.show(fm, null);
    }
  }

  //---------------------------------------------------------------------------
  // deviceManager callback methods
  
  private void onUnitTimeLoaded (ArrayList responses)
  {
    // The result is handed to setUnitTime, which does the UI work through runOnUiThread.
    Calendar value = deviceManager.parseTimeDate(responses);
    // Passing null leaves the DST switch as it is.
    setUnitTime(value, null);
  }

  private void onUnitTimeUpdated (Boolean enabled)
  {
    // Shows the new unit time at once instead of waiting for the next tick, then ends the busy
    // session opened by refreshUnitTime or showSetTimeResult.
    unitTimeView.setText(formatTime(unitTime));

    busySpinnerListener.onSessionEnd ();
    setMenuItemsEnabled (true);

    if (enabled != null) // update state of the switch to match unit's value
    {
      // Setting the baseline and the current value together keeps the unit's own state from
      // counting as an edit. If setChecked changes the switch, onDstToggled fires and recomputes
      // the change state.
      originalDstEnabled = enabled;
      dstEnabled = enabled;
      dstSwitch.setChecked(enabled);
    }
  }

  //---------------------------------------------------------------------------
  // Date/Time picker listener callbacks
  
  private void onWeekSelected (int pickerType, String requestKey, Bundle bundle)
  {
	applyWeekSelection(pickerType, bundle);
  }
  
  private void onManualDateSet (DatePicker view, int year, int month, int dayOfMonth)
  {
    // called when the manual date choice is made

    manualCalendar.set (year, month, dayOfMonth);

    SimpleDateFormat formatter = new SimpleDateFormat ("M/dd/yyyy", Locale.US);
    manualDateView.setText(formatter.format (manualCalendar.getTime ()));

    // Only the first date choice after startManualEntry opens the time picker automatically.
    if (manualDatePending)
    {
      manualDatePending = false;
      showManualTimePicker ();
    }
  }
  
  private void onManualTimeSet (TimePicker view, int hourOfDay, int minute)
  {
    // called when the manual time choice is made

    manualCalendar.set (Calendar.HOUR_OF_DAY, hourOfDay);
    manualCalendar.set (Calendar.MINUTE, minute);

    // The seconds shown come from startManualEntry, which zeroes them, because the time picker
    // only sets the hour and minute.
    SimpleDateFormat formatter = new SimpleDateFormat ("h:mm:ss a", Locale.US);
    manualTimeView.setText(formatter.format (manualCalendar.getTime ()));
  }
  
  private void onManualDateClicked (View v)
  {
    showManualDatePicker ();
  }

  private void onManualTimeClicked (View v)
  {
    showManualTimePicker ();
  }
  
  private void onManualToggled (CompoundButton buttonView, boolean isChecked)
  {
    if (isChecked)
    {
      manualDateView.setEnabled (true);
      manualTimeView.setEnabled (true);
      
      // Resets manualCalendar to the current moment and opens the date picker, so each switch to
      // manual entry starts from now.
      startManualEntry ();
    }
    else
    {
      manualDateView.setEnabled (false);
      manualTimeView.setEnabled (false);

      // Only the text is cleared; manualCalendar keeps the values last chosen.
      manualTimeView.setText("");
      manualDateView.setText("");
    }
  }

  private void onDstToggled (CompoundButton buttonView, boolean isChecked)
  {
    // update settings for DST enable switch

    dstEnabled = isChecked;
    dstEnableSummary.setText (getResources ().getString (isChecked ? com.weldelio.eng.polarafieldservice.R.string.enabled : com.weldelio.eng.polarafieldservice.R.string.disabled));

    // Recomputes the change flags that enable or disable the save item.
    updateDstChangeState();
  }

  //---------------------------------------------------------------------------

  // updates the display after the clock ticks
  
  private void updateTimeDisplays ()
  {
    // Run on the UI thread from tickClock after both calendars have advanced by one second.
    unitTimeView.setText(formatTime(unitTime));

    localTimeView.setText(formatTime(localTime));
  }
  
  //---------------------------------------------------------------------------
  // deviceManager callback methods
  
  private void handleSaveResult (ArrayList responses)
  {
    // A response is parsed only for a request that was sent; an unsent one counts as Success. For
    // example, if only the enable flag changed, scS is Success and the outcome rests on
    // getSetDstResult alone.
    StatusCode scE = sentDstEnableChanged ? deviceManager.getSetDstResult(responses) : StatusCode.Success;
    StatusCode scS = sentDstSettingsChanged ? deviceManager.parseSetSntpResult(responses) : StatusCode.Success;

    // Ends the session opened in saveSettings before the toast is shown.
    busySpinnerListener.onSessionEnd ();
    setMenuItemsEnabled (true);
    
    showSaveResult (scE, scS);
  }
  
  private void onSaveResponse (final ArrayList responses)
  {
    // getActivity returns null once the fragment is detached; the response is then dropped without
    // reaching handleSaveResult.
    Activity activity = getActivity();
    
    if (activity != null)
    {
      activity.runOnUiThread (() -> handleSaveResult(responses));
    }
  }
  
  //---------------------------------------------------------------------------

  private void handleSetTimeResult (ArrayList responses)
  {
    // Parses the reply to the request built in setTime; showSetTimeResult may start a follow-up
    // read.
    StatusCode sc = deviceManager.getSetTimeDateResult(responses);

    busySpinnerListener.onSessionEnd ();
    setMenuItemsEnabled (true);
    
    showSetTimeResult (sc);
  }
  
  private void onSetTimeResponse (final ArrayList responses)
  {
    Activity activity = getActivity();
    
    if (activity != null)
    {
      activity.runOnUiThread (() -> handleSetTimeResult(responses));
    }
  }

  //---------------------------------------------------------------------------

  private void onUnitTimeReloaded (ArrayList responses)
  {
    // Reached after a successful set, so the display reflects what the unit actually stored rather
    // than what was sent.
    Calendar currentTime = deviceManager.parseTimeDate(responses);
    setUnitTime(currentTime, null);
  }

  //---------------------------------------------------------------------------
  
  private void showManualDatePicker ()
  {
    DatePickerDialog picker;
    Context context = getContext();

    if (context != null)
    {
      // Seeded from manualCalendar. Calendar.MONTH and DatePicker both count months from zero, so
      // no adjustment is needed in either direction.
      picker = new DatePickerDialog (context,
        (dp, year, month, day) -> onManualDateSet(dp, year, month, day),
        manualCalendar.get (Calendar.YEAR),
        manualCalendar.get (Calendar.MONTH),
        manualCalendar.get (Calendar.DAY_OF_MONTH));
      
      picker.show ();
    }
  }
  
  private void startManualEntry ()
  {
    manualDatePending = true;
    manualCalendar = Calendar.getInstance ();
    // The seconds are zeroed because the pickers only set the date, hour and minute; otherwise the
    // seconds of the moment manual entry started would be sent.
    manualCalendar.set (Calendar.SECOND, 0);
    
    SimpleDateFormat sdf;
    
    sdf = new SimpleDateFormat ("M/dd/yyyy", Locale.US);
    manualDateView.setText(sdf.format (manualCalendar.getTime ()));
    
    sdf = new SimpleDateFormat ("h:mm:ss a", Locale.US);
    manualTimeView.setText(sdf.format (manualCalendar.getTime ()));
    
    showManualDatePicker ();
  }
  
  private void showManualTimePicker ()
  {
    Context context = getContext();
    
    // Passing false gives a 12-hour picker, matching the h:mm:ss a format used to display the
    // result.
    TimePickerDialog picker = new TimePickerDialog (context,
      (tp, h, m) -> onManualTimeSet(tp, h, m),
      manualCalendar.get (Calendar.HOUR_OF_DAY),
      manualCalendar.get (Calendar.MINUTE),
      false);
    
    picker.show ();
  }
  
  //---------------------------------------------------------------------------
  
  public static TimeSettingsFragment newInstance (BluetoothLeService.LocalBinder bundledService)
  {
    // The binder travels in the arguments, so a recreated fragment can read it again in onResume.
    TimeSettingsFragment fragment = new TimeSettingsFragment ();
    
    Bundle args = new Bundle ();
    // Read back in onResume under the same key to get the DeviceManager.
    args.putBinder ("BUNDLED_SERVICE", bundledService);
    fragment.setArguments (args);
    
    return fragment;
  }

  @Override
  public String getSubtitle ()
  {
    return "";
  }

  @Override
  public void onAttach (Context context)
  {
    super.onAttach (context);
    
    try
    {
      // The activity, not the context parameter, is cast; a host without DeviceCallback fails here
      // with the rethrown message.
      busySpinnerListener = (DeviceCallback) getActivity ();
    }
    catch (ClassCastException ex)
    {
      throw new ClassCastException (context + " must implement BusySpinnerActivationListener.");
    }
  }

  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
  {
    // The shared three-item menu is inflated and retitled for this screen below.
    inflater.inflate (com.weldelio.eng.polarafieldservice.R.menu.menu_three_item, menu);
    
    super.onCreateOptionsMenu (menu, inflater);
    
    this.menu = menu;

    menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_1).setTitle (com.weldelio.eng.polarafieldservice.R.string.refresh);
    menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_2).setTitle (com.weldelio.eng.polarafieldservice.R.string.set_time);
    menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_3).setTitle (com.weldelio.eng.polarafieldservice.R.string.save_settings);
    
    // save settings item is hidden
    menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_3).setVisible (false);
    
    // Everything stays disabled until setLocked(false) in onResume finds a DeviceManager.
    setMenuItemsEnabled (false);
  }
  
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
    setHasOptionsMenu (true);

    View view = inflater.inflate(com.weldelio.eng.polarafieldservice.R.layout.fragment_mx_pbs_time, container, false);
    
    unitTimeView = (TextView) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.text_unitTime);
    synchronizeRadio = (RadioButton) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.radio_synchronize);
    localTimeView = (TextView) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.text_localTime);
    manualDateView = (TextView) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.text_manualDate);
    manualTimeView = (TextView) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.text_manualTime);
    dstSwitch = (SwitchCompat) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.switch_dstEnable);
    
    dstEnableSummary = (TextView) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.text_summary_dstEnable);
    
    View dstStartDateLayout = view.findViewById (com.weldelio.eng.polarafieldservice.R.id.layout_dstStartDate);
    // Codes 6 and 7 route the start and end rows through the same listener class to
    // showDstWeekPicker.
    dstStartDateLayout.setOnClickListener (new DstClickListener (6));
    dstStartDateSummary = (TextView) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.text_summary_dstStartDate);
    
    View dstEndDateLayout = view.findViewById (com.weldelio.eng.polarafieldservice.R.id.layout_dstEndDate);
    dstEndDateLayout.setOnClickListener (new DstClickListener (7));
    dstEndDateSummary = (TextView) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.text_summary_dstEndDate);
    
    // Cleared so that tapping the date field on its own does not chain into the time picker.
    manualDatePending = false;

    manualDateView.setOnClickListener (v -> onManualDateClicked(v));
    manualTimeView.setOnClickListener (v -> onManualTimeClicked(v));
    
    // disable manual date/time controls until radio button selected
    manualDateView.setEnabled (false);
    manualTimeView.setEnabled (false);

    manualTimeView.setText("");
    manualDateView.setText("");

    // DST enabled by default

    originalDstEnabled = true;
    dstEnabled = true;

    // An anonymous subclass whose initializer block sets the defaults: week 2, weekday 0, month 3
    // to week 1, weekday 0, month 11.
    originalDstSettings = new DaylightSavingSettings(getContext())
    {{
      setStartWeek (2);
      setStartWeekday (0);
      setStartMonth (3);
      
      setEndWeek (1);
      setEndWeekday (0);
      setEndMonth (11);
    }};
    // The working copy starts equal to the baseline, so updateDstChangeState reports no change
    // until a picker writes into it.
    dstSettings = originalDstSettings.clone();
    
    RadioButton manualRadio = (RadioButton) view.findViewById (com.weldelio.eng.polarafieldservice.R.id.radio_manual);
    manualRadio.setOnCheckedChangeListener((b, c) -> onManualToggled(b, c));
    
    // The listener is attached after the defaults are set, so no toggle event fires during setup.
    dstSwitch.setOnCheckedChangeListener ((b, c) -> onDstToggled(b, c));

    return view;
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    Log.d (logTag, "onOptionsItemSelected");

    int id = item.getItemId ();

    switch (id)
    {
      case com.weldelio.eng.polarafieldservice.R.id.menuItem_1:
        refreshUnitTime ();
        break;
        
      case com.weldelio.eng.polarafieldservice.R.id.menuItem_2:
        setTime ();
        break;
        
      case com.weldelio.eng.polarafieldservice.R.id.menuItem_3:
        saveSettings ();
        break;
    }
    
    // Returning true marks any selected item as handled here, including ids outside the three
    // cases.
    return true;
  }

  @Override
  public void onPause ()
  {
    super.onPause ();
    
    Log.d (logTag, "onPause();");
    
    // no more clock ticks...
    uiHandler.removeCallbacks (clockTicker);
  }
  
  @Override
  public void onResume ()
  {
    super.onResume ();
    
    Log.d (logTag, "onResume();");
    
    // Locks first, so a missing argument, binder or DeviceManager leaves the menu disabled and
    // refreshUnitTime, saveSettings and updateDstChangeState return early.
    setLocked (true);
    
    Bundle args = getArguments();
    
    if (args != null)
    {
      BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder ("BUNDLED_SERVICE");
      if (binder != null)
      {
        deviceManager = binder.getService ().getDeviceManager ();
        if (deviceManager != null)
        {
          setLocked (false);
        }
      }
    }
    
    // The local clock restarts from the phone's current time, and the unit time is cleared until
    // refreshUnitTime's reply arrives.
    localTime = Calendar.getInstance ();
    
    unitTime = null;
  
    manualCalendar = Calendar.getInstance ();
  
    localTimeView.setText(formatTime(localTime));
    
    // Starts the ticker that onPause stopped.
    uiHandler.postDelayed (clockTicker, 1000);

    // Redraws the summaries from the working values. These calls leave the change flags untouched
    // while locked.
    updateDstEnableSummary(dstEnabled);
    updateDstSummaries(dstSettings);
    
    updateDstChangeState();
    
    if (! locked)
    {
      // Only reached when a DeviceManager was found; the reply arrives through onUnitTimeLoaded.
      refreshUnitTime ();
    }
  }

  //---------------------------------------------------------------------------
  
  private void applyWeekSelection (int pickerType, Bundle result)
  {
    switch (pickerType)
    {
      case 6:
        {
          // If the result bundle lacks a key, the same defaults as the onCreateView baseline are
          // used, so a missing value reads as the default rule.
          int dstStartWeek = result.getInt ("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.week", 2);
          int dstStartDay = result.getInt ("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.day", 0);
          int dstStartMonth = result.getInt ("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.month", 3);
  
          dstSettings.setStartWeek (dstStartWeek);
          dstSettings.setStartWeekday (dstStartDay);
          dstSettings.setStartMonth (dstStartMonth);
  
          dstStartDateSummary.setText (dstSettings.formatStartDate ());
        }
        break;
  
      case 7:
        {
          int dstEndWeek = result.getInt ("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.week", 1);
          int dstEndDay = result.getInt ("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.day", 0);
          int dstEndMonth = result.getInt ("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.month", 11);
         
          dstSettings.setEndWeek (dstEndWeek);
          dstSettings.setEndWeekday (dstEndDay);
          dstSettings.setEndMonth (dstEndMonth);
  
          dstEndDateSummary.setText (dstSettings.formatEndDate ());
        }
        break;
    }

    // A choice that restores the baseline values clears the change flag again, because the
    // comparison uses equals and does not track whether anything was touched.
    updateDstChangeState();
  }
  
  //---------------------------------------------------------------------------
  
  private void tickClock ()
  {
    // Calendar.add carries over into larger fields, so a time at 59 seconds moves to the next
    // minute with 00 seconds.
    if (unitTime != null)
    {
      unitTime.add (Calendar.SECOND, 1);
    }

    if (localTime != null)
    {
      localTime.add (Calendar.SECOND, 1);
    }
    
    Activity activity = getActivity();
    if (activity != null)
    {
      // The ticker runs on the main looper, so runOnUiThread executes this update immediately on
      // the current thread.
      activity.runOnUiThread (() -> updateTimeDisplays());
    }
  }

  //---------------------------------------------------------------------------
  
  private void setMenuItemsEnabled (boolean on)
  {
    if (menu != null)
    {
      MenuItem menuItem;
      
      menuItem = menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_1);
      if (menuItem != null)
      {
        // Enabling also turns on the hidden save item regardless of the change flags;
        // updateDstChangeState is what ties that item to actual edits.
        menuItem.setEnabled (on);
      }

      menuItem = menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_3);
      if (menuItem != null)
      {
        menuItem.setEnabled (on);
      }

      menuItem = menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_2);
      if (menuItem != null)
      {
        menuItem.setEnabled (on);
      }
    }
  }

  private void setLocked (boolean on)
  {
    locked = on;
    
    // The lock and the menu move together, so an unlocked screen starts with its menu enabled.
    setMenuItemsEnabled (! locked);
  }
  
  //---------------------------------------------------------------------------
  
  private void updateDstSummaries (DaylightSavingSettings settings)
  {
    // With null settings the summaries keep their text, but the change state is still recomputed.
    if (settings != null)
    {
      dstStartDateSummary.setText (settings.formatStartDate ());
      dstEndDateSummary.setText (settings.formatEndDate ());
    }
    
    updateDstChangeState();
  }

  private void updateDstEnableSummary (boolean enabled)
  {
    dstEnableSummary.setText (getResources ().getString (enabled ? com.weldelio.eng.polarafieldservice.R.string.enabled : com.weldelio.eng.polarafieldservice.R.string.disabled));

    updateDstChangeState();
  }
 
  private void saveSettings ()
  {
    if (locked)
    {
      return;
    }
    
    // The session is ended in handleSaveResult, reached through onSaveResponse.
    busySpinnerListener.onSessionStart ();
    setMenuItemsEnabled (false);
    
    TransmissionBundle bundle = new TransmissionBundle ();

    // The snapshot is taken before the bundle is built, so the requests and the later parsing use
    // the same flags.
    sentDstEnableChanged = dstEnableChanged;
    sentDstSettingsChanged = dstSettingsChanged;
    sentDstEnabled = dstEnabled;
    sentDstSettings = dstSettings.clone();

    if (sentDstEnableChanged)
    {
      // With no changes, the bundle is enqueued with no transmissions; the menu item is normally
      // disabled in that case by updateDstChangeState.
      bundle.addTransmission (deviceManager.requestSetDstSetting (sentDstEnabled));
    }
    if (sentDstSettingsChanged)
    {
      bundle.addTransmission (deviceManager.requestSetSntpDevice (sentDstSettings));
    }
    
    bundle.setListener (responses -> onSaveResponse(responses));

    deviceManager.enqueueBundle (bundle);
  }

  private void showSaveResult (StatusCode scE, StatusCode scS)
  {
    int lengthText = Toast.LENGTH_SHORT;
    String text;

    // Only on full success do the sent values become the baseline; after any failure the edits
    // stay marked as changed so they can be saved again.
    if (scE.isSuccess () && scS.isSuccess ())
    {
      text = "Settings successfully updated.";

      if (sentDstEnableChanged)
      {
        originalDstEnabled = sentDstEnabled;
      }

      if (sentDstSettingsChanged)
      {
        originalDstSettings = sentDstSettings.clone();
      }

      // Any edit made while the save was in flight still differs from the new baseline and keeps
      // the save item enabled.
      updateDstChangeState();
    }
    else
    {
      lengthText = Toast.LENGTH_LONG;
      
      // Names each failed part. For example, if both fail the text is "DST Enable, DST Settings
      // failed to set."
      StringBuilder sb = new StringBuilder ();
      
      if (! scE.isSuccess ())
      {
        sb.append ("DST Enable");
      }
      
      if (! scS.isSuccess ())
      {
        if (sb.length () > 0)
        {
          sb.append (", ");
        }
        sb.append ("DST Settings");
      }
      sb.append (" failed to set.");
      
      text = sb.toString ();
    }
    
    Toast toast = Toast.makeText (getContext(), text, lengthText);
    toast.show ();
  }

  //---------------------------------------------------------------------------
  
  private void setTime ()
  {
    busySpinnerListener.onSessionStart ();
    setMenuItemsEnabled (false);

    // In synchronize mode, the phone's time at the moment of sending is used, not the ticking
    // localTime.
    Calendar cal = (synchronizeRadio.isChecked()) ? Calendar.getInstance () : manualCalendar;

    TransmissionBundle bundle = new TransmissionBundle ();

    bundle.addTransmission (deviceManager.requestSetTimeDate (cal.getTime ()));
    bundle.setListener (responses -> onSetTimeResponse(responses));

    deviceManager.enqueueBundle (bundle);
  }

  private void showSetTimeResult (StatusCode sc)
  {
    int lengthText = Toast.LENGTH_SHORT;
    String text;

    // The comparison is with StatusCode.Success itself, unlike showSaveResult, which asks
    // isSuccess.
    if (sc == StatusCode.Success)
    {
      text = "Date/Time successfully set.";

      // On success, the time is read back from the unit; a new busy session starts and is ended by
      // onUnitTimeUpdated.
      TransmissionBundle bundle = new TransmissionBundle ();

      bundle.addTransmission (deviceManager.requestTimeDate ());
      bundle.setListener (responses -> onUnitTimeReloaded(responses));

      busySpinnerListener.onSessionStart ();
      setMenuItemsEnabled (false);

      deviceManager.enqueueBundle (bundle);
    }
    else
    {
      lengthText = Toast.LENGTH_LONG;

      // The status name appears in the message, for example "Error setting Date/Time (Success)"
      // would never occur because that case takes the branch above.
      text = "Error setting Date/Time (" + sc.name () + ")";
    }
    
    Toast toast = Toast.makeText (getContext(), text, lengthText);
    toast.show ();
  }

  //---------------------------------------------------------------------------
  
  private void updateDstChangeState ()
  {
    // While locked, the flags keep their previous values and the save item is not touched.
    if (locked)
    {
      return;
    }

    // If either settings object is null, the rules are treated as unchanged; otherwise
    // DaylightSavingSettings.equals decides.
    dstSettingsChanged = (originalDstSettings != null && dstSettings != null) ? ! originalDstSettings.equals(dstSettings) : false;
    dstEnableChanged = originalDstEnabled != dstEnabled;
    
    // enable/disable the save settings button based on changes to DST settings
    if (menu != null)
    {
      MenuItem menuItem = menu.findItem (com.weldelio.eng.polarafieldservice.R.id.menuItem_3);
      if (menuItem != null)
      {
        // The save item is enabled when either the rules or the enable flag differs from its
        // baseline.
        menuItem.setEnabled (dstSettingsChanged || dstEnableChanged);
      }
    }
  }
  //---------------------------------------------------------------------------

  private void refreshUnitTime ()
  {
    if (locked)
    {
      return;
    }
    
    // The session is ended by onUnitTimeUpdated after onUnitTimeLoaded parses the reply.
    busySpinnerListener.onSessionStart ();
    setMenuItemsEnabled (false);
    
    TransmissionBundle bundle = new TransmissionBundle ();
    
    bundle.addTransmission (deviceManager.requestTimeDate ());

    bundle.setListener (responses -> onUnitTimeLoaded(responses));
    
    deviceManager.enqueueBundle (bundle);
  }

  //---------------------------------------------------------------------------
  
  private void setUnitTime (Calendar value, Boolean dstEnabled)
  {
    // The field is set on the calling thread; only the view and switch updates move to the UI
    // thread.
    unitTime = value; // may be null (if data not available)
    
    Activity activity = getActivity();
    if (activity != null)
    {
      // Both callers in this class pass null for dstEnabled, so this path leaves the DST switch
      // unchanged.
      activity.runOnUiThread (() -> onUnitTimeUpdated(dstEnabled));
    }
  }
  
  //---------------------------------------------------------------------------
  
  private String formatTime (Calendar calendar)
  {
    // Null gives empty text, which is what unitTimeView shows until the unit answers.
    return (calendar != null) ? dateTimeFormat.format(calendar.getTime ()) : "";
  }
}
