/*
 * Shows and edits a device's wireless sync settings (enable flag, intersection ID, phase and
 * remote ped call) through a Bluetooth LE service whose binder is passed in the fragment
 * arguments. On resume it gets a DeviceManager from that binder and builds the device spinner. It
 * then checks the selected device's firmware version and reads the device's settings with a queued
 * TransmissionBundle, whose replies are parsed on the UI thread into the settings field. Taps on
 * the rows open dialogs whose results are written into settings, and the save menu item sends them
 * in another bundle and shows the outcome in a toast. Each settings read or write is wrapped in
 * the host's onSessionStart and onSessionEnd calls.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.CallCode;
import app.model.Version;

import app.ble.DeviceManager;
import app.ble.Protocol;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.SingleTextInputDialog;
import app.dialog.SliderDialog;
import app.dialog.ToggleSelectDialog;

import java.util.ArrayList;
import java.util.Locale;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.WirelessSync;

public class WirelessSyncFragment extends BaseFragment {
	private static final String TAG = WirelessSyncFragment.class.getSimpleName();

	private Spinner pbSpinner;
	private TextView offlineText;
	private View disabledForeground;

	private LinearLayout settingsLayout;
	private ImageButton enableInfoButton;
	private RelativeLayout enableLayout;
	private SwitchCompat enableSwitch;
	private TextView enableSummary;
	private ImageButton intersectionIdInfoButton;
	private RelativeLayout intersectionIdLayout;
	private TextView intersectionIdSummary;
	private ImageButton phaseInfoButton;
	private RelativeLayout phaseLayout;
	private TextView phaseSummary;
	private ImageButton remotePedCallInfoButton;
	private RelativeLayout remotePedCallLayout;
	private TextView remotePedCallSummary;

	/**
	 * Starts as true, so nothing is sent to the device until onResume finds a DeviceManager;
	 * setOffline also sets whether save is enabled.
	 */
	private boolean offline = true;
	/**
	 * True when the selected device's firmware is older than SignModeTable.modeSpecM; while it is
	 * true, setSaveEnabled keeps save disabled whatever it is asked to do.
	 */
	private boolean firmwareOutdated = false;
	/**
	 * The host activity, cast in onAttach; it is told when each device session starts and ends.
	 */
	private DeviceCallback listener;
	/**
	 * Null until onCreateOptionsMenu runs, so setSaveEnabled skips the menu before then.
	 */
	private Menu menu;

	/**
	 * Working copy that the dialogs edit and that save sends; a successful read replaces it
	 * completely. Phase is stored 1-based.
	 */
	private WirelessSync settings = new WirelessSync();
	private DeviceManager controller;

	/**
	 * Position in controller.getButtons(); -1 means no device, so getSelectedDevice returns null
	 * and reads, writes and firmware checks stop.
	 */
	private int selectedIndex;

	/**
	 * Sends a row tap to showEditDialog: 0 is enable, 1 intersection ID, 2 phase and 3 remote ped
	 * call, matching the wiring in onCreateView.
	 */
	private class RowClickListener implements View.OnClickListener {
		int index;

		private RowClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			showEditDialog(index);
		}
	}

	/**
	 * Uses the same index scheme as RowClickListener but opens the explanation dialog for that
	 * row.
	 */
	private class InfoClickListener implements View.OnClickListener {
		int index;

		private InfoClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			showInfoDialog(index);
		}
	}

	/**
	 * Only the save item does any work, yet true is returned for every item ID, so every item
	 * counts as handled.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected"); 
		switch (item.getItemId()) {
			case R.id.save:
				save();
				break;
		}
		return true;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement DeviceCallback; a failed cast is thrown again with
			// the context in the message, so attaching to any other activity fails at once.
			listener = (DeviceCallback)getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		// Starts offline so that a missing bundle, binder or DeviceManager leaves the fragment
		// offline with save disabled.
		setOffline(true);

		Bundle bundle = getArguments();
		BluetoothLeService.LocalBinder binder = null;
		if(bundle != null) {
			binder = (BluetoothLeService.LocalBinder)bundle.getBinder("BUNDLED_SERVICE");
			if (binder != null) {
				controller = binder.getService().getDeviceManager();
				if (controller != null)
					setOffline(false);
			}
		}

		// Must run before checkFirmware because it sets selectedIndex, which getSelectedDevice
		// depends on; with an empty button list it also switches back to offline.
		refreshDeviceList();

		if (!offline) {
			checkFirmware();
		} else {
			// Offline defaults are: disabled, ID 0, phase 1, ped call off. Phase 1 keeps
			// refreshSettingsViews from indexing the label array at -1.
			settings = WirelessSync.create(false, 0, (byte)1, false);
		}
	}

	/**
	 * The binder is stored in the arguments under the key that onResume reads, so a recreated
	 * fragment can find the service again.
	 */
	public static WirelessSyncFragment newInstance(BluetoothLeService.LocalBinder binder) {
		WirelessSyncFragment fragment = new WirelessSyncFragment();
		Bundle bundle = new Bundle();
		bundle.putBinder("BUNDLED_SERVICE", binder);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_wireless_sync, container, false);
		pbSpinner = view.findViewById(R.id.spinner_pbs);
		offlineText = view.findViewById(R.id.text_offline);
		disabledForeground = view.findViewById(R.id.disabledForeground);

		settingsLayout = view.findViewById(R.id.layout_settings);
		enableInfoButton = view.findViewById(R.id.button_enable_info);
		enableLayout = view.findViewById(R.id.layout_enable);
		enableSwitch = view.findViewById(R.id.switch_enable);
		enableSummary = view.findViewById(R.id.text_summary_enable);
		intersectionIdInfoButton = view.findViewById(R.id.button_intersection_id_info);
		intersectionIdLayout = view.findViewById(R.id.layout_intersection_id);
		intersectionIdSummary = view.findViewById(R.id.text_summary_intersection_id);
		phaseInfoButton = view.findViewById(R.id.button_phase_info);
		phaseLayout = view.findViewById(R.id.layout_phase);
		phaseSummary = view.findViewById(R.id.text_summary_phase);
		remotePedCallInfoButton = view.findViewById(R.id.button_remote_ped_call_info);
		remotePedCallLayout = view.findViewById(R.id.layout_remote_ped_call);
		remotePedCallSummary = view.findViewById(R.id.text_summary_remote_ped_call);

		enableInfoButton.setOnClickListener(new InfoClickListener(0));
		intersectionIdInfoButton.setOnClickListener(new InfoClickListener(1));
		phaseInfoButton.setOnClickListener(new InfoClickListener(2));
		remotePedCallInfoButton.setOnClickListener(new InfoClickListener(3));

		enableLayout.setOnClickListener(new RowClickListener(0));
		intersectionIdLayout.setOnClickListener(new RowClickListener(1));
		phaseLayout.setOnClickListener(new RowClickListener(2));
		remotePedCallLayout.setOnClickListener(new RowClickListener(3));

		// Every switch change, whether by the user or by refreshSettingsViews, goes through
		// onEnableChanged, which updates settings and hides the detail rows when sync is off.
		enableSwitch.setOnCheckedChangeListener(this::onEnableChanged);

		return view;
	}

	/**
	 * An unknown index returns without showing a dialog.
	 */
	private void showInfoDialog(int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		switch (index) {
			case 0:
				builder.setTitle(R.string.wireless_sync).setMessage(R.string.wireless_sync_info);
				break;
			case 1:
				builder.setTitle(R.string.intersection_id).setMessage(R.string.wireless_sync_intersection_id_info);
				break;
			case 2:
				builder.setTitle(R.string.wireless_sync_phase).setMessage(R.string.wireless_sync_phase_info);
				break;
			case 3:
				builder.setTitle(R.string.wireless_sync_remote_ped_call).setMessage(R.string.wireless_sync_remote_ped_call_info);
				break;
			default:
				return;
		}
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	private void showEditDialog(int index) {
		Log.d(TAG, "ItemTapped: " + index);
		// Defaults to iNav when there is no controller or no selection, so the plain numeric ID
		// dialog is used.
		DeviceManager.DeviceModel model = DeviceManager.DeviceModel.iNav;
		if (controller != null) {
			CallCode selected = getSelectedDevice();
			if (selected != null) {
				ButtonInfo buttonInfo = controller.getButtonFor(selected);
				model = buttonInfo.getModel();
			}
		}

		String requestCode = null;
		DialogFragment dialog = null;

		switch (index) {
			case 0: { // Enable
				// Flipping the switch fires onEnableChanged, which stores the new value in
				// settings before refreshSettingsViews reads it back, so the switch and settings
				// agree.
				enableSwitch.setChecked(!enableSwitch.isChecked());
				refreshSettingsViews();
				break;
			}
			case 1: { // Intersection ID
				requestCode = "com.weldelio.eng.fieldserviceforinavigator.singleTextInput";
				dialog = SingleTextInputDialog.newInstance(R.string.intersection_id, InputType.TYPE_CLASS_NUMBER, String.format(Locale.US, "%d", settings.getIntersectionId()));
				// Models other than iNav get a range-limited dialog from 0 to 0xFFFFFFFF, the full
				// unsigned 32-bit range.
				if (model != DeviceManager.DeviceModel.iNav)
					dialog = SingleTextInputDialog.newRangeInstance(R.string.intersection_id, String.format(Locale.US, "%d", settings.getIntersectionId()), 0, 0xFFFFFFFFL);
				break;
			}
			case 2: { // Phase
				requestCode = "com.weldelio.eng.fieldserviceforinavigator.sliderselect";
				String[] items = getResources().getStringArray(R.array.wireless_sync_phase_array);
				// The slider counts from 0 and the stored phase from 1: phase 3 opens the slider
				// at position 2, and applyDialogResult adds the 1 back.
				dialog = SliderDialog.newInstance(R.string.wireless_sync_phase, 0, items.length - 1, settings.getPhase() - 1, items);
				break;
			}
			case 3: { // Remote Ped Call
				requestCode = "com.weldelio.eng.fieldserviceforinavigator.toggleSelect";
				// Off is passed first and On second, which is why applyDialogResult treats value 1
				// as enabled.
				dialog = ToggleSelectDialog.newInstance(R.string.wireless_sync_remote_ped_call, getString(R.string.off), getString(R.string.on), settings.isPedCallEnabled(), false);
				break;
			}
		}
		if (dialog != null) {
			FragmentManager manager = getParentFragmentManager();
			// Registering again under the same request key replaces the earlier listener. The
			// lambda captures index so the result reaches the right field, and delivery follows
			// this fragment's lifecycle.
			manager.setFragmentResultListener(requestCode, WirelessSyncFragment.this, (s, b) -> onDialogResult(index, s, b));
			dialog.show(manager, null);
		}
	}

	private void onDialogResult(int index, String requestCode, Bundle result) {
		applyDialogResult(index, result);
	}

	private void onEnableChanged(CompoundButton compoundButton, boolean isOn) {
		Log.d(TAG, "mSwitch_Enable.onCheckedChanged(" + (isOn ? "On" : "Off") + ")");
		settings.setEnabled(isOn);
		enableSummary.setText(isOn ? R.string.on : R.string.off);
		settingsLayout.setVisibility(isOn ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns null when offline, when selectedIndex is -1 or past the end of the button list, or
	 * when that list entry is null.
	 */
	private CallCode getSelectedDevice() {
		CallCode selectedDevice = null;
		if (controller != null && selectedIndex >= 0 && selectedIndex < controller.getButtons().size()) {
			ButtonInfo selectedButtonInfo = controller.getButtons().get(selectedIndex);
			if (selectedButtonInfo != null) {
				selectedDevice = selectedButtonInfo.getLid();
			}
		}
		return selectedDevice;
	}

	private void fetchSettings() {
		if (offline) {
			return;
		}
		CallCode selectedDevice = getSelectedDevice();
		if (selectedDevice == null) {
			return;
		}
		// Matched by onSessionEnd in applyReadSettings; save stays disabled until the read
		// returns.
		listener.onSessionStart();
		setSaveEnabled(false);
		ButtonInfo buttonInfo = controller.getButtonFor(selectedDevice);

		TransmissionBundle bundle = new TransmissionBundle();
		bundle.addTransmission(controller.requestWirelessSync(selectedDevice));
		// Models other than iNav hold the intersection ID apart from the wireless sync record, so
		// a second request reads it; onSettingsRead parses it only for those models.
		if (buttonInfo.getModel() != DeviceManager.DeviceModel.iNav) {
			bundle.addTransmission(controller.requestIntersectionId(selectedDevice));
		}
		bundle.setListener(b -> postSettingsRead(buttonInfo, b));
		controller.enqueueBundle(bundle);
	}

	/**
	 * Despite its name, this parameter holds the row index, not the string request key.
	 */
	private void applyDialogResult(int requestCode, Bundle result) {
		switch (requestCode) {
			case 1:
				try {
					long id;
					String filename = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
					// A non-numeric or out-of-range string throws; the exception is caught and
					// printed, and the stored ID stays unchanged.
					id = Long.parseLong(filename);
					settings.setIntersectionId(id);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 2:
				try {
					int sliderValue = result.getInt("com.weldelio.eng.fieldserviceforinavigator.sliderselectvalue", 0);
					// Converts back to a 1-based phase: slider position 0 stores phase 1.
					settings.setPhase((byte)(sliderValue + 1));
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 3:
				int selectedValue = result.getInt("com.weldelio.eng.fieldserviceforinavigator.toggleSelect.value");
				settings.setPedCallEnabled((selectedValue == 1));
				break;
		}
		// Runs for every index, so the summaries match settings again even when parsing failed.
		refreshSettingsViews();
	}

	private void setOffline(boolean offline) {
		this.offline = offline;
		setSaveEnabled(!offline);
	}

	private void setSaveEnabled(boolean enabled) {
		MenuItem miSave = null;
		if (menu != null) {
			miSave = menu.findItem(R.id.save);
			if (miSave != null) {
				// An outdated-firmware flag overrides the requested state, so save stays disabled
				// for that device.
				if (firmwareOutdated)
					miSave.setEnabled(false);
				else
					miSave.setEnabled(enabled);
			}
		}
		// The device spinner follows the same state, so the user cannot switch devices while a
		// request is in progress.
		pbSpinner.setEnabled(enabled);
	}

	private void setControlsEnabled(boolean enabled) {
		// The overlay is visible exactly when the controls are disabled.
		int visibility = enabled ? View.GONE : View.VISIBLE;
		disabledForeground.setVisibility(visibility);

		enableInfoButton.setEnabled(enabled);
		enableLayout.setEnabled(enabled);
		enableSwitch.setEnabled(enabled);
		settingsLayout.setEnabled(enabled);
		intersectionIdInfoButton.setEnabled(enabled);
		intersectionIdLayout.setEnabled(enabled);
		phaseInfoButton.setEnabled(enabled);
		phaseLayout.setEnabled(enabled);
		remotePedCallInfoButton.setEnabled(enabled);
		remotePedCallLayout.setEnabled(enabled);
	}

	@Override public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_save_button, menu);
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;
		// The menu starts with save disabled; setOffline and the read and write handlers enable it
		// later.
		setSaveEnabled(false);
	}

	@Override
	public String getSubtitle() {
		return "Wireless Sync";
	}

	private void refreshSettingsViews() {
		enableSwitch.setChecked(settings.isEnabled());
		intersectionIdSummary.setText(String.format(Locale.US, "%d", settings.getIntersectionId()));
		// The index is phase - 1, so phase must lie between 1 and the array length;
		// applyReadSettings maps a read phase of 0 to 1 to keep this true.
		phaseSummary.setText(getResources().getStringArray(R.array.wireless_sync_phase_array)[settings.getPhase() - 1]);
		remotePedCallSummary.setText(settings.isPedCallEnabled() ? R.string.on : R.string.off);
	}

	private void applyReadSettings(WirelessSync read, long intersID) {
		// Ends the session begun in fetchSettings even when parsing returned null; in that case
		// settings and the views stay as they were.
		listener.onSessionEnd();
		setSaveEnabled(true);
		ButtonInfo buttonInfo = controller.getButtonFor(getSelectedDevice());
		if (read != null) {
			settings = new WirelessSync();
			settings.setEnabled(read.isEnabled());
			// For models other than iNav, the ID from the separate intersection ID reply replaces
			// the one inside the wireless sync record.
			if (buttonInfo.getModel() != DeviceManager.DeviceModel.iNav) {
				settings.setIntersectionId(intersID);
			} else {
				settings.setIntersectionId(read.getIntersectionId());
			}
			byte phase = read.getPhase();
			// A device that reports phase 0 is shown and stored as phase 1.
			settings.setPhase(phase == 0 ? 1 : phase);
			settings.setPedCallEnabled(read.isPedCallEnabled());
			refreshSettingsViews();
		}
	}

	private void refreshDeviceList() {
		offlineText.setText(R.string.offline);

		// Four cases follow. Offline hides the spinner. Bike-detect mode uses one device at index
		// 0 with no spinner. An empty button list forces offline. A non-empty list fills the
		// spinner.
		if (offline) {
			pbSpinner.setVisibility(View.INVISIBLE);
			offlineText.setVisibility(View.VISIBLE);
			selectedIndex = -1;
		} else if (controller.isBikeDetect()) {
			pbSpinner.setVisibility(View.GONE);
			offlineText.setVisibility(View.GONE);
			selectedIndex = 0;
		} else if (controller.getButtons().size() == 0) {
			pbSpinner.setVisibility(View.INVISIBLE);
			offlineText.setVisibility(View.VISIBLE);
			offlineText.setText(R.string.no_buttons_connected);
			selectedIndex = -1;
			setOffline(true);
		} else {
			offlineText.setVisibility(View.GONE);
			selectedIndex = controller.getSelectedButtonIndex();
			// The adapter wraps the controller's own button list, and centerText centers the text
			// of each row, both in the closed spinner and in its drop-down.
			ArrayAdapter<ButtonInfo> adapter = new ArrayAdapter<ButtonInfo>(getContext(), android.R.layout.simple_spinner_dropdown_item, controller.getButtons()) {
				View centerText(View view) {
					TextView textView = view.findViewById(android.R.id.text1);
					textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
					textView.setGravity(Gravity.CENTER);
					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					return centerText(view);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					return centerText(view);
				}
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			pbSpinner.setAdapter(adapter);
			// Restores the selection that the DeviceManager remembers.
			pbSpinner.setSelection(selectedIndex);
			pbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					selectedIndex = pbSpinner.getSelectedItemPosition();
					try {
						// The unused lookup throws for an out-of-range position, which skips
						// setSelectedButtonIndex. The error is printed, and the firmware check for
						// the new choice still runs.
						@SuppressWarnings("unused")
						ButtonInfo ButtonInfo = controller.getButtons().get(selectedIndex);
						controller.setSelectedButtonIndex(selectedIndex);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The firmware check goes on to fetch the settings of the newly chosen device.
					checkFirmware();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			pbSpinner.setVisibility(View.VISIBLE);
		}
		if (getActivity() != null) {
			// Asks the host to rebuild its options menu; onCreateOptionsMenu then stores the new
			// menu and starts it with save disabled.
			getActivity().invalidateOptionsMenu();
		}
	}

	private void checkFirmware() {
		if (offline) {
			return;
		}
		CallCode selectedDevice = getSelectedDevice();
		if (selectedDevice == null) {
			return;
		}
		ButtonInfo buttonInfo = controller.getButtonFor(selectedDevice);
		// Bike-detect mode skips the version check and enables the controls.
		if (!controller.isBikeDetect()) {
			// With no cached version, the method requests it and returns; onFirmwareInfoLoaded
			// repeats the comparison and starts the settings read when the reply arrives.
			if (buttonInfo != null && buttonInfo.getFirmwareVersion() == null) {
				TransmissionBundle bundle = new TransmissionBundle();
				bundle.addTransmission(controller.requestGetVersion(selectedDevice));
				bundle.setListener(b -> {
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(() -> onFirmwareInfoLoaded(selectedDevice, b));
					}
				});
				controller.enqueueBundle(bundle);
				return;
			} else if (buttonInfo != null && SignModeTable.modeSpecM.compareWith(buttonInfo.getFirmwareVersion()) == Version.Comparison.Older) {
				firmwareOutdated = true;
				setControlsEnabled(false);
				View view = getView();
				if (view != null) {
					Snackbar errorSnackbar = Snackbar.make(view, String.format(Locale.US, "Wireless Sync in iN2 mode requires firmware v%s or greater.", SignModeTable.modeSpecM), 5000);
					errorSnackbar.show();
				}
			} else {
				firmwareOutdated = false;
				setControlsEnabled(true);
			}
		} else {
			firmwareOutdated = false;
			setControlsEnabled(true);
		}
		// Reached on every path except the one waiting for a version reply.
		fetchSettings();
	}

	/**
	 * If the version is still unknown after the reply, nothing more happens and the controls keep
	 * their current state.
	 */
	private void onFirmwareInfoLoaded(CallCode device, ArrayList responses) {
		ButtonInfo buttonInfo = controller.getButtonFor(device);
		if (buttonInfo != null && buttonInfo.getFirmwareVersion() != null) {
			if (SignModeTable.modeSpecM.compareWith(buttonInfo.getFirmwareVersion()) == Version.Comparison.Older) {
				firmwareOutdated = true;
				setControlsEnabled(false);
				View view = getView();
				if (view != null) {
					Snackbar errorSnackbar = Snackbar.make(view, String.format(Locale.US, "Wireless Sync in iN2 mode requires firmware v%s or greater.", SignModeTable.modeSpecM), 0);
					errorSnackbar.show();
				}
			} else {
				firmwareOutdated = false;
				setControlsEnabled(true);
			}
			fetchSettings();
		}
	}

	/**
	 * Moves parsing onto the UI thread; if the fragment has no activity, the responses are dropped
	 * and onSessionEnd is not called.
	 */
	private void postSettingsRead(ButtonInfo buttonInfo, ArrayList responses) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> onSettingsRead(buttonInfo, responses));
		}
	}

	private void onWriteResult(ArrayList responses, boolean setID) {
		StatusCode status = controller.getSetWirelessSyncResult(responses);
		// The intersection result is parsed only when a separate ID write was queued; otherwise it
		// stays null and showWriteResult ignores it.
		Protocol.ResultCode intersectResult = !setID ? null : controller.getSetIntersectionIdResult(responses);
		showWriteResult(status, intersectResult);
	}

	private void postWriteResult(boolean setID, ArrayList responses) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> onWriteResult(responses, setID));
		}
	}

	private void onSettingsRead(ButtonInfo buttonInfo, ArrayList responses) {
		long intersID = 0;
		// intersID stays 0 for iNav, where applyReadSettings takes the ID from the wireless sync
		// record instead.
		if (buttonInfo.getModel() != DeviceManager.DeviceModel.iNav) {
			intersID = controller.parseIntersectionId(responses);
		}
		WirelessSync read = controller.parseWirelessSync(responses);
		applyReadSettings(read, intersID);
	}

	private void saveSettings() {
		if (offline) {
			return;
		}
		CallCode selectedDevice = getSelectedDevice();
		if (selectedDevice == null) {
			return;
		}
		ButtonInfo buttonInfo = controller.getButtonFor(selectedDevice);
		listener.onSessionStart();
		setSaveEnabled(false);
		boolean setID = false;
		boolean iNav = buttonInfo.getModel() == DeviceManager.DeviceModel.iNav;

		TransmissionBundle bundle = new TransmissionBundle();
		// Intersection IDs above 16 bits are written separately on non-iNav devices
		if (!iNav && (settings.getIntersectionId() > 0xFFFF)) {
			// Example: ID 70000 is above 0xFFFF, so the sync record is sent with ID 0 and a second
			// request writes 70000; an ID of 65535 is sent inside the record itself.
			setID = true;
			bundle.addTransmission(controller.requestSetWirelessSync(WirelessSync.create(settings.isEnabled(), 0, settings.getPhase(), settings.isPedCallEnabled()), selectedDevice));
			bundle.addTransmission(controller.requestSetIntersectionId(selectedDevice, settings.getIntersectionId()));
		} else {
			bundle.addTransmission(controller.requestSetWirelessSync(settings, selectedDevice));
		}
		// Copied into an effectively final local so the lambda can capture it.
		boolean finalSetID = setID;
		bundle.setListener(b -> postWriteResult(finalSetID, b));
		controller.enqueueBundle(bundle);
	}
	
	private void save() {
		saveSettings();
	}

	private void showWriteResult(StatusCode returnedStatusCode, Protocol.ResultCode intersectionResult) {
		listener.onSessionEnd();
		setSaveEnabled(true);
		String s;
		Toast toast;
		ButtonInfo buttonInfo = controller.getButtonFor(getSelectedDevice());
		// For iNav devices, success depends on the wireless sync status alone.
		if (buttonInfo.getModel() == DeviceManager.DeviceModel.iNav) {
			if (returnedStatusCode != StatusCode.Success) {
				s = "Failed to write settings to device (" + returnedStatusCode.name() + ").";
				toast = Toast.makeText(getContext(), s, Toast.LENGTH_SHORT);
			} else {
				s = "Successfully saved settings.";
				toast = Toast.makeText(getContext(), s, Toast.LENGTH_SHORT);
			}
		} else {
			// For other models, the write fails if the sync status is not Success or if an ID
			// write ran and did not return Ok; the message shows both names, separated by a bar.
			if (returnedStatusCode != StatusCode.Success || (intersectionResult != null && intersectionResult != Protocol.ResultCode.Ok)) {
				s = "Failed to write settings to device (" + returnedStatusCode.name()
						+ (intersectionResult != null ? " | " + intersectionResult.name() : "") + ").";
				toast = Toast.makeText(getContext(), s, Toast.LENGTH_SHORT);
			} else {
				s = "Successfully saved settings.";
				toast = Toast.makeText(getContext(), s, Toast.LENGTH_SHORT);
			}
		}
		toast.show();
	}
}
