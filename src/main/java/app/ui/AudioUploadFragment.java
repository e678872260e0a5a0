/*
 * Lists the device's audio slots as tappable rows on two tabs and, for the chosen slot, either
 * sends an .ogg file to the device or, with extract mode on, saves the slot's audio to a named
 * local file. A tap goes through ItemClickListener to onItemTapped or showFilenameDialog, dialog
 * results come back in onFragmentResult, and the work starts in uploadAudio or extractAudio.
 * Completion callbacks switch to the UI thread to end the busy session on the host activity and
 * show a toast. The fields mode, fileData and hasFileData carry the selection between these steps,
 * and deviceMode is only set in onResume.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.FileStreamMessage;
import app.ble.FileTransfer;
import app.ble.GattClient;
import app.ble.SignModeTable;
import app.ble.StatusCode;
import app.dialog.FileSelectDialog;
import app.dialog.SingleTextInputDialog;
import app.firmware.AudioFileDownloader;
import app.firmware.DataListener;
import app.firmware.DeviceCallback;
import app.firmware.FirmwareBundle;
import app.firmware.FileManager;
import app.firmware.FirmwareFile;
import app.firmware.FirmwareUpdater;
import app.model.ByteUtils;
import app.model.Version;

import java.io.File;
import java.io.Serializable;

public class AudioUploadFragment extends BaseFragment implements DataListener, AudioFileDownloader.TransferCallback, FileTransfer.TransferListener
{
	private static final String TAG = AudioUploadFragment.class.getSimpleName();

	private RelativeLayout layoutInformationMessage;
	private RelativeLayout layoutCustomWalk1;
	private RelativeLayout layoutCustomWalk2;
	private RelativeLayout layoutCustomWalk3;
	private RelativeLayout layoutCuckoo;
	private RelativeLayout layoutCustomPush1;
	private RelativeLayout layoutCustomPush2;
	private RelativeLayout layoutCanadianClearance;
	private RelativeLayout layoutSpecialMsg1;
	private RelativeLayout layoutSpecialMsg2;

	private RelativeLayout layoutLang2InfoMsg;
	private RelativeLayout layoutLang2CustomWalk1;
	private TextView textInformationMessage;

	private TextView textCustomWalk1;
	private TextView textCustomWalk2;
	private TextView textCustomWalk3;
	private TextView textCuckoo;
	private TextView textCustomPush1;
	private TextView textCustomPush2;
	private TextView textCanadianClearance;
	private TextView textSpecialMsg1;
	private TextView textSpecialMsg2;

	private RelativeLayout layoutLang2Wait;
	private RelativeLayout layoutLang2Name;

	private TextView textLang2InfoMsg;
	private TextView textLang2CustomWalk1;
	private TextView textLang2Wait;
	private TextView textLang2Name;

	/**
	 * Slot code of the row last chosen; reset to 0 in onCreateView and narrowed to a byte when
	 * sent, so -80 stays -80 and 102 fits unchanged.
	 */
	private int mode;
	/**
	 * File to upload: either preloaded from the fragment arguments or picked in the file-select
	 * dialog; cleared when the snackbar's Cancel is pressed.
	 */
	private FirmwareBundle fileData;

	private DeviceCallback busyListener;      // our loading spinner host activity
	/**
	 * Device connection taken from the bound service in onResume; upload, extract and the options
	 * menu read it.
	 */
	private DeviceManager deviceMode;

	/**
	 * Flag set by setInteractive; onCreateOptionsMenu reads it when deciding whether to hide the
	 * extract item.
	 */
	private boolean controlsEnabled = true;
	/**
	 * Only assigned on the firmware-updater upload path; onData calls runUpdate on it.
	 */
	private FirmwareUpdater uploader;
	private Snackbar snackbar;

	private Menu menu;
	/**
	 * When true, row taps ask for an output filename and extract audio instead of uploading.
	 */
	private boolean extractMode = false;
	/**
	 * True only while a file passed in the arguments is waiting for a slot; cleared by onPause and
	 * by showUploadConfirmDialog, so the preloaded file is offered for a single upload prompt.
	 */
	private boolean hasFileData;

	/**
	 * Bound to the main looper, so the delayed extraction start runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Covers all fourteen slot rows, the ten standard ones and the four second-language ones.
	 */
	private void setLayoutsEnabled(boolean enabled)
	{
		layoutInformationMessage.setEnabled(enabled);
		layoutCustomWalk1.setEnabled(enabled);
		layoutCustomWalk2.setEnabled(enabled);
		layoutCustomWalk3.setEnabled(enabled);
		layoutCuckoo.setEnabled(enabled);
		layoutCustomPush1.setEnabled(enabled);
		layoutCustomPush2.setEnabled(enabled);
		layoutCanadianClearance.setEnabled(enabled);
		layoutSpecialMsg1.setEnabled(enabled);
		layoutSpecialMsg2.setEnabled(enabled);

		layoutLang2InfoMsg.setEnabled(enabled);
		layoutLang2CustomWalk1.setEnabled(enabled);
		layoutLang2Wait.setEnabled(enabled);
		layoutLang2Name.setEnabled(enabled);
	}

	/**
	 * Stores the flag and updates the enabled state of every row from it in one step.
	 */
	private void setInteractive(boolean enable)
	{
		controlsEnabled = enable;
		setLayoutsEnabled(!controlsEnabled);
	}

	private void updateLabels()
	{
		// In extract mode each label is prefixed with the extract string and a space; an empty
		// prefix restores the plain labels when the mode is toggled back.
		String prefix = extractMode ?
				getString(R.string.extract) + " " :
				"";

		textInformationMessage.setText(prefix + getString(R.string.information_message));
		textCustomWalk1.setText(prefix + getString(R.string.custom_walk_1));
		textCustomWalk2.setText(prefix + getString(R.string.custom_walk_2));
		textCustomWalk3.setText(prefix + getString(R.string.custom_walk_3));
		textCuckoo.setText(prefix + getString(R.string.cuckoo));
		textCustomPush1.setText(prefix + getString(R.string.custom_push_confirm_1));
		textCustomPush2.setText(prefix + getString(R.string.custom_push_confirm_2));
		textCanadianClearance.setText(prefix + getString(R.string.canadian_clearance));
		textSpecialMsg1.setText(prefix + getString(R.string.special_message_1));
		textSpecialMsg2.setText(prefix + getString(R.string.special_message_2));

		textLang2InfoMsg.setText(prefix + getString(R.string.lang2_information_message));
		textLang2CustomWalk1.setText(prefix + getString(R.string.lang2_custom_walk_1));
		textLang2Wait.setText(prefix + getString(R.string.lang2_wait));
		textLang2Name.setText(prefix + getString(R.string.lang2_name));
	}

	/**
	 * Needs fileData with a file and a deviceMode from onResume; the result arrives later through
	 * the listener callbacks, not from this method.
	 */
	private void uploadAudio()
	{
		if (fileData == null || fileData.getFile() == null)
		{
			Toast.makeText(getContext(),
						   "Audio update failed: FileData is null.",
						   Toast.LENGTH_SHORT).show();
			return;
		}

		// Starts the busy session and disables the host's controls; the finish and error handlers
		// reverse these three calls.
		busyListener.onSessionStart();
		busyListener.onEnabledChanged(false);
		busyListener.onToggled(false);

		// Raises the GATT connection priority for the transfer; onData and report lower it again.
		if (deviceMode instanceof GattClient)
			((GattClient) deviceMode).setConnectionPriority(true);

		// A null name for this mode sends the upload through the firmware updater branch, even for
		// an iNS device.
		String fileName = FileManager.soundFileName((byte) mode);

		if (deviceMode.getDeviceModel() == DeviceManager.DeviceModel.iNS && fileName != null)
		{
			// Describe the audio file to send.
			FirmwareFile transferFile = new FirmwareFile(fileData.getFile(),
														 FileStreamMessage.FileType.Filename,
														 FirmwareFile.FirmwareType.audioFile,
														 fileName);

			// Create a new file transfer with the new file.
			FileTransfer transfer = new FileTransfer(getContext(),
													 transferFile,
													 deviceMode,
													 busyListener,
													 this);

			transfer.setFileName("Sending " + fileData.getFile().getName());
			transfer.startTransfer();
		}
		else
		{
			// Otherwise upload through the firmware updater.
			uploader = FirmwareUpdater.create(getContext(), busyListener, deviceMode, this);
			Log.d(TAG,
				  "Uploading file with size " + fileData.getFile().length() + " and Type: " + uploader.getClass());
			uploader.setFirmwareWithFlag(fileData, (byte) this.mode);
		}
	}


	/**
	 * Clearing hasFileData here means a later tap opens file selection rather than reusing the
	 * preloaded file; fileData itself is kept. Cancel only closes the dialog.
	 */
	private void showUploadConfirmDialog()
	{
		hasFileData = false;
		if (snackbar != null)
		{
			snackbar.dismiss();
			snackbar = null;
		}

		if (getActivity() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Start Audio Upload");
			// Requires fileData to be set; the slot name comes from SignModeTable, not from
			// getModeLabelResId.
			builder.setMessage("This will update the " + getString(SignModeTable.getModeTextResId(mode)) + " sound to " + fileData.getBaseName() + ".  Do you want to continue?");
			builder.setPositiveButton(android.R.string.ok, this::onUploadConfirmed);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Stores the slot first because the filename arrives asynchronously in onFragmentResult, which
	 * passes this.mode to extractAudio.
	 */
	private void showFilenameDialog(int mode)
	{
		this.mode = mode;
		FragmentManager manager = getParentFragmentManager();
		DialogFragment dialogFragment = SingleTextInputDialog.newInstanceWithStringTitle("Enter filename for " + getString(getModeLabelResId(mode)), 1, "");
		// Registering with this fragment as lifecycle owner replaces any earlier listener for the
		// same key, so repeated taps do not stack handlers.
		manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput",
										  this,
										  this::onFragmentResult);
		dialogFragment.show(manager, null);
	}

	/**
	 * Puts the host into the busy state, then builds the downloader; its status comes back through
	 * onFailure and onExtractFinished.
	 */
	private void extractAudio(int mode, String outputFile)
	{
		busyListener.onSessionStart();
		busyListener.onEnabledChanged(false);
		busyListener.onToggled(false);

		Log.d(TAG, "Extracting (" + getString(getModeLabelResId(mode)) + ") to file [" + outputFile + "]");
		AudioFileDownloader audioExtractor = AudioFileDownloader.create(getContext(),
															  busyListener,
															  deviceMode,
															  this,
															  outputFile,
															  mode);

		// Start after a short delay.
		mainHandler.postDelayed(audioExtractor::openOutputFile, 200);
	}

	/**
	 * Maps the slot codes wired in onCreateView to label strings, for example 93 to
	 * custom_push_confirm_1 and -80 to lang2_name; any other code yields unknown_mode. Used for
	 * the filename prompt title and the extraction log line.
	 */
	private int getModeLabelResId(int mode)
	{
		switch (mode)
		{
			case 1:   // walk
				return R.string.custom_walk_1;

			case 2:   // walk2
				return R.string.custom_walk_2;

			case 3:
				return R.string.custom_walk_3;

			case 4:
				return R.string.information_message;

			case 8:
				return R.string.cuckoo;

			case 16:
				return R.string.canadian_clearance;

			case 25:
				return R.string.special_message_1;

			case 26:
				return R.string.special_message_2;

			case 93:
				return R.string.custom_push_confirm_1;

			case 94:
				return R.string.custom_push_confirm_2;
			case 98:  // Second Language Walk Audio
				return R.string.lang2_custom_walk_1;
			case 101: // Second Language Information Message
				return R.string.lang2_information_message;

			case 102: // Second Language Wait
				return R.string.lang2_wait;

			case -80: // Second Language Name
				return R.string.lang2_name;

			default:
				return R.string.unknown_mode;
		}
	}

	/**
	 * position holds the slot code given in onCreateView, not a list index; extractMode is read at
	 * click time, so toggling the menu changes what existing listeners do.
	 */
	final private class ItemClickListener implements View.OnClickListener
	{
		int position;

		private ItemClickListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View view)
		{
			if (extractMode)
				showFilenameDialog(position);
			else
				onItemTapped(position);
		}
	}

	//region UI event handlers
	private void onItemTapped(int mode)
	{
		// With a preloaded file the confirm dialog opens at once; otherwise a file-select dialog
		// filtered to "ogg" for the device model opens and its result is handled by
		// onFragmentResult.
		Log.d(TAG, "ItemTapped: " + mode);

		this.mode = mode;

		if (hasFileData && fileData != null)
		{
			showUploadConfirmDialog();
		}
		else
		{
			FragmentManager manager = getParentFragmentManager();
			DialogFragment dialogFragment = FileSelectDialog.newInstance(SignModeTable.getModeTextResId(mode), "ogg", deviceMode.getDeviceModel());
			manager.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.fileSelect",
											  this,
											  this::onFragmentResult);
			dialogFragment.show(manager, null);
		}
	}

	/**
	 * Runs on the UI thread via onFailure; a Success code gives the long success toast, any other
	 * code gives a short toast with the code name.
	 */
	private void onExtractFinished(StatusCode code)
	{
		busyListener.onSessionEnd();
		busyListener.onEnabledChanged(true);
		busyListener.onToggled(true);
		Toast toast = code == StatusCode.Success ?
				Toast.makeText(getContext(), "Audio file extraction succeeded.", Toast.LENGTH_LONG) :
				Toast.makeText(getContext(), "Audio extraction failed: " + code.name(), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Runs on the UI thread via onData and mirrors onExtractFinished, ending the busy session and
	 * toasting the status code.
	 */
	private void onUploadFinished(StatusCode code)
	{
		busyListener.onSessionEnd();
		busyListener.onEnabledChanged(true);
		busyListener.onToggled(true);
		Toast toast = code == StatusCode.Success ?
				Toast.makeText(getContext(), "Audio file upload succeeded.", Toast.LENGTH_LONG) :
				Toast.makeText(getContext(), "Audio upload failed: " + code.name(), Toast.LENGTH_SHORT);
		toast.show();
	}

	private void onUploadConfirmed(DialogInterface dialog, int which)
	{
		// Only reached from the confirm dialog's OK button, after fileData has been set.
		uploadAudio();
	}

	private void onOverwriteConfirmed(String filename, DialogInterface dialog, int which)
	{
		// Uses the stored mode from showFilenameDialog, since the overwrite dialog only carries
		// the filename.
		extractAudio(mode, filename);
	}

	private void onUploadCancelled(@SuppressWarnings("unused") View view)
	{
		// Drops the preloaded file so the next row tap opens file selection.
		hasFileData = false;
		fileData = null;
		snackbar.dismiss();
	}

	private void onUploadError(String response)
	{
		// Reached from report on the UI thread; the response text is appended to the failure
		// toast.
		busyListener.onSessionEnd();
		busyListener.onEnabledChanged(true);
		busyListener.onToggled(true);
		Toast toast = response == null ?
				Toast.makeText(getContext(), "Audio file upload succeeded.", Toast.LENGTH_LONG) :
				Toast.makeText(getContext(), "Audio upload failed: " + response, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * The service binder is stored in the arguments; onResume reads it back to get the device
	 * manager.
	 */
	public static AudioUploadFragment newInstance(BluetoothLeService.LocalBinder service)
	{
		AudioUploadFragment fragment = new AudioUploadFragment();
		Bundle args = new Bundle();
		args.putBinder("BUNDLED_SERVICE", service);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Also stores the bundle so onAttach can restore it and set hasFileData, which makes onResume
	 * show the slot-selection snackbar.
	 */
	public static AudioUploadFragment newInstanceWithFile(BluetoothLeService.LocalBinder service, FirmwareBundle fileData)
	{
		AudioUploadFragment fragment = new AudioUploadFragment();
		Bundle args = new Bundle();
		args.putBinder("BUNDLED_SERVICE", service);
		args.putSerializable("ARG_FILE_DATA", fileData);
		fragment.setArguments(args);

		return fragment;
	}

	public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result)
	{
		// A missing file in the result leaves the fragment unchanged; otherwise the chosen file
		// replaces fileData and the upload is confirmed.
		if (requestKey.equals("com.weldelio.eng.fieldserviceforinavigator.fileSelect"))
		{
			File file = (File) result.getSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file");
			if (file != null)
			{
				fileData = new FirmwareBundle(file);
				showUploadConfirmDialog();
			}
		}
		else if (requestKey.equals("com.weldelio.eng.fieldserviceforinavigator.singleTextInput"))
		{
			// Filename results are ignored unless extract mode is still on.
			if (!extractMode)
				return;

			String filename = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
			Context context = getContext();
			Activity activity = getActivity();
			if (filename != null && context != null && activity != null)
			{
				// Check for file existence.
				if (!filename.endsWith(".ogg"))
					filename += ".ogg";
				if (ByteUtils.fileExists(context, filename))
				{
					// Copy needed because filename was reassigned above and the lambda can only
					// capture an effectively final variable.
					String soundFilename = filename;
					new AlertDialog.Builder(getActivity())
							.setMessage("File exists.  Do you want to overwrite the file?")
							.setTitle("Overwrite?")
							.setPositiveButton(R.string.yes, (dialog, which) -> onOverwriteConfirmed(soundFilename, dialog, which))
							.setNegativeButton(R.string.no, null)
							.show();
				}
				else
					extractAudio(mode, filename);
			}
		}
	}

	//endregion

	//region Fragment events
	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		try
		{
			// The host activity must implement DeviceCallback; a failed cast is rethrown with a
			// message naming the context.
			busyListener = (DeviceCallback) getActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
		}

		// Resets the flag, then sets it only when the arguments carry a file bundle.
		hasFileData = false;
		Bundle args = getArguments();
		if (args != null)
		{
			Serializable dataFile = args.getSerializable("ARG_FILE_DATA");
			if (dataFile != null)
			{
				fileData = (FirmwareBundle) dataFile;
				hasFileData = true;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_single_item, menu);
		MenuItem item = menu.findItem(R.id.menuItem_1);
		item.setTitle(R.string.extract_audio);

		// The extract item is hidden only when the controls flag is false and
		// SignModeTable.modeSpecE compares as Older against the device's current version;
		// deviceMode must already be set here.
		if (!controlsEnabled && SignModeTable.modeSpecE.compareWith(deviceMode.getCurrentVersion()) == Version.Comparison.Older)
			menu.findItem(R.id.menuItem_1).setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
		// Kept so onOptionsItemSelected can retitle the item.
		this.menu = menu;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_audio_upload, container, false);

		// Two tabs, standard and advanced, each showing one scroll container from the layout.
		TabHost tabHost = view.findViewById(R.id.tabHost);
		tabHost.setup();
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(R.string.standard));
		tabSpec.setContent(R.id.scroll_standard);
		tabSpec.setIndicator(getString(R.string.standard));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec(getString(R.string.advanced));
		tabSpec.setContent(R.id.scroll_advanced);
		tabSpec.setIndicator(getString(R.string.advanced));
		tabHost.addTab(tabSpec);

		layoutInformationMessage = view.findViewById(R.id.layout_information_message);
		layoutCustomWalk1 = view.findViewById(R.id.layout_custom_walk_1);
		layoutCustomWalk2 = view.findViewById(R.id.layout_custom_walk_2);
		layoutCustomWalk3 = view.findViewById(R.id.layout_custom_walk_3);
		layoutCuckoo = view.findViewById(R.id.layout_cuckoo);
		layoutCustomPush1 = view.findViewById(R.id.layout_custom_push_1);
		layoutCustomPush2 = view.findViewById(R.id.layout_custom_push_2);
		layoutCanadianClearance = view.findViewById(R.id.layout_canadian_clearance);
		layoutSpecialMsg1 = view.findViewById(R.id.layout_special_msg_1);
		layoutSpecialMsg2 = view.findViewById(R.id.layout_special_msg_2);

		layoutLang2InfoMsg = view.findViewById(R.id.layout_lang2_info_msg);
		layoutLang2CustomWalk1 = view.findViewById(R.id.layout_lang2_custom_walk_1);
		layoutLang2Wait = view.findViewById(R.id.layout_lang2_wait);
		layoutLang2Name = view.findViewById(R.id.layout_lang2_name);

		textInformationMessage = view.findViewById(R.id.text_information_message);
		textCustomWalk1 = view.findViewById(R.id.text_custom_walk_1);
		textCustomWalk2 = view.findViewById(R.id.text_custom_walk_2);
		textCustomWalk3 = view.findViewById(R.id.text_custom_walk_3);
		textCuckoo = view.findViewById(R.id.text_cuckoo);
		textCustomPush1 = view.findViewById(R.id.text_custom_push_1);
		textCustomPush2 = view.findViewById(R.id.text_custom_push_2);
		textCanadianClearance = view.findViewById(R.id.text_canadian_clearance);
		textSpecialMsg1 = view.findViewById(R.id.text_special_msg_1);
		textSpecialMsg2 = view.findViewById(R.id.text_special_msg_2);

		textLang2InfoMsg = view.findViewById(R.id.text_lang2_info_msg);
		textLang2CustomWalk1 = view.findViewById(R.id.text_lang2_custom_walk_1);
		textLang2Wait = view.findViewById(R.id.text_lang2_wait);
		textLang2Name = view.findViewById(R.id.text_lang2_name);

		// Each row is bound to its slot code; these codes must match the cases in
		// getModeLabelResId.
		layoutInformationMessage.setOnClickListener(new ItemClickListener(4));
		layoutCustomWalk1.setOnClickListener(new ItemClickListener(1));
		layoutCustomWalk2.setOnClickListener(new ItemClickListener(2));
		layoutCustomWalk3.setOnClickListener(new ItemClickListener(3));
		layoutCuckoo.setOnClickListener(new ItemClickListener(8));
		layoutCustomPush1.setOnClickListener(new ItemClickListener(93));
		layoutCustomPush2.setOnClickListener(new ItemClickListener(94));
		layoutCanadianClearance.setOnClickListener(new ItemClickListener(16));
		layoutSpecialMsg1.setOnClickListener(new ItemClickListener(25));
		layoutSpecialMsg2.setOnClickListener(new ItemClickListener(26));

		layoutLang2InfoMsg.setOnClickListener(new ItemClickListener(101));
		layoutLang2CustomWalk1.setOnClickListener(new ItemClickListener(98));
		layoutLang2Wait.setOnClickListener(new ItemClickListener(102));
		layoutLang2Name.setOnClickListener(new ItemClickListener(-80));

		mode = 0;

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menuItem_1)
		{
			// Each press flips between upload and extract, relabels every row and swaps the item
			// title to name the other action.
			extractMode = !extractMode;
			updateLabels();
			menu.findItem(R.id.menuItem_1)
					.setTitle(extractMode ?
									  R.string.upload_audio :
									  R.string.extract_audio);
		}
		// Returns true for every item, so no menu selection is passed on.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing hasFileData means the preloaded file is not offered again after the fragment
		// comes back.
		hasFileData = false;
		if (snackbar != null)
		{
			snackbar.dismiss();
			snackbar = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume called");
		setInteractive(true);

		Bundle b = getArguments();
		if (b != null)
		{
			BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) b.getBinder("BUNDLED_SERVICE");
			if (binder != null)
			{
				BluetoothLeService service = binder.getService();
				deviceMode = service.getDeviceManager();
				if (deviceMode != null)
				{
					setInteractive(false);
					if (fileData != null && hasFileData)
					{
						// Anchors the snackbar to the fragment view, falling back to the
						// activity's focused view; if neither exists no prompt is shown.
						View view = getView();
						if (view == null)
						{
							Activity activity = getActivity();
							if (activity != null)
							{
								view = activity.getWindow().getCurrentFocus();
							}
						}

						if (view != null)
						{
							// Stays until Cancel, the confirm dialog or onPause dismisses it.
							snackbar = Snackbar.make(view, "Select location to upload file " + fileData.getBaseName(), Snackbar.LENGTH_INDEFINITE);
							snackbar.setAction("Cancel", this::onUploadCancelled);
							snackbar.show();
						}
					}
				}
			}
		}
	}

	@Override
	public String getSubtitle()
	{
		return "Audio";
	}
	//endregion

	//region Transfer callbacks
	@Override
	public void onData(StatusCode code, byte[] response)
	{
		uploader.runUpdate();

		Activity activity = getActivity();
		if (deviceMode instanceof GattClient)
			((GattClient) deviceMode).setConnectionPriority(false);
		if (activity != null)
			activity.runOnUiThread(() -> onUploadFinished(code));
	}

	/**
	 * Error report from a transfer: lowers the connection priority and shows the response on the
	 * UI thread if still attached.
	 */
	@Override
	public void report(String response)
	{
		Activity activity = getActivity();
		if (deviceMode instanceof GattClient)
			((GattClient) deviceMode).setConnectionPriority(false);
		if (activity != null)
			activity.runOnUiThread(() -> onUploadError(response));
	}

	/**
	 * Extraction status callback: onExtractFinished turns whichever code arrives here, Success
	 * included, into a toast; if the fragment is detached nothing is shown.
	 */
	@Override
	public void onFailure(StatusCode statusCode)
	{
		Activity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(() -> onExtractFinished(statusCode));
	}
	//endregion
}
