package app.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ble.DeviceManager;
import app.ble.GattClient;
import app.ble.WifiConnection;
import app.ui.BaseFragment;

import com.weldelio.eng.fieldserviceforinavigator.activities.MasterDetailMainActivity;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A fragment representing a list of connection_item_list.
 */
public class DeviceListFragment extends BaseFragment {
	public static final String TAG = DeviceListFragment.class.getSimpleName();
	private static long scanPeriodMs;
	private Menu menu;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayoutManager layoutManager;
	private ArrayList<DeviceEntry> devices;
	private DeviceListAdapter adapter;
	private DeviceListAdapter.OnDeviceClickListener      itemClickListener;
	private ScanCallback scanCallback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean deviceFound = false;
	private BluetoothAdapter                             bluetoothAdapter;
	private boolean                                      scanning;
	private Handler scanHandler;
	private Animation refreshAnimation;
	private ImageView  refreshActionView;
	private ActivityResultLauncher<Intent> enableBluetoothLauncher;
	private boolean bluetoothEnableCancelled = false;


	private void setBleScanning(boolean enable) {
		Log.d(TAG, String.format(Locale.US, "%s scan.", enable ? "Starting" : "Stopping"));
		// scanHandler is only created in onResume, once an adapter exists and Bluetooth is on or
		// the enable prompt was cancelled. Until then, both starting and stopping do nothing.
		if (scanHandler == null ) {
			return;
		}
		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if (enable) {
			// refreshActionView and refreshAnimation are only built in onCreateOptionsMenu.
			// Starting a scan before the menu exists throws here.
			refreshActionView.startAnimation(refreshAnimation);
			// One filter per service UUID. A result matching any one filter is reported. An empty
			// list means no filtering.
			final List<ScanFilter>  scanFilterList = new ArrayList<>();
			for (UUID uuid : GattClient.getServiceUuids()) {
				scanFilterList.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
			}
			ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
			if (scanHandler == null ) return;
			scanHandler.removeCallbacksAndMessages(null);
			// The timeout is posted before startScan and is posted even when the scanner is null
			// or permission is missing. After scanPeriodMs the timeout clears scanning and the
			// animation either way.
			scanHandler.postDelayed(() -> stopLeScanAfterTimeout(scanner), scanPeriodMs);
			scanning = true;
			Context context = getContext();
			if (context != null) {
				// Insert WiFi placeholder
				if (WifiConnection.isIccu3Network(context)) {
					addPlaceholderDevice();
				}

				if (scanner != null) {
					// BLUETOOTH_SCAN is a runtime permission only from Android 12 (S). Older
					// versions need no check.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED) {
						scanner.startScan(scanFilterList, scanSettingsBuilder.build(), scanCallback);
					} else {
						Log.d(TAG, "No permission to scan!");
					}
				}
			}
		} else {
			if (refreshAnimation != null) {
				refreshAnimation.cancel();
				refreshAnimation.reset();
			}
			if (scanning) Log.d(TAG, "BLE Scanning stopped!");
			scanning = false;
			if (scanner != null && scanCallback != null) {
				scanner.stopScan(scanCallback);
			}
			try {
				// This blocks the calling thread for half a second after stopping. Every caller
				// here runs on the main thread.
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void setupRecyclerView() {
		adapter = new DeviceListAdapter(itemClickListener);
		recyclerView.setAdapter(adapter);
		if (recyclerView.getItemDecorationCount() == 0) {
			DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
			recyclerView.addItemDecoration(decoration);
		}
	}


	/**
	 * The custom action view takes over the menu item's clicks, so clicks are routed back through
	 * onOptionsItemSelected.
	 */
	private void onRefreshClicked(View v) {
		MenuItem refresh = menu.findItem(R.id.refresh);
		onOptionsItemSelected(refresh);

	}

	private void onBluetoothEnableResult(ActivityResult result) {
		int resultCode = result.getResultCode();
		// Only a cancel is recorded. Nothing shown resets the flag, so later resumes skip the
		// prompt and go on to create scanHandler.
		if (resultCode == Activity.RESULT_CANCELED) {
			bluetoothEnableCancelled = true;
		}
	}

	private void stopRefreshing() {
		swipeRefreshLayout.setRefreshing(false);
	}

	private void startRefresh() {
		//Clear the list and restart the scan
		devices.clear();
		// With true, this also clears the adapter before scanning.
		stopScanning();
		scanLeDevice2(true);
		mainHandler.removeCallbacks(refreshRunnable);
		mainHandler.post(refreshRunnable);
		//Stop the refresh animation shortly
		Handler handler2 = new Handler(Looper.getMainLooper());
		// Only the swipe indicator is hidden after 500 ms. The scan keeps running until its
		// timeout.
		handler2.postDelayed(() -> stopRefreshing(), 500);
	}

	private void stopLeScanAfterTimeout(BluetoothLeScanner scanner) {
		Context context = getContext();
		if (context != null) {
			try {
				scanning = false;
				// A failure here, for example with no animation yet, is caught and only logged.
				refreshAnimation.cancel();
				refreshAnimation.reset();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED) {
					scanner.stopScan(scanCallback);
				}
				Log.d(TAG, "BLE Scanning stopped!");
				Log.d(TAG, "Found " + adapter.getItemCount() + " devices.");

			} catch (Exception e) {
				Log.d(TAG, "Exception in scanLeDevice_Api21: " + e.getMessage());
			}
		}
	}

	/**
	 * The binder is read back in onResume to disconnect the current device.
	 */
	public static DeviceListFragment newInstance(BluetoothLeService.LocalBinder binder) {

		DeviceListFragment fragment = new DeviceListFragment();
		Bundle bundle = new Bundle();
		bundle.putBinder("BUNDLED_SERVICE", binder);
		//Attach the bundle
		fragment.setArguments(bundle);
		return fragment;
	}

	//Remove Refresh Animation
	private void clearRefreshAnimation() {
		if (menu != null) {
			MenuItem refreshItem = menu.findItem(R.id.refresh);
			if (refreshItem != null && refreshItem.getActionView() != null) {
				refreshItem.getActionView().clearAnimation();
				// Removing the action view lets onCreateOptionsMenu attach a fresh one.
				refreshItem.setActionView(null);
			}
		}
	}

	//Call with TRUE to start from the beginning
	private void scanLeDevice2(final boolean enable) {
		//Log the caller of this method
		StackTraceElement stElement = Thread.currentThread().getStackTrace()[4];
		if (stElement != null) {
			String sInfo = (enable ? "true" : "false");
			sInfo = "scanLeDevice(" + sInfo + "); - called from " + stElement.getFileName() + "->" + stElement.getMethodName() + ":" + stElement.getLineNumber();
			Log.d(TAG, sInfo);
		}
		//Start scanning from the beginning
		if (enable) {
			//Inform the adapter to clear the current list
			if (adapter != null) {
				adapter.clear();
			}
		}
		setBleScanning(enable);

	}

	/**
	 * This batches scan results. Each tick, if anything arrived since the last tick, the buffered
	 * entries go to the adapter and the buffer is emptied. It reschedules itself while the
	 * fragment has a context.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (deviceFound) {
				deviceFound = false;
				if (getContext() != null) {
					adapter.updateDevices(devices);
					// Emptying the buffer means duplicate detection in addOrUpdateDevice only
					// spans one update interval.
					devices.clear();
				}
			}
			if (getContext() != null) {
				mainHandler.postDelayed(this, getResources().getInteger(R.integer.connection_list_update_timer));
			}
		}
	};
	/**
	 * Called before the list is opened again from the drawer, so the Bluetooth prompt is offered again.
	 */
	public void prepareReopen() {
		bluetoothEnableCancelled = false;
	}
	/**
	 * This is a no-op when no scan is active.
	 */
	public void stopScanning() {
		if (scanning) {
			scanLeDevice2(false);
		}
	}
	/**
	 * Sets up the scan callback, the Bluetooth adapter and the item click listener
	 * @param savedInstanceState - Device/Session description from prior app state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);  //Notify Android this fragment will add options to the Action Bar/Toolbar
		devices = new ArrayList<>();
		scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				if (result != null) {
					addOrUpdateDevice(result.getDevice(), result.getRssi(),result.getScanRecord());
				}
			}
		};
		// This field is static, so all instances share the value set by the most recent onCreate.
		scanPeriodMs = getResources().getInteger(R.integer.device_scan_period_ms);
		//Get the activity
		Activity activity = getActivity();
		if (activity != null) {
			//Get the adapter
			BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
			itemClickListener = new DeviceListAdapter.OnDeviceClickListener() {
				@Override
				public void onDeviceClick(View view, int position, BluetoothDeviceEntry device) {
					Log.d(TAG, "Clicked on " + device.getDisplayName());
					// The scan is stopped before connecting. Including the sleeps in
					// setBleScanning and below, a click holds the main thread about 700 ms.
					scanLeDevice2(false);
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					((MasterDetailMainActivity) activity).connectToDevice(device);
				}
			};
		}
		Log.d(TAG, "onCreate called");
	}

	/**
	 * Used to control the MainActivity icons
	 * @param paramMenu     - The current menu to inflate
	 * @param paramInflater - The function to inflate the menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramInflater) {
		super.onCreateOptionsMenu(paramMenu, paramInflater);
		Log.d(TAG, "onCreateOptionsMenu called");
		paramInflater.inflate(R.menu.menu_fragment_device_list, paramMenu);
		//Store this created Menu
		menu = paramMenu;
		//Clear any prior animation
		clearRefreshAnimation();
		//Force a recreate of the indefinite "Refresh Progress Bar"
		Context context = getContext();
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				 refreshActionView = (ImageView) View.inflate(getContext(), R.layout.refresh_action_view, null);
				refreshActionView.setOnClickListener(v -> onRefreshClicked(v));
			}
			//Get the context and load the animation resource
			refreshAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_refresh);
			//Prepare to run the animation
			refreshAnimation.setRepeatCount(Animation.INFINITE);
			//Create an action view on the Refresh item.
			paramMenu.findItem(R.id.refresh).setActionView(refreshActionView);
			// Scanning starts here rather than in onResume because setBleScanning needs the action
			// view and animation created just above.
			scanLeDevice2(true);
			// removeCallbacks before post keeps exactly one refresh loop running. A second post
			// would double the tick rate.
			mainHandler.removeCallbacks(refreshRunnable);
			mainHandler.post(refreshRunnable);
		}
	}

	/**
	 * Called when the fragment creates its view and adds it to the container
	 *
	 * @param inflater           Creates the view
	 * @param container          Adds the view
	 * @param savedInstanceState Provides the state of the app (can be null)
	 * @return The inflated view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View resultView = inflater.inflate(R.layout.fragment_devices_list, container, false);
		recyclerView = (RecyclerView) resultView.findViewById(R.id.device_recycler_view);
		//Define the LayoutManager to Use with the RecyclerView
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		//Create the SwipeRefreshLayout
		swipeRefreshLayout = (SwipeRefreshLayout) resultView.findViewById(R.id.swipeContainer);
		//Register the launcher for the Bluetooth enable request
		enableBluetoothLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
					result -> onBluetoothEnableResult(result)
			);
		//Setup the swipe refresh action
		swipeRefreshLayout.setOnRefreshListener(() -> startRefresh());

		Log.d(TAG, "onCreateView called");
		return resultView;

	}

	/**
	 * Executed when the user clicks an icon on the Action Bar
	 *
	 * @param paramMenuItem The menu item that was clicked
	 * @return True if processed, else False
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		int iconId = paramMenuItem.getItemId();
		if (iconId == R.id.refresh) {
			toggleScan();
			return true;
		} else {
			//See MainActivity for other menu options
			return super.onOptionsItemSelected(paramMenuItem);
		}
	}

	/**
	 * Called when the fragment pauses:
	 * 1.  Clear the BT Scan Timer
	 * 2.  Stop scanning
	 * 3.  Clear the list and pending handlers
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause called, mScanning = " + (scanning ? "TRUE" : "FALSE"));
		if (scanHandler != null) {
			// This drops the pending scan timeout so it cannot fire after the pause.
			scanHandler.removeCallbacksAndMessages(null);
		}
		//Clear the menu item and its resources
		clearRefreshAnimation();
		if (scanning) {
			mainHandler.removeCallbacks(refreshRunnable);
			scanLeDevice2(false);
		}
		if (adapter != null) {
			adapter.clear();
		}
		//Kill any pending handlers
		mainHandler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Called when the app Resumes:
	 * 1. Disconnect any connected device
	 * 2. See if BLE is on
	 * 3. Setup the list
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume called");
		String sDisplayText = "";
		//Get the service binder and disconnect the device
		Bundle bundle = getArguments();
		if (bundle != null) {
			BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
			if (binder != null) {
				//Disconnect the device manager
				DeviceManager deviceManager = binder.getService().getDeviceManager();
				if (deviceManager != null) {
					Log.d(TAG, "Disconnecting");
					Log.d(TAG, "disconnect();");
					deviceManager.reset();
				} else {
					sDisplayText = "null mINavDevice";
					Log.d(TAG,  sDisplayText);
				}
			} else {
				sDisplayText = "null binder";
				Log.d(TAG,  sDisplayText);
			}
			//Notify MainActivity to re-inflate the options action bar
			if (menu != null) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
			//Make sure Bluetooth is enabled as well
			if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && !bluetoothEnableCancelled) {
				//Prompt the user to turn on Bluetooth
				Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBluetoothLauncher.launch(enableBTIntent);
			} else {
				// Make sure we have BLE hardware
				if (bluetoothAdapter != null) {
					// A new handler is created on each resume. onPause removes everything pending
					// on the previous one.
					scanHandler = new Handler(Looper.getMainLooper());
				}
			}
		} else {
			Log.d(TAG, "null bundle");
		}
		// The adapter is rebuilt on every resume, so the list starts empty.
		setupRecyclerView();
	}

	public void addPlaceholderDevice() {
		Log.d(TAG, "Adding Wifi Item");
		// A null device marks the Wi-Fi placeholder. indexOfDevice skips null devices, so each
		// call adds a new entry.
		addOrUpdateDevice(null, 0, null);
	}
	void addOrUpdateDevice(final BluetoothDevice btDevice, final int rssi, final ScanRecord scanRecord) {
		// This is set for placeholders too, so the next refresh tick pushes the buffer.
		deviceFound = true;
		//Create the device entry
		if (btDevice != null) {
			int exists = DeviceEntry.indexOfDevice(devices, btDevice);
			if (exists == DeviceEntry.DEVICE_NOT_FOUND) {
				//Add the device
				devices.add(new DeviceEntry(btDevice, rssi, scanRecord));
			} else {
				//Update the RSSI
				devices.get(exists).addRssi(rssi);
				//Replace the scan record
				devices.get(exists).setScanRecord(scanRecord);
			}
		} else {
			//WiFi Placeholder
			devices.add(new DeviceEntry(null, 0, null));
		}
	}

	/**
	 * This is driven by the refresh menu item. Starting a scan also restarts the refresh loop.
	 * Stopping a scan cancels the loop first.
	 */
	public void toggleScan() {
		  if (!scanning) {
			  scanLeDevice2(true);
			  mainHandler.removeCallbacks(refreshRunnable);
			mainHandler.post(refreshRunnable);
		} else {
			  mainHandler.removeCallbacks(refreshRunnable);
			scanLeDevice2(false);
		}
	}

}
