/*
 * Runs network tests between the host and a chosen button. A switch puts the host into test mode,
 * a spinner picks a button from the device manager's list, and each run adds a NetworkStats row to
 * a RecyclerView adapter. Those rows can be exported as a CSV file and shared through an intent.
 * Each TransmissionBundle listener hands its reply to the UI thread with runOnUiThread before it
 * is parsed. The disconnected flag and the switch state decide together which controls are
 * enabled. setTestMode lets a caller offer to leave test mode before a continuation runs.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.SerialNumber;

import app.ble.DeviceManager;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.NetworkStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlcNetworkTestFragment extends BaseFragment
{
   public static final String TAG = PlcNetworkTestFragment.class.getSimpleName();

   private DeviceCallback busyListener;
   private DeviceManager deviceManager;
   private NetworkTestAdapter resultAdapter;
   private Spinner pbsSpinner;
   private Button runTestButton;
   private SwitchCompat testModeSwitch;
   /**
    * Starts false, but onResume sets it true before looking for a device manager.
    */
   private boolean disconnected;

   /**
    * The binder travels in the argument bundle under "BUNDLED_SERVICE". onResume reads it back with the
    * same key, so the two strings must stay in step.
    */
   public static PlcNetworkTestFragment newInstance(BluetoothLeService.LocalBinder binder)
   {
      final PlcNetworkTestFragment fragment = new PlcNetworkTestFragment();

      final Bundle args = new Bundle();
      args.putBinder("BUNDLED_SERVICE", binder);
      fragment.setArguments(args);

      return fragment;
   }

   @Override
   public void onAttach(@NonNull Context context)
   {
      super.onAttach(context);
      // The cast fails unless the object from getActivity() implements DeviceCallback. Rethrowing gives a
      // message that names the context instead of a bare cast error.
      try
      {
         busyListener = (DeviceCallback) getActivity();
      }
      catch (final ClassCastException castException)
      {
         throw new ClassCastException(context.toString() + " must implement BusySpinnerActivationListener.");
      }
   }

   @Override
   public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater)
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      inflater.inflate(R.menu.menu_three_item, menu);
      // Reuses a three-item menu: item 1 exports, item 2 clears the results, and item 3 is hidden.
      menu.findItem(R.id.menuItem_1).setTitle(R.string.export_test_data);
      menu.findItem(R.id.menuItem_2).setTitle(R.string.clear_test_data);
      menu.findItem(R.id.menuItem_3).setVisible(false);

      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(@NonNull MenuItem item)
   {
      // Handle action bar item clicks here.

      final int id = item.getItemId();

      if (id == R.id.menuItem_1)
      {
         exportTestData();
      }
      else if (id == R.id.menuItem_2)
      {
         resultAdapter.clear();
      }

      // Returns true for every item, including ones matched by neither branch.
      return true;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      Log.d(TAG, "onResume called");
      // Sets disconnected and disables the controls until a device manager is found below.
      setDisconnected(true);

      final Bundle args = getArguments();
      if (args != null)
      {
         final BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
         if (binder != null)
         {
            final BluetoothLeService bleService = binder.getService();
            deviceManager = bleService.getDeviceManager();
            if (deviceManager != null)
            {
               setDisconnected(false);
            }
         }
      }

      // The spinner lists deviceManager.getButtons() in order, so a spinner position is also an
      // index into that list, which runPlcTest relies on.
      if (!disconnected)
      {
         final ArrayAdapter<ButtonInfo> spinnerAdapter = new ArrayAdapter<ButtonInfo>(getContext(), android.R.layout.simple_spinner_dropdown_item, deviceManager.getButtons())
         {
            // Centers the row text both horizontally and vertically, for the closed spinner and
            // for its dropdown rows.
            View centerText(View view)
            {
               final TextView spinnerText = view.findViewById(android.R.id.text1);
               spinnerText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
               spinnerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

               return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parentView)
            {
               return centerText(super.getDropDownView(position, convertView, parentView));
            }

            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parentView)
            {
               return centerText(super.getView(position, convertView, parentView));
            }
         };

         spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         pbsSpinner.setAdapter(spinnerAdapter);
         // Selection goes back to the first button on every resume.
         pbsSpinner.setSelection(0);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
      // fragment.
      setHasOptionsMenu(true);  // Views include options menu

      final View v = inflater.inflate(R.layout.fragment_plc_network_test, container, false);

      // Setup recycler view
      final RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
      pbsSpinner = v.findViewById(R.id.spinner_pbs);
      runTestButton = v.findViewById(R.id.button_run_plc_test);
      runTestButton.setOnClickListener(this::onRunTestClick);
      testModeSwitch = v.findViewById(R.id.switch_enable);
      // showSetTestModeResult detaches and reattaches this listener, so it can revert the switch
      // without sending a request.
      testModeSwitch.setOnCheckedChangeListener(this::onTestModeToggled);

      resultAdapter = new NetworkTestAdapter(getContext());
      recyclerView.setAdapter(resultAdapter);
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      recyclerView.setItemAnimator(new DefaultItemAnimator());

      return v;
   }

   @Override
   public String getSubtitle()
   {
      return "2-Wire";
   }

   void exportTestData()
   {
      final Context context = getContext();
      if (context != null)
      {
         final String resultReport = resultAdapter.buildReport();

         // A null report means the adapter holds nothing to export.
         if (resultReport == null)
         {
            Toast.makeText(context, "No data to export.", Toast.LENGTH_SHORT).show();
            return;
         }

         final Locale locale = Locale.US;
         // hh is a 12-hour clock and the trailing a adds the AM/PM marker, which keeps morning and
         // evening names apart.
         final String nowTimestamp = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss_a", locale).format(new Date());
         String iccuSerialNumber = "";
         String exportedString = resultReport;

         // Without a host serial, no header line is added and the file name gets an empty serial
         // part, as in "iCCU__PLCTestData_<timestamp>.csv".
         final SerialNumber iccuDeviceSerialNumber = deviceManager.getHostDeviceInfo();
         if (iccuDeviceSerialNumber != null)
         {
            iccuSerialNumber = iccuDeviceSerialNumber.getValue();
            // Header row: "iCCU:", the serial with a leading apostrophe, an empty column, the
            // timestamp, then CRLF before the report.
            exportedString = "iCCU:,'" + iccuSerialNumber + ',' + ',' + nowTimestamp + "\r\n" + exportedString;
         }

         final String fileName = String.format(locale, "iCCU_%s_PLCTestData_%s.csv", iccuSerialNumber, nowTimestamp);

         try
         {
            ByteUtils.prepareCache(getContext());
            final File file = new File(context.getExternalCacheDir(), fileName);
            // The try-with-resources block closes the writer and stream before the file is handed
            // to the share intent.
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 final OutputStreamWriter writer = new OutputStreamWriter(outputStream))
            {
               writer.write(exportedString);
            }

            final Intent event = new Intent(Intent.ACTION_SEND);
            // Outside a binder call, getCallingUid returns this process's uid, so appName resolves
            // to this app's own package name.
            final int uid = Binder.getCallingUid();
            final PackageManager pm = context.getApplicationContext().getPackageManager();
            final String appName = pm.getNameForUid(uid);

            event.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws and control goes to the catch block.
            final Uri uri = FileProvider.getUriForFile(getContext(), "com.weldelio.eng.polarafieldservice", file);
            context.getApplicationContext().grantUriPermission(appName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d(TAG, "Action: " + event.getAction());
            event.setType("text/plain");

            event.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            event.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(event, "PLC Test Data Export"));
         }
         catch (final Exception e)
         {
            // Any failure while writing or sharing ends here, and a toast with the exception
            // message is posted on the UI thread.
            e.printStackTrace();
            final Activity activity = getActivity();
            if (activity != null)
            {
               activity.runOnUiThread(() -> showExportError(activity, e));
            }
         }
      }
   }

   private static void showExportError(Activity activity, Exception e)
   {
      Toast.makeText(activity, "Error exporting PLC Test Data: " + e.getMessage(), Toast.LENGTH_SHORT).show();
   }

   private void onRunTestClick(View clickedView)
   {
      runPlcTest();
   }

   private void onTestModeToggled(final CompoundButton switchView, final boolean testModeEnabled)
   {
      setTestModeEnabled(testModeEnabled);
   }

   private void onDisableTestModeConfirmed(@NonNull final Runnable onTestModeDisabled, DialogInterface dialog, final int which)
   {
      // Controls are disabled and a busy session opened before the request that turns test mode
      // off; runAfterBusy closes the session once the reply arrives.
      setControlsEnabled(false);
      busyListener.onSessionStart();

      final TransmissionBundle transmissionBundle = new TransmissionBundle();
      transmissionBundle.addTransmission(deviceManager.requestRunPlcMacNetworkTest(false));
      transmissionBundle.setListener(macNetworkEnableResponse ->
                                           postDisableTestModeResult(onTestModeDisabled, macNetworkEnableResponse));
      deviceManager.enqueueBundle(transmissionBundle);
   }

   private static void onDisableTestModeCancelled(@NonNull final Runnable onTestModeDisabled, DialogInterface dialog, final int which)
   {
      // Choosing No runs the continuation without sending any request.
      onTestModeDisabled.run();
   }

   private void postDisableTestModeResult(@NonNull Runnable onTestModeDisabled, ArrayList macNetworkEnableResponse)
   {
      final Activity activity = getActivity();
      if (activity != null)
      {
         // The continuation runs on the UI thread after the reply arrives; the reply's content is
         // not read here.
         activity.runOnUiThread(() -> runAfterBusy(onTestModeDisabled));
      }
   }

   private void runAfterBusy(@NonNull Runnable onTestModeDisabled)
   {
      busyListener.onSessionEnd();
      onTestModeDisabled.run();
   }

   public void setTestMode(final Runnable onTestModeDisabled)
   {
      // Offer to leave test mode before continuing
      if (testModeSwitch.isChecked())
      {
         final Context context = getContext();
         if (context != null)
         {
            new AlertDialog.Builder(context)
                  .setTitle("Confirm")
                  .setMessage("iCCU is still in test mode. Do you want to disable test mode now?")
                  .setIcon(R.drawable.ic_warning_yellow_24dp)
                  .setPositiveButton(R.string.yes, (dialog, which) -> onDisableTestModeConfirmed(onTestModeDisabled, dialog, which))
                  .setNegativeButton(R.string.no, (dialog, which) -> onDisableTestModeCancelled(onTestModeDisabled, dialog, which))
                  .show();
         }
      }
      else
      {
         onTestModeDisabled.run();
      }
   }

   void setTestModeEnabled(final boolean testModeEnabled)
   {
      // Toggles while disconnected send nothing.
      if (disconnected)
      {
         return;
      }

      setControlsEnabled(false);
      busyListener.onSessionStart();

      final TransmissionBundle transmissionBundle = new TransmissionBundle();
      transmissionBundle.addTransmission(deviceManager.requestRunPlcMacNetworkTest(testModeEnabled));
      transmissionBundle.setListener(this::postSetTestModeResult);
      deviceManager.enqueueBundle(transmissionBundle);
   }

   private void postSetTestModeResult(ArrayList setTestModeResponse)
   {
      final Activity activity = getActivity();
      if (activity != null)
      {
         activity.runOnUiThread(() -> showSetTestModeResult(setTestModeResponse, activity));
      }
   }

   private void showSetTestModeResult(ArrayList response, Activity activity)
   {
      busyListener.onSessionEnd();
      // Controls come back before the result is checked, so a failure below can still turn the
      // spinner off.
      setControlsEnabled(true);

      final StatusCode statusCode = deviceManager.getPlcNetworkResult(response);
      if (statusCode != StatusCode.Success)
      {
         Toast.makeText(activity, "Error while attempting to set test mode.", Toast.LENGTH_LONG).show();
         // On failure the switch is flipped back with its listener detached, so the flip sends no
         // second request. Example: turning the switch on fails, so it returns to off and the
         // spinner and run button are disabled.
         testModeSwitch.setOnCheckedChangeListener(null);
         testModeSwitch.setChecked(!testModeSwitch.isChecked());
         testModeSwitch.setOnCheckedChangeListener(this::onTestModeToggled);
         setSpinnerEnabled(false);
      }
   }

   void runPlcTest()
   {
      if(!disconnected)
      {
         if(deviceManager != null)
         {
            final List<ButtonInfo> buttons = deviceManager.getButtons();
            // The spinner position is checked against the current list size before it is used as
            // an index.
            if(buttons != null && pbsSpinner.getSelectedItemPosition() >= 0 && buttons.size() > pbsSpinner.getSelectedItemPosition())
            {
               final ButtonInfo selectedButton = buttons.get(pbsSpinner.getSelectedItemPosition());
               // Buttons without a name are skipped, since the name is needed later when the reply
               // is parsed.
               if(selectedButton != null && selectedButton.getName() != null)
               {
                  setControlsEnabled(false);
                  busyListener.onSessionStart();

                  final TransmissionBundle bundle = new TransmissionBundle();
                  // The button's secondary byte goes into the request, and is passed again when
                  // the reply is parsed.
                  bundle.addTransmission(deviceManager.requestPlcMacNetworkTestFor(selectedButton.getSecondaryByte()));
                  bundle.setListener(macNetworkTestResponse -> postRunTestResult(selectedButton, macNetworkTestResponse));
                  deviceManager.enqueueBundle(bundle);
               }
            }
         }
      }
   }

   private void postRunTestResult(ButtonInfo selectedButton, ArrayList macNetworkTestResponse)
   {
      final Activity activity = this.getActivity();
      if (activity != null)
      {
         activity.runOnUiThread(() -> showRunTestResult(macNetworkTestResponse, selectedButton, activity));
      }
   }

   private void showRunTestResult(ArrayList response, ButtonInfo selectedButton, Activity activity)
   {
      busyListener.onSessionEnd();
      setControlsEnabled(true);

      final NetworkStats networkTestResult = deviceManager.parseRunPlcMacNetworkTest(response, selectedButton.getName(), selectedButton.getSecondaryByte());
      // A null result means the reply could not be parsed, and only a toast is shown.
      if (networkTestResult != null)
      {
         resultAdapter.addItem(networkTestResult);
      }
      else
      {
         Toast.makeText(activity, "Communication error occurred with iCCU.", Toast.LENGTH_LONG).show();
      }
   }

   void setDisconnected(boolean disconnected)
   {
      this.disconnected = disconnected;
      setControlsEnabled(!disconnected);
   }

   private void setControlsEnabled(boolean enabled)
   {
      testModeSwitch.setEnabled(enabled);
      // The spinner and run button need both a live connection and test mode on. Example:
      // connected with the switch off leaves the switch enabled but the spinner and run button
      // disabled.
      setSpinnerEnabled(enabled && testModeSwitch.isChecked());
   }

   void setSpinnerEnabled(boolean enabled)
   {
      pbsSpinner.setEnabled(enabled);
      runTestButton.setEnabled(enabled);
   }
}
