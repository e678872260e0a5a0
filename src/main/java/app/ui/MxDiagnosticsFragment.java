/*
 * Shows a connected device's name, serial numbers and firmware versions, and sends rename, reset,
 * info and serial-number requests through the DeviceManager taken from the bound service. Each
 * request goes out as a TransmissionBundle whose listener calls a post method; that method moves
 * the work to the UI thread with runOnUiThread, and an apply or handle method then parses the
 * reply with the same manager. The disconnected flag, set through setBusy, gates the rename,
 * reset, name-refresh and serial requests. onResume must run first, because it fills the network
 * field and the labels. The host activity must implement DeviceCallback and CompletionListener,
 * which onAttach checks.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;
import app.model.SerialNumber;

import app.ble.DeviceManager;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.SingleTextInputDialog;

import app.firmware.ButtonInfo;
import app.firmware.CompletionListener;
import app.firmware.DeviceCallback;
import app.firmware.HealthLogExporter;
import app.firmware.UnitInfo;

import firmware.manifest.FirmwareVersions;

import java.util.ArrayList;

public class MxDiagnosticsFragment extends BaseFragment implements HealthLogExporter.ExportListener
{
   // =================================================================================================
   // private data:
   // =================================================================================================
   private static final String TAG = MxDiagnosticsFragment.class.getSimpleName();

   /**
    * Set in onResume from the bound service; it stays unset if the arguments, binder or manager
    * are missing.
    */
   private DeviceManager network;
   /**
    * Receives onComplete after a name read back from the device has been applied.
    */
   private CompletionListener refreshListener;
   /**
    * Gets onSessionStart and onSessionEnd around the requests that show progress.
    */
   private DeviceCallback busyListener;
   /**
    * Starts true so every action is refused until onResume reaches a device manager.
    */
   private boolean disconnected = true;

   private TextView nameText;
   private TextView unitSerialText;
   private TextView pcbSerialText;
   private TextView bootloaderText;
   private TextView softDeviceText;
   private TextView appVersionText;
   private Button rebootButton;
   private Button viewInfoButton;
   private Button renameButton;

   // =================================================================================================
   // public methods:
   // =================================================================================================
   public static MxDiagnosticsFragment newInstance(BluetoothLeService.LocalBinder binder)
   {
      MxDiagnosticsFragment fragment = new MxDiagnosticsFragment();
      Bundle args = new Bundle();

      // onResume reads the binder back with the same "BUNDLED_SERVICE" key, so the two strings
      // must match.
      args.putBinder("BUNDLED_SERVICE", binder);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onAttach(@NonNull Context context)
   {
      super.onAttach(context);

      // Both casts target the same object from getActivity(). Each has its own message so the missing
      // interface is named.
      try
      {
         busyListener = (DeviceCallback) getActivity();
      }
      catch (ClassCastException castException)
      {
         throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
      }

      try
      {
         // The cast throws unless the activity also implements CompletionListener.
         refreshListener = (CompletionListener) getActivity();
      }
      catch (ClassCastException castException)
      {
         throw new ClassCastException(context + " must implement RefreshButtonInfoListener.");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // The views found here are used by onResume and by every reply handler, so onCreateView must
      // run before any of them.
      View view = inflater.inflate(R.layout.fragment_mx_diagnostics, container, false);
      nameText = view.findViewById(R.id.text_name);
      unitSerialText = view.findViewById(R.id.text_unit_serial_number);
      pcbSerialText = view.findViewById(R.id.text_pcb_serial_number);
      rebootButton = view.findViewById(R.id.button_reboot_pbs);
      viewInfoButton = view.findViewById(R.id.button_view_info);
      bootloaderText = view.findViewById(R.id.text_bootladerVersion);
      softDeviceText = view.findViewById(R.id.text_softDeviceVersion);
      appVersionText = view.findViewById(R.id.text_applicationVersion);

      renameButton = view.findViewById(R.id.button_rename);
      renameButton.setOnClickListener(this::onRenameClick);
      viewInfoButton.setOnClickListener(this::onViewInfoClick);
      rebootButton.setOnClickListener(this::onRebootClick);

      return view;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      Log.d(TAG, "onResume();");

      // Marks the screen disconnected and disables the buttons; if any lookup below yields null,
      // the screen stays in that state.
      setBusy(true);
      final Bundle args = getArguments();
      if (args != null)
      {
         final BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
         if (binder != null)
         {
            final BluetoothLeService service = binder.getService();
            network = service.getDeviceManager();

            if (network != null)
            {
               setBusy(false);
               final UnitInfo hostState = network.getHostDeviceState();

               // Each host value may be null; a label is set only when its value is present, and
               // otherwise keeps its layout text.
               final String name = hostState.getName();
               final FirmwareVersions version = hostState.getLink();
               final SerialNumber serialNumber = hostState.getConfig();

               if (name != null)
               {
                  nameText.setText(name);
               }

               if (version != null)
               {
                  String bootVers, sdVers, appVers;
                  // Each firmware label shows its version number with a "v" prefix.
                  bootloaderText.setText(bootVers = "v" + version.getBlVersion());
                  softDeviceText.setText(sdVers = "v" + version.getSdVersion());
                  appVersionText.setText(appVers = "v" + version.getAppVersion());
               }

               if (serialNumber != null)
               {
                  unitSerialText.setText(serialNumber.getValue());
               }

               // Shows "--" until the serial reply requested by rebootPbs fills this label.
               pcbSerialText.setText("--");
               // Must come after setBusy(false), or its disconnected check returns early and no
               // serial request is sent.
               rebootPbs();
            }
         }
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      Log.d(TAG, "onPause();");
   }

   @Override
   public String getSubtitle()
   {
      return "";
   }

   @Override
   public void onExportReady(String deviceName, String deviceInfo)
   {
      // Closes the busy session opened in requestInfo before showing the exported text in a
      // dialog.
      busyListener.onSessionEnd();
      displayInfo(deviceInfo);
   }

   private void onViewInfoClick(View clickedView)
   {
      requestInfo();
   }

   private void onRebootClick(View clickedView)
   {
      fetchDeviceInfo();
   }

   private void onRenameClick(View clickedView)
   {
      showRenameDialog();
   }

   private void requestInfo()
   {
      final Context context = getContext();
      final CallCode callCode = CallCode.PEDESTRIAN_62;

      if (context == null)
      {
         return;
      }

      // Unlike the other requests, this one goes through HealthLogExporter, which reports back
      // through onExportReady on this fragment.
      busyListener.onSessionStart();

      final String deviceName = "Info";
      final HealthLogExporter exporter = new HealthLogExporter(context, network, this, deviceName);
      exporter.startExport(callCode);
   }

   private void showRenameDialog()
   {
      // The input dialog allows at most 3 characters and opens with the current name filled in.
      final int maxChars = 3;
      DialogFragment fragment = SingleTextInputDialog.newInstance(R.string.rename_pbs, maxChars, nameText.getText().toString());

      FragmentManager manager = getParentFragmentManager();
      // The listener is keyed by this request key and tied to this fragment's lifecycle;
      // onRenameResult then reads the typed name from the result bundle.
      manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", MxDiagnosticsFragment.this, this::onRenameResult);
      fragment.show(manager, null);
   }

   private void onRenameResult(@NonNull final String requestKey, @NonNull final Bundle result)
   {
      final String name = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");

      // A missing name in the result means no rename request is sent.
      if(name != null)
      {
         renamePbs(name);
      }
   }

   private void renamePbs(final String newName)
   {
      if(disconnected) return;

      final CallCode callCode = CallCode.PEDESTRIAN_62;
      // The busy session and the disabled buttons are both undone only in showRenameResult, once
      // the reply arrives.
      busyListener.onSessionStart();
      setButtonsEnabled(false);

      final TransmissionBundle transmissionBundle = new TransmissionBundle();
      transmissionBundle.addTransmission(network.requestSetPbsName(callCode, newName));
      // The listener captures newName so the reply can be checked against the requested name.
      transmissionBundle.setListener(response -> postRename(newName, response));
      network.enqueueBundle(transmissionBundle);
   }

   private void postRename(String newName, ArrayList setNameResponse)
   {
      final Activity activity = getActivity();
      if(activity != null)
      {
         // If the fragment is no longer attached, activity is null and the reply is dropped.
         activity.runOnUiThread(() -> applyRename(setNameResponse, newName));
      }
   }

   private void applyRename(ArrayList setNameResponse, String newName)
   {
      // getSetPbsNameResult receives both the reply and the requested name to produce the status.
      final StatusCode statusCode = network.getSetPbsNameResult(setNameResponse, newName);
      showRenameResult(statusCode);
   }

   private void showRenameResult(final StatusCode statusCode)
   {
      busyListener.onSessionEnd();
      setButtonsEnabled(true);

      String toastText;
      if(statusCode == StatusCode.Success)
      {
         toastText = "Successfully renamed PBS.";
         Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
         // On success, refreshInfo reads the name back from the device and opens a new busy
         // session for that request.
         refreshInfo();
      }
      else
      {
         toastText = "Failed to rename device (" + statusCode.name() + ").";
         Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
      }
   }

   private void fetchDeviceInfo()
   {
      if(disconnected) return;

      CallCode callCode = CallCode.PEDESTRIAN_62;
      TransmissionBundle bundle = new TransmissionBundle();
      // Sends a reset request; only a Success reply leads disconnectOnSuccess to call
      // network.reset().
      bundle.addTransmission(network.requestResetDevice(callCode));
      bundle.setListener(this::postResetResult);
      network.enqueueBundle(bundle);
   }

   private void postResetResult(ArrayList response)
   {
      final Activity activity = getActivity();
      if(activity != null)
      {
         activity.runOnUiThread(() -> handleDisconnectResult(response));
      }
   }

   private void handleDisconnectResult(ArrayList response)
   {
      StatusCode statusCode = network.getResetResult(response);
      disconnectOnSuccess(statusCode);
   }

   private void disconnectOnSuccess(StatusCode statusCode)
   {
      // Any status other than Success is ignored, with no message to the user.
      if(statusCode == StatusCode.Success)
      {
         Log.d(TAG, "disconnect();");
         network.reset();
      }
   }

   private void setButtonsEnabled(boolean value)
   {
      rebootButton.setEnabled(value);
      renameButton.setEnabled(value);
      viewInfoButton.setEnabled(value);
   }

   private void setBusy(boolean busy)
   {
      // disconnected mirrors busy: true disables all three buttons and makes the gated request
      // methods return at once.
      disconnected = busy;
      setButtonsEnabled(!busy);
   }

   private void displayInfo(final String info)
   {
      Log.d(TAG, info);
      final Context context = getContext();
      final Activity activity = getActivity();
      if (context != null && activity != null)
      {
         activity.runOnUiThread(() -> buildInfoDialog(context, info, activity));
      }
   }

   private static void buildInfoDialog(Context context, final String info, Activity activity)
   {
      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
      android.app.AlertDialog dialogInstance = builder
            .setTitle(R.string.info)
            .setMessage(info)
            .setNegativeButton("Close", null)
            .setNeutralButton("Copy", (dialog, which) -> copyInfoToClipboard(activity, info, dialog, which))
            .setIcon(android.R.drawable.ic_dialog_info).show();
      // The message view is looked up only after show(), and its text is shrunk to size 10 to fit
      // long info text.
      TextView textView = (TextView) dialogInstance.findViewById(android.R.id.message);
      textView.setTextSize(10.0F);
   }

   private static void copyInfoToClipboard(Activity activity, final String info, DialogInterface dialog, final int which)
   {
      final ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
      final ClipData clipData = ClipData.newPlainText("Device Info", info);
      // The clipboard manager may be null, in which case nothing is copied; the toast is shown
      // either way.
      if(clipboardManager != null)
      {
         clipboardManager.setPrimaryClip(clipData);
      }
      Toast.makeText(activity, "Info copied to clipboard.", Toast.LENGTH_SHORT).show();
   }

   private void refreshInfo()
   {
      if(disconnected) return;

      busyListener.onSessionStart();
      setButtonsEnabled(false);

      final CallCode callCode = CallCode.PEDESTRIAN_62;

      final TransmissionBundle bundle = new TransmissionBundle();
      bundle.addTransmission(network.requestPbsName(callCode));
      bundle.setListener(this::postNameFromDevice);
      network.enqueueBundle(bundle);
   }

   private void postNameFromDevice(ArrayList nameFromDeviceResponse)
   {
      final Activity activity = getActivity();
      if(activity != null)
      {
         activity.runOnUiThread(() -> applyNameFromDevice(nameFromDeviceResponse));
      }
   }

   private void applyNameFromDevice(ArrayList nameFromDeviceResponse)
   {
      String pbsName = network.parsePbsName(nameFromDeviceResponse);
      updateName(pbsName);
   }

   private void updateName(String pbsName)
   {
      busyListener.onSessionEnd();
      setButtonsEnabled(true);

      // The name is stored on the active button and shown only when there is one; otherwise
      // neither the label nor refreshListener is updated, though the busy session has already
      // ended.
      final ButtonInfo button = network.getActiveBleButton();
      if(button != null)
      {
         button.withName(pbsName);
         nameText.setText(pbsName);
         refreshListener.onComplete();
      }
   }

   private void rebootPbs()
   {
      if(disconnected) return;

      final CallCode callCode = CallCode.PEDESTRIAN_62;

      final TransmissionBundle bundle = new TransmissionBundle();
      // The byte 1 argument is passed to requestSerialNumber as it stands.
      bundle.addTransmission(network.requestSerialNumber(callCode, (byte)1));
      bundle.setListener(this::postSerialNumber);
      network.enqueueBundle(bundle);
   }

   private void postSerialNumber(ArrayList response)
   {
      final Activity activity = getActivity();
      if(activity != null)
      {
         activity.runOnUiThread(() -> applySerialNumber(response));
      }
   }

   private void applySerialNumber(ArrayList deviceSerialNumberResponse)
   {
      String pbsSerialNumber = network.parseSerialNumber(deviceSerialNumberResponse);
      // The parsed serial is written to the PCB serial label through setNameText.
      setNameText(pbsSerialNumber);
   }

   private void setNameText(String newNameText)
   {
      pcbSerialText.setText(newNameText);
   }
}
