/*
 * Runs the app's main drawer-and-detail screen. The drawer menu is rebuilt for each connection
 * state, and the fragment in the detail container is swapped when a drawer item or a fragment
 * callback asks for it. Picking a device binds BluetoothLeService. Once bound, startConnection
 * shows a progress fragment and connects, and the service broadcasts then drive auto-login, the
 * password dialog or password reset, the loading of device state and, for iN2 and iCCU
 * controllers, a read of every button in turn before the online menu appears. The screens share
 * state through serviceBinder, deviceManager, currentFragment, selectedMenuItem and
 * progressSpinner, so fragments that take the binder must be built after it is set, and
 * selectedMenuItem must be non-null wherever it is unchecked without a test. The activity also
 * imports files opened from other apps, compares device firmware with the latest known releases,
 * and sends the Back key through the nested editing screens.
 */
package com.weldelio.eng.fieldserviceforinavigator.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.Bearing;
import app.model.ByteUtils;
import app.model.CompassDirection;
import app.model.Pair;
import app.model.Version;

import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.scan.BluetoothDeviceEntry;
import app.scan.DeviceListFragment;

import app.dialog.ConnectDialog;
import app.dialog.ResetPasswordDialog;

import app.ui.AddVehiclePhaseFragment;
import app.ui.AdvCommFragment;
import app.ui.AudioUploadFragment;
import app.ui.AutoLoginFragment;
import app.ui.BaseFragment;
import app.ui.BikeDetectFragment;
import app.ui.CabinetPedInterfaceFragment;
import app.ui.CcuInfoFragment;
import app.ui.CounterSettingsFragment;
import app.ui.CountersFragment;
import app.ui.DateTimeSettingsFragment;
import app.ui.DeviceConnectionFragment;
import app.ui.DeviceInfoFragment;
import app.ui.DiagnosticsFragment;
import app.ui.FileManagerFragment;
import app.ui.FirmwareUpdateFragment;
import app.ui.FirmwareUpdateFragment2;
import app.ui.FlashSettingsFragment;
import app.ui.GpinSettingsFragment;
import app.ui.HealthLogFragment;
import app.ui.HealthLogFragment2;
import app.ui.IDetectSettingsFragment;
import app.ui.IDetectSettingsFragment2;
import app.ui.IntInfoChangeAngleFragment;
import app.ui.IntInfoEditDirectionFragment;
import app.ui.IntersectionInfoFragment;
import app.ui.IntersectionViewModel;
import app.ui.LedFlashGuideFragment;
import app.ui.ManualTabsFragment;
import app.ui.MasterFragment;
import app.ui.MxAudioUploadFragment;
import app.ui.MxDiagnosticsFragment;
import app.ui.NetworkSettingsFragment;
import app.ui.OfflineModeFragment;
import app.ui.PasswordFragment;
import app.ui.PasswordFragment2;
import app.ui.PbsSettingsFragment;
import app.ui.PbsStatusFragment;
import app.ui.PedAppSettingsFragment;
import app.ui.PedCallAssignmentFragment;
import app.ui.PedIsolatorFragment;
import app.ui.PhaseSetupFragment;
import app.ui.PlcNetworkInfoFragment;
import app.ui.PlcNetworkTestFragment;
import app.ui.QuietTimeFragment;
import app.ui.SdlcChannelAssignmentFragment;
import app.ui.SettingsFragment;
import app.ui.StreetSetupFragment;
import app.ui.TimeSettingsFragment;
import app.ui.WirelessSyncFragment;
import app.ui.WirelessSyncFragment2;
import app.ui.YouTubeVideoFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.firmware.ButtonInfo;
import app.firmware.ControllerType;
import app.firmware.DeviceCallback;
import app.firmware.FirmwareBundle;
import app.firmware.FileManager;
import app.firmware.FirmwareUpdater2;
import app.firmware.Session;
import app.firmware.FirmwareComponent;
import app.firmware.ProgressListener;
import app.firmware.ProtocolListener;
import app.firmware.ReleaseNotes;
import app.firmware.Refreshable;
import app.firmware.ResetListener;
import app.firmware.TransferListener;
import app.firmware.UploadListener;
import app.firmware.ValueListener;
import app.firmware.VideoInfo;
import app.firmware.Completion;
import app.firmware.CompletionListener;

import firmware.manifest.NrfManifest;

public class MasterDetailMainActivity extends BaseMasterDetailActivity implements DeviceCallback, FileManagerFragment.FileActionListener, TransferListener, CompletionListener, Refreshable, UploadListener, ProgressListener, PlcNetworkInfoFragment.PlcNetworkInfoListener, Completion, ResetListener, ValueListener, ProtocolListener {

   /*
    * Constants
    */
   public static final String logTag = MasterDetailMainActivity.class.getSimpleName();
   /**
    * Request code attached to each permission request made in requestBlePermissions.
    * onRequestPermissionsResult only logs it; its decision rests on the cached locationPermission
    * and the first grant result.
    */
   private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
   /**
    * Dialog that explains a denied location permission. It is kept so that onResume can dismiss it
    * once the permission has been granted from the system settings.
    */
   AlertDialog locationPermissionDialog = null;
   /**
    * Result of the latest permission check: -1 before any check, otherwise a
    * PackageManager.PERMISSION_* value. On API 31 and above it is overwritten with the
    * BLUETOOTH_SCAN result only when fine location was granted, so it reads GRANTED only when both
    * permissions are granted.
    */
   private int locationPermission = -1;

   /*
    * State Variables
    */
   private NavState navState = NavState.Connect;
   /**
    * Set by startConnection and cleared only by hideProgressSpinner. While it is true, disconnect
    * also hides the progress view, and Back cancels the whole connection instead of navigating.
    */
   private boolean connectionPending = false;
   /**
    * Set together with cancelAction by setCancelAction. While it is true, the header's disconnect
    * button runs the fragment's action instead of disconnecting from the device.
    */
   private boolean hasCancelAction = false;
   /**
    * Auto-login step. DEVICE_READY resets it to 0 (try the saved password), and the first
    * INCORRECT_PASSWORD moves it to 1 (try a fixed literal password). The second failure moves it
    * to 2 and opens the login dialog; attemptAutoLogin sets 4 when no saved password exists.
    */
   private int autoLoginState = 0;
   /**
    * Filter of the help item that was opened last. helpDone passes it back to ManualTabsFragment
    * so the help list reopens with the same filter.
    */
   private String helpFilter = null;
   /**
    * Index into deviceManager.getButtons() of the button being read by readNextButton. finishLogin
    * resets it to 0, and it is advanced once per entry, whether that entry was read or skipped.
    */
   private int listIndex = 0;

   /*
    * BLE Service Variables
    */
   private BluetoothLeService bluetoothService;
   /**
    * Binder received in onServiceConnected. It is cast to BluetoothLeService.LocalBinder and
    * handed to the detail fragments that talk to the device. unbindDeviceService clears it, so
    * fragments built after that receive null.
    */
   private IBinder serviceBinder;
   /**
    * Taken from the bound service in showLoginDialog and again on CORRECT_PASSWORD. This class
    * never sets it back to null, so callers that need a live link also test getConnectionType()
    * against None.
    */
   private DeviceManager deviceManager;

   /*
    * View Variables
    */
   private DrawerLayout drawerLayout;
   /**
    * Drawer view. Header 0 is the connected-device header with the disconnect button; header 1 is
    * the offline header added in onCreate.
    */
   private NavigationView navigationView;
   /**
    * Footer that holds the help button. It is hidden while a help screen is shown, and
    * selectDrawerItem makes it visible again.
    */
   private RelativeLayout footerView;
   /**
    * Drawer item that is currently checked. When it is null, selectDrawerItem takes its first-load
    * branch and shows the device list whatever item it was given. Many navigation methods call
    * setChecked on it without a null test.
    */
   private MenuItem selectedMenuItem;
   private Toolbar toolbar;
   private ActionBarDrawerToggle drawerToggle;
   /**
    * Intersection editing data shared with the editing fragments. The activity writes the selected
    * street, direction, bearing or vehicle phase into it before swapping screens, and saves or
    * applies the edits on the way back.
    */
   private IntersectionViewModel viewModel;
   /**
    * Non-null while the release-notes dialog is open, which stops onLatestFirmwareRefreshed from
    * opening a second one. Both dialog buttons set it back to null.
    */
   private androidx.appcompat.app.AlertDialog.Builder firmwareDialog;
   private Button helpButton;
   /**
    * Password dialog. onPause dismisses it, and dismissLoginDialog removes it after a correct
    * password.
    */
   private ConnectDialog loginDialog;
   /**
    * Progress fragment laid over the detail container, or null when none is shown. The progress
    * setters do nothing while it is null.
    */
   private DeviceConnectionFragment progressSpinner;

   /*
    * Other Variables
    */
   private Intent launchIntent;
   /**
    * Action supplied by a fragment through setCancelAction. The header button and the spinner's
    * cancel run it.
    */
   private Runnable cancelAction;

   /*
    * -------------------- LIFE CYCLE FUNCTIONS --------------------
    */
   @Override
   protected void onCreate( Bundle savedInstanceState ) {

      super.onCreate(savedInstanceState);
      Log.d(logTag, "onCreate called");
      // The provider is scoped to this activity, so the same IntersectionViewModel instance is
      // kept for as long as the activity's ViewModelStore lives.
      ViewModelProvider provider = new ViewModelProvider(this);
      viewModel = provider.get(IntersectionViewModel.class);

      FileManager.copyAssets(getApplicationContext());
      toolbar     = ( Toolbar ) findViewById(R.id.toolbar);
      footerView  = ( RelativeLayout ) findViewById(R.id.view_footer);
      setSupportActionBar(toolbar);

      helpButton = ( Button ) findViewById(R.id.button_help);
      ( ( View ) helpButton ).setOnClickListener(this::gotoHelpScreen);

      drawerLayout  = ( DrawerLayout ) findViewById(R.id.drawer_layout);
      // setBackButtonMode and the option-item, post-create and configuration callbacks all use
      // drawerToggle, so it is created here before any of them can run.
      drawerToggle = setupDrawerToggle();
      this.drawerLayout.addDrawerListener(drawerToggle);
      navigationView = ( NavigationView ) findViewById(R.id.master_fragment_container);
      View headerLayout = this.navigationView.getHeaderView(0);
      final Button button  = ( Button ) headerLayout.findViewById(R.id.button_disconnect);
      // Inflated against the navigation view but not attached (false), so that addHeaderView can
      // add it. It becomes header index 1 and starts hidden until an offline state shows it.
      View offlineHeaderLayout = LayoutInflater.from(this)
         .inflate(R.layout.offline_header, navigationView, false);
      this.navigationView.addHeaderView(offlineHeaderLayout);
      this.navigationView.getHeaderView(1).setVisibility(View.GONE);
      setupMenuFor(NavState.Connect);  // Initialize the Menu

      button.setOnClickListener(this::onDisconnectClicked);

      /*
       * Setup the Fragment Manager, and add the listener to determine if the user
       * has backed-off of the Detail Fragment.
       */
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      // Called on every push or pop of the back stack. handleBackStackChanged re-checks the
      // connect item when the stack becomes empty.
      fragmentManager.addOnBackStackChangedListener(() -> handleBackStackChanged(fragmentManager));

      /*
       * Check if the Location Permission has been granted, if not... ask the user for permission.
       */
      locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
      // From API 31, Bluetooth scanning needs its own runtime permission. When location is granted
      // the result is replaced by the BLUETOOTH_SCAN check, so locationPermission ends as GRANTED
      // only when both permissions are held.
      if (Build.VERSION.SDK_INT >= 31) {
         if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
         }
      }

      if (locationPermission != PackageManager.PERMISSION_GRANTED) {
         // The explanation dialog is shown only for an explicit DENIED result. The permission
         // request below is made in either case.
         if (locationPermission == PackageManager.PERMISSION_DENIED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setMessage("Bluetooth LE requires permission to access this device's location, however this permission has been denied. In order to see any iNav devices in the list, you must go into the device Settings app Permission Manager for Location and allow the Weldelio FS app access to location while the app is in use.")
               .setTitle("Location Permission")
               .setPositiveButton(android.R.string.ok, null);
            builder.setIcon(R.drawable.ic_error_red_24dp);
            locationPermissionDialog = builder.create();
            locationPermissionDialog.show();
         }
         Log.d(logTag, "PERMISSION NOT YET GRANTED!!! (" + locationPermission + ")");
         // Setup is finished later from onRequestPermissionsResult. Until then the drawer has no
         // item listener and no device list is shown.
         this.askForPermissions();
      } else {
         // Permissions are already held, so the drawer is wired up and the device list opens at
         // once.
         this.finishSetup();
      }
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      Log.d(logTag, "onCreateOptionsMenu");
      // Nothing is inflated, so the toolbar shows no options; returning true still marks the menu
      // as handled.
      return true;
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item ) {
      Log.d(logTag, "onOptionsItemSelected");
      // Let the drawer toggle handle the home/up button first.
      if (this.drawerToggle.onOptionsItemSelected(item)) {
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPostCreate( Bundle savedInstanceState ) {
      super.onPostCreate(savedInstanceState);
      // Sync the toggle state after onRestoreInstanceState has occurred, if necessary.
      this.drawerToggle.syncState();
   }

   @Override
   public void onConfigurationChanged( Configuration newConfig ) {
      super.onConfigurationChanged(newConfig);
      Log.d(logTag, "onConfigurationChanged");
      // Pass any Configuration change to the drawer toggle.
      this.drawerToggle.onConfigurationChanged(newConfig);
   }

   @Override
   public boolean onPrepareOptionsMenu( Menu menu ) {
      Log.d(logTag, "onPrepareOptionsMenu");
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onResume() {
      super.onResume();

      Log.d(logTag, "onResume called");
      Log.d(logTag, "mConnectionPending = " + (connectionPending ? "TRUE" : "FALSE"));

      FileManager.migrateLegacyFiles(this);
      // The launch intent is taken and handled here and then replaced with an empty Intent, so a
      // later resume does not import the same file again.
      this.launchIntent = this.getIntent();
      handleIncomingIntent();
      this.setIntent(new Intent());
      // Paired with unregisterReceiver in onPause, so connection broadcasts are handled only while
      // the activity is in the foreground.
      this.registerReceiver(deviceReceiver, makeGattUpdateIntentFilter());
      // Refreshes the latest-firmware list on every resume. The callback compares it with the
      // versions the user last acknowledged.
      FirmwareUpdater2.getInstance().checkFirmwareNow(this, (source, documents) -> onLatestFirmwareRefreshed(source, documents));

      // Rechecks the permissions, because they can change in the system settings while the
      // activity is paused. Once they are granted, the denial dialog is closed and forgotten.
      this.locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
      if ((Build.VERSION.SDK_INT >= 31) && (locationPermission == PackageManager.PERMISSION_GRANTED)) {
         this.locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
      }
      if (locationPermission == PackageManager.PERMISSION_GRANTED) {
         if (locationPermissionDialog != null) {
            locationPermissionDialog.dismiss();
            locationPermissionDialog = null;
         }
      }
   }

   @Override
   protected void onSaveInstanceState( Bundle outState ) {
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onPause() {
      super.onPause();

      Log.d(logTag, "onPause called");
      // Balances registerReceiver in onResume.
      this.unregisterReceiver(deviceReceiver);
      // The dialog is not kept across a pause; showLoginDialog builds a new one whenever a
      // password is needed.
      if (loginDialog != null) {
         this.loginDialog.dismiss();
         this.loginDialog = null;
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      Log.d(logTag, "onDestroy called");
      // The service is asked to disconnect so the device link does not outlive the activity. The
      // binding is then released.
      this.disconnect();
      this.unbindDeviceService();
   }

   @Override
   protected void onNewIntent( Intent intent ) {
      super.onNewIntent(intent);
      setIntent(intent);
      // Stored for onResume, which Android calls after onNewIntent; it passes the intent to
      // handleIncomingIntent.
      launchIntent = intent;
   }

   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
      super.onActivityResult(requestCode, resultCode, data);
      Log.d(logTag, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
      // Only the file manager screen receives the result. It is recognised by comparing the
      // checked item's title with the file-manager item's title, which needs selectedMenuItem set
      // and a FileManagerFragment as currentFragment.
      MenuItem fileManagerItem = this.navigationView.getMenu().findItem(R.id.nav_file_manager);
      if (this.selectedMenuItem.getTitle().equals(fileManagerItem.getTitle())) {
         ( ( FileManagerFragment ) this.currentFragment).onActivityResult2(requestCode, resultCode, data);
      }
   }

    /*
	 * PERMISSION HANDLING - PERMISSION HANDLING - PERMISSION HANDLING - PERMISSION HANDLING
	*/

   private void askForPermissions() {

      this.requestBlePermissions();

   }

   private void requestBlePermissions() {

      /**
       * First we will check if we have BLUETOOTH LE permissions or not
       */

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

         // The system request is made only when no rationale is due. If a rationale is due for
         // either permission, the method just logs and returns, and setup stays unfinished.
         if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // On API 31 and above, connect and scan are requested together with fine location. The
            // answers arrive in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_COARSE_LOCATION);
            return;
         }

      } else {

         if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Before API 31 only fine location is needed for BLE scanning.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            return;
         }

      }

      Log.d(logTag, "shouldShowRequestPermissionRationale - ACCESS_FINE_LOCATION");

   }

   private void onPermissionDenied() {
   }

   private void finishSetup() {

      // A missing BLE feature only raises a toast. The drawer is still set up, so the offline
      // modes stay usable.
      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
         Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
      }
      // setupDrawerContent attaches the item listener and selects the connect item, which loads
      // the device list.
      this.setupDrawerContent(this.navigationView);

   }

   @Override
   public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      Log.d(logTag, String.format("onRequestPermissionResult called, requestCode: %d", requestCode));
      // Acts only when permission was missing at the last check; then the first grant result
      // decides. An empty result array, as delivered when the request is interrupted, counts as
      // denied.
      if (locationPermission != PackageManager.PERMISSION_GRANTED) {
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag, "PERMISSION GRANTED");
            this.finishSetup();
         } else {
            Log.d(logTag, "PERMISSION DENIED");
            this.onPermissionDenied();
         }
      }
   }

   /*
    * -------------------- EVENT HANDLERS --------------------
    */
   private void onPlcTestBack( View view ) {

      // Toolbar back arrow while the network test is shown. leavePlcNetworkTest hands
      // showPlcNetworkInfo to the test fragment as the way to leave.
      this.leavePlcNetworkTest();

   }

   private void onStreetDoneBack( View view ) {

      // Back from the intersection screen that was reached from the ped app settings returns to
      // those settings.
      this.showPedAppSettings();

   }

   private void onVehiclePhaseDoneBack( View view ) {

      // Same return path as onStreetDoneBack, used after a vehicle phase has been applied.
      this.showPedAppSettings();

   }

   private void onDirectionBack( View view ) {

      // Back from the direction editor returns to street setup, which first stores the edited
      // sub-entry in the view model.
      this.showStreetSetup();

   }

   private void onStreetSetupBack( View view ) {

      // Back from street setup saves the street and rebuilds the intersection screen.
      this.pedAppStreetDone();

   }

   private void onSetStreetBack( View view ) {

      // Same as onStreetSetupBack, used when street setup was opened from the intersection list.
      this.pedAppStreetDone();

   }

   private void onVehiclePhaseBack( View view ) {

      // Back from the vehicle-phase screen applies the view model's changes and returns to the
      // intersection screen.
      this.intInfoVehiclePhaseDone();

   }

   private void onAngleBack( View view ) {

      // Back from the angle-selected direction editor goes to street setup, where saveSubEntry
      // stores the bearing.
      this.showStreetSetup();

   }

   private void onChangeAngleBack( View view ) {

      // Mode 0 is neither 1 nor 2, so intInfoAngleSelected clears the pending flag without storing
      // a bearing, and the angle edit is dropped.
      this.intInfoAngleSelected(0, 0.0);

   }

   private void onVideoBack( View view ) {

      // Returns to the help tabs at index 1, the index used for video items; onManualBack uses
      // index 0.
      this.helpDone(1);

   }

   private void onIntersectionInfoBack( View view ) {

      this.showPedAppSettings();

   }

   private void onManualBack( View view ) {

      this.helpDone(0);

   }

   private void postConnectingMessage() {

      // Goes through runOnUiThread so the spinner text is always set on the UI thread, whatever
      // thread calls it.
      this.runOnUiThread(this::showConnectingMessage);

   }

   private void showConnectingMessage() {

      // The title has three cases: no service yet, a service without a device name (the 'new'
      // button label is used), or the device's own name.
      if (this.progressSpinner != null) {
         String cancelText;
         if (this.bluetoothService == null) {
            cancelText = "Connecting to iCCU...";
         } else {
            if (this.bluetoothService.getDeviceName() == null) {
               cancelText = String.format("Connecting to %s...", this.getString(R.string.new_button));
            } else {
               cancelText = String.format("Connecting to %s...", this.bluetoothService.getDeviceName());
            }
         }

         this.progressSpinner.setTitle(cancelText);
         // Until a fragment installs its own action, cancel on the spinner tears the connection
         // down through cancelConnection.
         this.progressSpinner.setCancelListener(( view ) -> {
            this.cancelConnection(view);
         });
      }

   }

   private void cancelConnection( View view ) {

      // Order matters here. disconnect runs while bluetoothService is still set, and
      // unbindDeviceService then clears it. Unbinding first would turn disconnect into a no-op.
      Log.d(logTag, "Cancelling the connection process...");
      this.disconnect();
      this.hideProgress();
      this.unbindDeviceService();
      // Stops scanning on the UI thread, and only if the device list is still the current
      // fragment.
      this.runOnUiThread(this::stopScanOnCancel);
      Toast.makeText(this.getApplicationContext(), "Connection cancelled.", Toast.LENGTH_SHORT).show();
      MenuItem mgr = this.navigationView.getMenu().findItem(R.id.nav_connect);
      mgr.setVisible(true);
      this.navigationView.getHeaderView(0).setVisibility(View.GONE);
      // Clearing the selection makes selectDrawerItem take its first-load branch and put a fresh
      // device list in place.
      this.selectedMenuItem = null;
      this.selectDrawerItem(mgr);

   }

   @Override
   public void setCancelAction( Runnable onClick ) {

      // The spinner's cancel now runs the fragment's action instead of cancelConnection, and the
      // header button is relabelled Cancel with a cancel icon. clearCancelAction restores the
      // button.
      this.progressSpinner.setCancelListener(( view ) -> {
         runCancelAction(onClick, view);
      });
      Button disconnectButton  = ( Button ) this.navigationView.getHeaderView(0).findViewById(R.id.button_disconnect);
      disconnectButton.setText(R.string.device_cancel);
      disconnectButton.setCompoundDrawables(ContextCompat.getDrawable(this, R.drawable.ic_cancel_black_36dp), null, null, null);
      this.hasCancelAction = true;
      this.cancelAction = onClick;

   }

   @Override
   public void clearCancelAction() {

      // Does nothing when no action is set. hideProgressSpinner calls this every time, so repeated
      // calls leave the button alone.
      if (this.cancelAction != null) {
         this.cancelAction = null;
         this.hasCancelAction = false;
         Button disconnectButton  = ( Button ) this.navigationView.getHeaderView(0).findViewById(R.id.button_disconnect);
         disconnectButton.setText(R.string.device_disconnect);
         disconnectButton.setCompoundDrawables(ContextCompat.getDrawable(this, R.drawable.ic_disconnectblack_24dp), null, null, null);
      }

   }

   /**
    * parsePswChallengeCode yields a status and code bytes. showResetPasswordDialog checks both
    * before showing the code.
    */
   private void handleChallengeResponse( ArrayList<Response> response ) {

      this.showResetPasswordDialog(this.deviceManager.parsePswChallengeCode(response));

   }

   private void onCommErrorDismissed( DialogInterface dialog, int which ) {

      // Dismissing the communication-error alert ends the device connection.
      this.disconnect();

   }

   private boolean onDrawerItemSelected( MenuItem menuItem ) {

      // Returning true tells the navigation view that the item was handled, so it is shown as
      // selected.
      this.selectDrawerItem(menuItem);
      return true;

   }

   @Override
   public void setProgressOptions( boolean first, boolean second, boolean third ) {

      if (this.progressSpinner != null) {
         this.progressSpinner.showState(first, second, third);
      }

   }

   /*
    * -------------------- MASTER_FRAGMENT FUNCTIONS --------------------
    */
   @Override
   protected Fragment createMasterFragment() {
      Log.d(logTag, "createMasterFragment()");
      return MasterFragment.newInstance();
   }

   /*
    * -------------------- MASTER_FRAGMENT INTERFACE EVENTS --------------------
    */
   @Override
   public void updateProgress( int value ) {

      if (this.progressSpinner != null) {
         this.progressSpinner.setProgress(value);
      }

   }

   @Override
   public void updateProgressDetail( String detail ) {

      if (this.progressSpinner != null) {
         this.progressSpinner.setSubtitle(detail);
      }

   }

   @Override
   public void setMenuEnabled( boolean enabled ) {

      // Walks one level of submenus. An item that has a submenu keeps its own enabled state and
      // only its children change; deeper levels are not visited.
      Menu _menu = this.navigationView.getMenu();
      int _i;
      for (_i = 0; _i < _menu.size(); _i++) {
         MenuItem _item = _menu.getItem(_i);
         if (_item.hasSubMenu()) {
            SubMenu _subMenu = _item.getSubMenu();
            int _j;
            for (_j = 0; _j < _subMenu.size(); _j++) {
               MenuItem _subItem = _subMenu.getItem(_j);
               _subItem.setEnabled(enabled);
            }
         } else {
            _item.setEnabled(enabled);
         }
      }

   }

   @Override
   public void showProgress( int mode, String title, String message ) {

      // An existing spinner is removed and added again, reset by showState(true, false, false),
      // rather than replaced. mode, title and message are used only when a new spinner is created.
      try {
         FragmentManager _fragmentManager = this.getSupportFragmentManager();
         if (this.progressSpinner != null) {
            _fragmentManager.beginTransaction().remove(this.progressSpinner).commit();
            this.progressSpinner.showState(true, false, false);
         } else {
            this.progressSpinner = DeviceConnectionFragment.newInstance(mode, title, message);
         }

         _fragmentManager.beginTransaction().add(R.id.detail_fragment_container, this.progressSpinner).commit();
      } catch (Exception _e) {
         Log.d(logTag, "Exception while showing progress spinner: " + _e.getMessage());
         _e.printStackTrace();
      }

   }

   @Override
   public void setProgressMessage( final String message ) {

      if (this.progressSpinner != null) {
         this.progressSpinner.setTitle(message);
      }

   }

   @Override
   public void hideProgress() {

      // Exceptions from the removal are caught so that hiding progress never interrupts the
      // caller.
      try {
         this.hideProgressSpinner();
      } catch (Exception _e) {
         _e.printStackTrace();
      }

   }

   @Override
   public void onUpdateCcu( FirmwareBundle fileData ) {

      // Opens the firmware screen with a file already chosen, pushes it on the back stack, and
      // checks the firmware drawer item so the title matches.
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      /*
       * Load the Firmware Update Fragment
       */
      BaseFragment _detailFragment = FirmwareUpdateFragment.newInstanceWithFile((BluetoothLeService.LocalBinder) this.serviceBinder, fileData);
      this.selectedMenuItem.setChecked(false);
      this.currentFragment = _detailFragment;
      _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_firmware_update);
      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void onUpdatePbs( FirmwareBundle fileData ) {

      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      // Without a device manager the model cannot be known, so no screen is opened.
      if (this.deviceManager == null) {
         return;
      }
      /*
       * Load the Firmware Update Fragment
       */
      BaseFragment _detailFragment;

      // A Bundle file on an iNX device goes to FirmwareUpdateFragment2; every other file type or
      // model uses FirmwareUpdateFragment.
      if ((fileData.getType() == FirmwareBundle.FileType.Bundle) && (this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNX)) {
         _detailFragment = FirmwareUpdateFragment2.newInstanceWithFile((BluetoothLeService.LocalBinder) this.serviceBinder, fileData);
      } else {
         _detailFragment = FirmwareUpdateFragment.newInstanceWithFile((BluetoothLeService.LocalBinder) this.serviceBinder, fileData);
      }
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_firmware_update);
      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void onUpdateAudio( FirmwareBundle fileData ) {

      FragmentManager _fragmentManager = getSupportFragmentManager();
      /*
       * Load the Audio Update Fragment
       */
      if ((deviceManager != null) && (deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNX)) {
         MxAudioUploadFragment _detailFragment = MxAudioUploadFragment.newInstanceWithFile((BluetoothLeService.LocalBinder) serviceBinder, fileData);
         this.currentFragment = _detailFragment;
         this.selectedMenuItem.setChecked(false);
         _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
         selectedMenuItem = navigationView.getMenu().findItem(R.id.modelX_audio_update);
      } else {
         AudioUploadFragment _detailFragment = AudioUploadFragment.newInstanceWithFile((BluetoothLeService.LocalBinder) serviceBinder, fileData);
         this.currentFragment = _detailFragment;
         this.selectedMenuItem.setChecked(false);
         _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
         selectedMenuItem = navigationView.getMenu().findItem(R.id.nav_audio_update);
      }
      this.setSelectedItem(this.selectedMenuItem);
   }

   @Override
   public void helpDisplayItem( Session manualInfo, String filter ) {

      // The filter is kept for helpDone, and the drawer is locked behind a back arrow until
      // helpDone releases it.
      this.helpFilter = filter;
      this.setBackButtonMode(true, this::onManualBack);
      Log.d(logTag, "help_displayItem(" + manualInfo.getFileName() + " filter: " + filter + ")");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      LedFlashGuideFragment _detailFragment = LedFlashGuideFragment.newInstance(manualInfo);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      // Four animations are set: enter and exit for this change, plus pop-enter and pop-exit for
      // when this entry is popped.
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      // Online means a device manager whose connection type is not None. The online and offline
      // menus hold different help items, so the matching one is checked.
      if ((this.deviceManager != null) && (this.deviceManager.getConnectionType() != DeviceManager.ConnectionType.None)) {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_help_docs);
      } else {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_offline_help_docs);
      }

      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void helpDisplayVideo( VideoInfo videoInfo, String filter ) {

      this.helpFilter = filter;
      // Same flow as helpDisplayItem, but the back arrow returns to the help tabs at index 1.
      this.setBackButtonMode(true, this::onVideoBack);
      Log.d(logTag, "help_displayItem(Video: " + videoInfo.getTitle() + " filter: " + filter + ")");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      YouTubeVideoFragment _detailFragment = YouTubeVideoFragment.newInstance(videoInfo);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      if ((this.deviceManager != null) && (this.deviceManager.getConnectionType() != DeviceManager.ConnectionType.None)) {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_help_docs);
      } else {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_offline_help_docs);
      }

      this.setSelectedItem(this.selectedMenuItem);

   }

   public void helpDone( int tabIndex ) {

      Log.d(logTag, "help_done(lastHelpFilter: " + this.helpFilter + ")");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      ManualTabsFragment _detailFragment = ManualTabsFragment.newInstance(tabIndex, this.helpFilter);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      // Pops the entry pushed by helpDisplayItem or helpDisplayVideo, then replaces without
      // pushing, so leaving help adds no new back-stack entry.
      this.getSupportFragmentManager().popBackStack();
      _fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).commit();
      if ((this.deviceManager != null) && (this.deviceManager.getConnectionType() != DeviceManager.ConnectionType.None)) {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_help_docs);
      } else {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_offline_help_docs);
      }

      this.setSelectedItem(this.selectedMenuItem);
      // Unlocks the drawer and restores the drawer icon that helpDisplayItem or helpDisplayVideo
      // replaced.
      this.setBackButtonMode(false, null);

   }

   private void gotoHelpScreen( View view ) {

      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      // Default filter, used when the current screen is not a BaseFragment.
      String _filterItem = "BLE";
      if ((this.currentFragment != null) && (this.currentFragment instanceof BaseFragment)) {
         _filterItem = ( ( BaseFragment ) this.currentFragment).getHelpFilter();
         Log.d(logTag, "gotoHelpScreen(from: " + this.currentFragment.getClass().getSimpleName() + ")");
      }

      MenuItem selectedItem;

      if ((this.deviceManager != null) && (this.deviceManager.getConnectionType() != DeviceManager.ConnectionType.None)) {
         selectedItem = this.navigationView.getMenu().findItem(R.id.nav_help_docs);
      } else {
         selectedItem = this.navigationView.getMenu().findItem(R.id.nav_offline_help_docs);
      }

      // The footer's help button is hidden while help is shown; selectDrawerItem shows it again.
      this.footerView.setVisibility(View.GONE);
      // Opens the help tabs at index 1 with the current screen's filter, pushed on the back stack.
      BaseFragment _helpFragment = ManualTabsFragment.newInstance(1, _filterItem);
      this.currentFragment = _helpFragment;
      _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _helpFragment).addToBackStack(null).commit();
      this.setSelectedItem(selectedItem);

   }

   @Override
   public void intInfoEditDirection( int direction ) {

      this.setBackButtonMode(true, this::onDirectionBack);
      Log.d(logTag, "intInfo_EditDirection(" + direction + ");");
      // The chosen direction index is stored in the view model before the editor fragment is
      // created.
      this.viewModel.selectSubEntry(direction);
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = IntInfoEditDirectionFragment.newInstance();
      this.currentFragment = _detailFragment;
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

   }

   @Override
   public void onSaveRequested() {

      // Opens the network test without a back-stack entry. Leaving it goes through
      // leavePlcNetworkTest, whose info screen pops one entry.
      this.setBackButtonMode(true, this::onPlcTestBack);
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = PlcNetworkTestFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_plc_network);
      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void intInfoChangeAngle() {

      this.setBackButtonMode(true, this::onChangeAngleBack);
      Log.d(logTag, "intInfo_ChangeAngle();");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = IntInfoChangeAngleFragment.newInstance();
      this.currentFragment = _detailFragment;
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

   }

   @Override
   public void intInfoAngleSelected( int mode, double angle ) {

      // Mode 1 keeps the edit pending. Mode 2 stores the angle as a new Bearing and clears
      // pending. Any other mode clears pending without storing anything. For example, (2, 90.0)
      // stores Bearing(90.0) and then returns to the direction editor.
      if (mode != 1) {
         if (mode == 2) {
            this.viewModel.setPendingItem(new Bearing(angle));
         }
         this.viewModel.setPending(false);
      } else {
         this.viewModel.setPending(true);
      }

      this.setBackButtonMode(true, this::onAngleBack);
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = IntInfoEditDirectionFragment.newInstance();
      this.currentFragment = _detailFragment;
      // Only the enter and exit pair is set, so popping this entry plays the default animation.
      _fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

   }

   @Override
   public void intInfoSetVehiclePhase( int phase, CompassDirection direction ) {

      this.setBackButtonMode(true, this::onVehiclePhaseBack);
      Log.d(logTag, "intInfo_SetVehiclePhase(" + phase + ");");
      // The phase and its direction are written into the view model before the phase screen is
      // built.
      this.viewModel.setSlotDirection(phase, direction);
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = AddVehiclePhaseFragment.newInstance();
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

      // sDebug is true when the intersection screen was entered from the ped app settings and
      // false when it was chosen from the drawer. It decides which drawer item stays checked.
      if (IntersectionInfoFragment.sDebug) {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings);
      } else {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_edit_intersection_info);
      }

      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void intInfoSetStreet( int street ) {

      Log.d(logTag, "intInfo_SetStreet(" + street + ");");
      this.viewModel.selectEntry(street);
      this.setBackButtonMode(true, this::onSetStreetBack);
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = StreetSetupFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

      if (IntersectionInfoFragment.sDebug) {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings);
      } else {
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_edit_intersection_info);
      }

      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void intInfoVehiclePhaseDone() {

      Log.d(logTag, "intInfo_VehiclePhaseDone()");
      // Applies the view model's pending phase changes before the intersection screen is rebuilt
      // from it.
      this.viewModel.applyChanges();
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = IntersectionInfoFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder, false);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

      // The back arrow appears only on the ped-app path, where it leads back to the settings. On
      // the drawer path the drawer is unlocked instead.
      if (IntersectionInfoFragment.sDebug) {
         this.setBackButtonMode(true, this::onVehiclePhaseDoneBack);
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings);
      } else {
         this.setBackButtonMode(false, null);
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_edit_intersection_info);
      }

      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void pedAppStreetDone() {

      Log.d(logTag, "pedApp_StreetDone()");
      // Saves the street being edited into the view model before the intersection screen is
      // rebuilt.
      this.viewModel.saveEntry();
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = IntersectionInfoFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder, false);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

      if (IntersectionInfoFragment.sDebug) {
         this.setBackButtonMode(true, this::onStreetDoneBack);
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings);
      } else {
         this.setBackButtonMode(false, null);
         this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_edit_intersection_info);
      }

      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void pedAppIntersectionInfoClicked() {

      this.setBackButtonMode(true, this::onIntersectionInfoBack);
      // Marks the intersection screen as entered from the ped app settings. selectDrawerItem
      // resets this when the edit item is chosen from the drawer.
      IntersectionInfoFragment.sDebug = true;
      Log.d(logTag, "pedApp_IntersectionInfoClicked()");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = IntersectionInfoFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings);
      this.setSelectedItem(this.selectedMenuItem);

   }

   /**
    * Entered when going back from direction or angle editing. viewModel.saveSubEntry stores the
    * edited bearing in its street before the screen is shown.
    */
   public void showStreetSetup() {

      this.setBackButtonMode(true, this::onStreetSetupBack);
      this.viewModel.saveSubEntry();
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = StreetSetupFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      // Slides back in from the left, the reverse direction of the forward steps into the editors.
      _fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();

   }

   public void showPedAppSettings() {

      Log.d(logTag, "pedApp_IntersectionInfoClicked()");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      BaseFragment _detailFragment = PedAppSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      // Pops one entry and then replaces without pushing, returning to the settings screen with
      // the drawer unlocked.
      this.getSupportFragmentManager().popBackStack();
      _fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.detail_fragment_container, _detailFragment).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings);
      this.setSelectedItem(this.selectedMenuItem);
      this.setBackButtonMode(false, null);

   }

   @Override
   public void pedInterfaceAdvancedSettingsClicked( ControllerType controllerType ) {

      Log.d(logTag, "pedInterface_AdvancedSettingsClicked()");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      SdlcChannelAssignmentFragment _detailFragment = SdlcChannelAssignmentFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      // The channel mode is set on the new fragment before its transaction is committed.
      _detailFragment.setChannelMode(controllerType);
      _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_sdlc_channel_assignment);
      this.setSelectedItem(this.selectedMenuItem);

      // Only the four-channel controller overrides the title that setSelectedItem has just set.
      if (controllerType == ControllerType.FourChannel) {
         this.setTitle("Load Switch Assignment");
      }

   }

   @Override
   public void pedInterfaceSdlcChannelAssignmentSave() {

      Log.d(logTag, "pedInterface_SdlcChannelAssignment_Save()");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      // Saving the channel assignment moves on to the ped call assignment screen.
      BaseFragment _detailFragment = PedCallAssignmentFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_ped_call_connection_assignment);
      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void pedInterfacePedCallAssignmentSave() {

      Log.d(logTag, "pedInterface_PedCallAssignment_Save()");
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      // Saving the ped call assignment returns to the cabinet ped interface screen.
      BaseFragment _detailFragment = CabinetPedInterfaceFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).addToBackStack(null).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_cabinet_ped_interface);
      this.setSelectedItem(this.selectedMenuItem);

   }

   @Override
   public void refreshDeviceName() {

      TextView deviceName  = ( TextView ) this.navigationView.getHeaderView(0).findViewById(R.id.textView_navHeader_devName);
      // Needs deviceManager, so it is meaningful only after a login has set it.
      deviceName.setText(this.deviceManager.getDeviceName());

   }

   @Override
   public void showWaiting() {

      // Shows the plain waiting spinner with no title or message.
      this.showDefaultProgress();

   }

   @Override
   public void updateProgressMax( int max ) {

      if (this.progressSpinner != null) {
         this.progressSpinner.setMax(max);
      }

   }

   @Override
   public void setDisconnectVisible( boolean visible ) {

      Button disconnectButton = ( Button ) this.navigationView.getHeaderView(0).findViewById(R.id.button_disconnect);
      // INVISIBLE rather than GONE keeps the button's space in the header.
      disconnectButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

   }

   public NavState getNavState() {
      return this.navState;
   }

   /*
    * -------------------- COMMON BUTTON HANDLER DEFINITIONS --------------------
    */
   protected ActionBarDrawerToggle setupDrawerToggle() {
      Log.d(logTag, "setupDrawerToggle()");

      return new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.drawer_open, R.string.drawer_close) {
         @Override
         public void onDrawerStateChanged( int newState ) {

            // The keyboard is hidden as soon as the drawer starts settling open or closed, before
            // the super call updates the toggle.
            if (newState == DrawerLayout.STATE_SETTLING) {
               hideSoftKeyboard();
            }
            super.onDrawerStateChanged(newState);

         }
      };

   }

   private void setupDrawerContent( NavigationView navView ) {

      Log.d(logTag, "setupDrawerContent");
      // The connected-device header stays hidden until a login finishes.
      navView.getHeaderView(0).setVisibility(View.GONE);
      navView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
      // While nothing is selected yet, this call loads the device list.
      this.selectDrawerItem(navView.getMenu().findItem(R.id.nav_connect));

   }

   protected void hideSoftKeyboard() {

      // Does nothing when no view has focus or the input service is unavailable.
      InputMethodManager imm = ( InputMethodManager ) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      View currentView = this.getWindow().getCurrentFocus();

      if ((imm != null) && (currentView != null)) {
         imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
      }

   }

   public void leavePlcNetworkTest() {

      // Has an effect only while the network test is the current fragment.
      if (this.currentFragment instanceof PlcNetworkTestFragment) {
         ( ( PlcNetworkTestFragment ) this.currentFragment).setTestMode(this::showPlcNetworkInfo);
      }

   }

   private void showPlcNetworkInfo() {

      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      PlcNetworkInfoFragment _detailFragment = PlcNetworkInfoFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
      this.currentFragment = _detailFragment;
      this.selectedMenuItem.setChecked(false);
      // Pops one entry, then replaces with the info screen without pushing, and unlocks the
      // drawer.
      this.getSupportFragmentManager().popBackStack();
      FragmentTransaction transaction = _fragmentManager.beginTransaction();
      transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      transaction.replace(R.id.detail_fragment_container, _detailFragment).commit();
      this.selectedMenuItem = this.navigationView.getMenu().findItem(R.id.nav_plc_network);
      this.setSelectedItem(this.selectedMenuItem);
      this.setBackButtonMode(false, null);

   }

   /**
    * Recolours the whole title of the firmware item in whichever menu the model uses: red for a
    * severe status, orange otherwise. The item gets an alert action view, and a severe status also
    * swaps in the bad-firmware image.
    */
   private void highlightFirmwareUpdate( boolean severe ) {
      MenuItem _alertItem;
      if ((deviceManager != null) && (deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNX)) {
         _alertItem = navigationView.getMenu().findItem(R.id.modelX_firmware_update);
      } else {
         _alertItem = navigationView.getMenu().findItem(R.id.nav_firmware_update);
      }
      if (_alertItem != null) {
         int _warningColor;
         String _fdrawerText = this.getString(R.string.firmware_update);
         SpannableString _fdrawerSS = new SpannableString(_fdrawerText);
         if (severe) {
            _warningColor = ContextCompat.getColor(this, R.color.warning_red);
         } else {
            _warningColor = ContextCompat.getColor(this, R.color.warning_orange);
         }
         _fdrawerSS.setSpan(new ForegroundColorSpan(_warningColor), 0, _fdrawerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         _alertItem.setTitle(_fdrawerSS);
         _alertItem.setActionView(R.layout.nav_drawer_alert_item);
         if (severe) {
            View actionView = _alertItem.getActionView();
            if (actionView != null) {
               ImageView alertImage     = actionView.findViewById(R.id.image_alert);
               alertImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bad_firmware_alert));
            }
         }
      }
   }

   /**
    * Status order: an iNX or iNS whose manifest check requires an update is Bad, and nothing else
    * is checked. Otherwise a release newer than the device version gives New, or Critical when
    * canInstall rejects this version. Good remains when nothing is newer or a version is missing.
    * Wi-Fi connections are compared as iCCU whatever the model. Non-Good results highlight the
    * drawer item, and Bad and Critical also post an alert.
    */
   private FirmwareUpdateFragment.FirmwareStatus checkFirmwareStatus() {

      FirmwareUpdateFragment.FirmwareStatus firmwareChecked = FirmwareUpdateFragment.FirmwareStatus.Good;
      if (deviceManager != null) {
         FirmwareComponent _modelType = null;
         Version _fwVersion  = deviceManager.getCurrentVersion();

         if (deviceManager.getConnectionType() == DeviceManager.ConnectionType.Wifi) {
            _modelType = FirmwareComponent.iCCU;
         } else {

            switch (deviceManager.getDeviceModel()) {
               case iNX:
                  _modelType = FirmwareComponent.iNX;
                  if (NrfManifest.isUpdateRequired(deviceManager)) {
                     firmwareChecked = FirmwareUpdateFragment.FirmwareStatus.Bad;
                  }
                  break;
               case iNS:
                  _modelType = FirmwareComponent.iNS;
                  if (NrfManifest.isUpdateRequired(deviceManager)) {
                     firmwareChecked = FirmwareUpdateFragment.FirmwareStatus.Bad;
                  }
                  break;
               case iNav:
                  _modelType = FirmwareComponent.iNav;
                  break;
               default:
                  break;
            }
         }

         if (_modelType != null) {
            Version _fwUpdate = FirmwareUpdater2.getInstance().getItemVersion(_modelType);
            if ((_fwUpdate != null) && (_fwVersion != null) && (firmwareChecked != FirmwareUpdateFragment.FirmwareStatus.Bad)) {
               if (_fwUpdate.isAbove(_fwVersion)) {
                  // For example, a device on 1.0 with 1.2 released: isAbove is true, so the result
                  // is New when canInstall accepts 1.0, and Critical otherwise.
                  firmwareChecked = !FirmwareUpdater2.getInstance().canInstall(this, _modelType, _fwVersion) ? FirmwareUpdateFragment.FirmwareStatus.Critical : FirmwareUpdateFragment.FirmwareStatus.New;
               }
            }
         }

         if (firmwareChecked != FirmwareUpdateFragment.FirmwareStatus.Good) {
            // isUpdateRequired decides between the red and the orange highlight.
            highlightFirmwareUpdate(firmwareChecked.isUpdateRequired());
         }
         if (firmwareChecked == FirmwareUpdateFragment.FirmwareStatus.Bad) {
            postUpdateIncompleteAlert();
         } else if (firmwareChecked == FirmwareUpdateFragment.FirmwareStatus.Critical) {
            postCriticalUpdateAlert();
         }
      }
      return firmwareChecked;
   }

   private void postCriticalUpdateAlert() {

      // Goes through runOnUiThread so the alert is built on the UI thread whatever thread calls.
      this.runOnUiThread(this::showCriticalUpdateAlert);

   }

   private void postUpdateIncompleteAlert() {

      this.runOnUiThread(this::showUpdateIncompleteAlert);

   }

   private void showCriticalUpdateAlert() {

      ByteUtils.showAlert(this, getString(R.string.critical_update), getString(R.string.critical_update_available), 2);

   }

   private void showUpdateIncompleteAlert() {

      // The message includes the model name, so deviceManager must be set.
      ByteUtils.showAlert(this, "Alert", getString(R.string.update_incomplete, this.deviceManager.getDeviceModel().name()), 2);

   }

   private void hideKeyboard() {

      InputMethodManager imm = ( InputMethodManager ) getSystemService(Context.INPUT_METHOD_SERVICE);
      View currentView = this.getWindow().getCurrentFocus();

      if ((currentView != null) && (imm != null)) {
         imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
      }

   }

   /**
    * Main navigation. With no current selection it loads the device list whatever item was passed.
    * Picking the same item object again does nothing. Otherwise it builds the fragment for the
    * item id, switches the menu for the connect and offline items, and replaces the detail
    * container. Ids with no screen leave the current fragment in place.
    */
   public void selectDrawerItem( MenuItem menuItem ) {

      this.footerView.setVisibility(View.VISIBLE);
      Log.d(logTag, "selectDrawerItem(" + menuItem.getTitle() + ");");
      boolean closeDrawer = true;
      FragmentManager _fragmentManager = this.getSupportFragmentManager();
      this.drawerLayout.closeDrawers();
      if (this.selectedMenuItem == null) {
         // The tag lets the device list be found by DeviceListFragment.TAG.
         // commitAllowingStateLoss lets this run even after the activity state has been saved.
         DeviceListFragment _deviceList = DeviceListFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
         ( _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _deviceList, DeviceListFragment.TAG))
            .commitAllowingStateLoss();
         Log.d("MENU", "Loading initial detail fragment.");
         this.currentFragment = _deviceList;
         this.selectedMenuItem = menuItem;
      } else {
         // Compares objects, not ids. setupMenuFor re-inflates the menu, so an item from an
         // earlier inflation never matches here.
         if (this.selectedMenuItem == menuItem) {
            Log.d("MENU", "Doing nothing since we are already on this menu item");
            this.drawerLayout.closeDrawers();
            return;
         }

         this.selectedMenuItem.setChecked(false);
         // Leaving the device list replaces the fragment with a tag instead of a plain replace.
         boolean _fromDeviceList = this.selectedMenuItem.getItemId() == R.id.nav_connect;
         // closeDrawer controls only the repeated close at the end; closeDrawers has already run
         // at the top on every path.
         closeDrawer = false;

         BaseFragment _detailFragment = null;
         int _itemId = menuItem.getItemId();
         if (_itemId == R.id.nav_connect) {
            _detailFragment = DeviceListFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            this.currentFragment = _detailFragment;
            // Rebuilding the menu for Connect brings back the connect group and hides the device
            // items.
            this.setupMenuFor(NavState.Connect);
            closeDrawer = true;
         } else if (_itemId == R.id.menuItem_offline_in2) {
            Log.d(logTag, "Offline Mode: iN2");
            _detailFragment = OfflineModeFragment.newInstance();
            this.currentFragment = _detailFragment;
            // All three offline items use the same OfflineModeFragment; the NavState decides which
            // menu is shown.
            this.setupMenuFor(NavState.Offline_iN2);
         } else if (_itemId == R.id.menuItem_offline_in3) {
            Log.d(logTag, "Offline Mode: iN3");
            _detailFragment = OfflineModeFragment.newInstance();
            this.currentFragment = _detailFragment;
            this.setupMenuFor(NavState.Offline_iN3);
         } else if (_itemId == R.id.menuItem_offline_modelX) {
            Log.d(logTag, "Offline Mode: iNX");
            _detailFragment = OfflineModeFragment.newInstance();
            this.currentFragment = _detailFragment;
            this.setupMenuFor(NavState.Offline_iNX);
         } else {
            closeDrawer = true;
            if (_itemId == R.id.nav_auto_login) {
               _detailFragment = AutoLoginFragment.newInstance();
            } else if (_itemId == R.id.nav_pbs_status) {
               _detailFragment = PbsStatusFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_health_log) {
               _detailFragment = HealthLogFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_firmware_update) {
               _detailFragment = FirmwareUpdateFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_adv_comm_settings) {
               _detailFragment = AdvCommFragment.newInstance((BluetoothLeService.LocalBinder) serviceBinder);
            } else if (_itemId == R.id.nav_edit_intersection_info) {
               _detailFragment = IntersectionInfoFragment.newInstance((BluetoothLeService.LocalBinder) serviceBinder);
               // Choosing the edit item from the drawer marks the intersection flow as not coming
               // from the ped app settings.
               IntersectionInfoFragment.sDebug = false;
            } else if ((_itemId == R.id.nav_offline_file_manager) || (_itemId == R.id.nav_file_manager) || (_itemId == R.id.modelX_file_manager)) {
               _detailFragment = FileManagerFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if ((_itemId == R.id.nav_offline_help_docs) || (_itemId == R.id.nav_help_docs) || (_itemId == R.id.modelX_help_docs)) {
               // Help hides the footer help button while it is shown.
               this.footerView.setVisibility(View.GONE);
               _detailFragment = ManualTabsFragment.newInstance(0, null);
            } else if (_itemId == R.id.nav_pbs_settings) {
               _detailFragment = PbsSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_pbs_info) {
               _detailFragment = DeviceInfoFragment.newInstance();
            } else if (_itemId == R.id.nav_pbs_counters) {
               _detailFragment = CountersFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if ((_itemId == R.id.nav_pbs_password) || (_itemId == R.id.nav_ccu_password)) {
               _detailFragment = PasswordFragment2.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if ((_itemId == R.id.nav_pbs_time) || (_itemId == R.id.nav_ccu_time)) {
               _detailFragment = DateTimeSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_pbs_quiet) {
               _detailFragment = QuietTimeFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_pbs_idetect) {
               _detailFragment = IDetectSettingsFragment2.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_audio_update) {
               _detailFragment = AudioUploadFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_wireless_sync) {
               _detailFragment = WirelessSyncFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_diagnostics) {
               _detailFragment = DiagnosticsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_pedapp_settings) {
               _detailFragment = PedAppSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_cabinet_ped_interface) {
               _detailFragment = CabinetPedInterfaceFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_phase_setup) {
               _detailFragment = PhaseSetupFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_ccu_info) {
               _detailFragment = CcuInfoFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_plc_network) {
               _detailFragment = PlcNetworkInfoFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_gpio) {
               _detailFragment = GpinSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_network_settings) {
               _detailFragment = NetworkSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_vehicle_phase_data) {
               _detailFragment = BikeDetectFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_flash_settings) {
               _detailFragment = FlashSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.nav_ped_isolator) {
               _detailFragment = PedIsolatorFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_health_log) {
               _detailFragment = HealthLogFragment2.newInstance((BluetoothLeService.LocalBinder) serviceBinder);
            } else if (_itemId == R.id.modelX_diagnostics) {
               _detailFragment = MxDiagnosticsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_pbs_settings) {
               _detailFragment = SettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_pbs_quiet) {
               // No screen is built for this id, so the current fragment stays on screen.
               Log.d(logTag, "Placeholder for future Quiet Time screen.");
            } else if (_itemId == R.id.modelX_pbs_password) {
               _detailFragment = PasswordFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_pbs_time) {
               _detailFragment = TimeSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_counters) {
               _detailFragment = CounterSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_wireless_sync) {
               _detailFragment = WirelessSyncFragment2.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_idetect) {
               _detailFragment = IDetectSettingsFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_firmware_update) {
               _detailFragment = FirmwareUpdateFragment2.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            } else if (_itemId == R.id.modelX_audio_update) {
               _detailFragment = MxAudioUploadFragment.newInstance((BluetoothLeService.LocalBinder) this.serviceBinder);
            }

            if (_detailFragment != null) {
               this.currentFragment = _detailFragment;
            }
         }

         if (_detailFragment != null) {
            if (_fromDeviceList) {

               // Reached when nav_connect is chosen from a re-inflated menu while connect was the
               // previous item, where the identity check above did not match.
               if (_detailFragment instanceof DeviceListFragment) {
                  ( ( DeviceListFragment ) _detailFragment).prepareReopen();
               }

               ( _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment, BaseFragment.BACK_STACK_TAG)).commit();

               Log.d("MENU", "Navigating away from device list... adding to back stack");
            } else {
               _fragmentManager.beginTransaction().replace(R.id.detail_fragment_container, _detailFragment).commit();

               Log.d("MENU", "Navigating away from other detail screen... not adding to back stack");
            }

            this.selectedMenuItem = menuItem;
         }
      }

      Log.d("MENU", "Count: " + _fragmentManager.getBackStackEntryCount());
      // Checks and titles the passed item and makes it the selection, even when no fragment was
      // built for it.
      this.setSelectedItem(menuItem);
      if (closeDrawer) {
         this.drawerLayout.closeDrawers();
      }

   }

   /**
    * Keeps the field, the check mark and the toolbar title in step.
    */
   private void setSelectedItem( MenuItem menuItem ) {

      this.selectedMenuItem = menuItem;
      menuItem.setChecked(true);
      this.setTitle(menuItem.getTitle());
      Log.d(logTag, "Setting Navigation Bar Title to " + menuItem.getTitle());

   }

   /**
    * Only the actions listed here reach deviceReceiver, and each one matches a branch of its
    * onReceive.
    */
   private static IntentFilter makeGattUpdateIntentFilter() {

      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("DEVICE_CONNECTED");
      intentFilter.addAction("DEVICE_DISCONNECTED");
      intentFilter.addAction("DEVICE_DISCONNECTED_SILENTLY");
      intentFilter.addAction("DEVICE_READY");
      intentFilter.addAction("CORRECT_PASSWORD");
      intentFilter.addAction("INCORRECT_PASSWORD");
      intentFilter.addAction("DEVICE_PROBLEM_CONNECTING");
      return intentFilter;

   }

   private void onShowLater( DialogInterface dialog, int which ) {

      // Show Later only clears the field, so the same notes appear again after the next firmware
      // refresh.
      this.firmwareDialog = null;

   }

   private void onFirmwareNotesAcknowledged( DialogInterface dialog, int which ) {
      // Records the latest version of each component as acknowledged, so onLatestFirmwareRefreshed
      // shows notes only for later releases.
      List<FirmwareComponent> _modelTypes = FirmwareComponent.listAll();
      Hashtable<FirmwareComponent, Version> _documents = new Hashtable<>();

      for (FirmwareComponent modelType : _modelTypes) {
         Version latestVersion = FirmwareUpdater2.getInstance().getItemVersion(modelType);
         // Hashtable does not accept null values.
         if (latestVersion != null) {
            _documents.put(modelType, latestVersion);
         }
      }

      FileManager.saveLastFirmwareVersions(this, _documents);
      this.firmwareDialog = null;

   }

   private void onLatestFirmwareRefreshed( String source, List<?> documents ) {

      Log.d(logTag, "Latest Firmware Refresh Completed: " + source);
      CharSequence newReleaseNotes = "";

      // Notes are added for each saved component whose latest release is newer than the saved
      // version. Components that were never saved add nothing.
      for (Map.Entry<FirmwareComponent, Version> entry : FileManager.loadLastFirmwareVersions(this).entrySet()) {
         Version latestVersion = FirmwareUpdater2.getInstance().getItemVersion(entry.getKey());
         if ((latestVersion != null) && latestVersion.isAbove(entry.getValue())) {
            ReleaseNotes _releaseNotes = FirmwareUpdater2.getInstance().getItemDevice(this, entry.getKey());
            if (_releaseNotes != null) {
               newReleaseNotes = TextUtils.concat(newReleaseNotes, _releaseNotes.getLatestText());
            }
         }
      }

      // The dialog opens only when some notes were gathered and none is already open.
      if ((newReleaseNotes.length() > 0) && (this.firmwareDialog == null)) {
         this.firmwareDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("New Firmware Released").setMessage(newReleaseNotes)
            .setPositiveButton(android.R.string.ok, this::onFirmwareNotesAcknowledged)
            .setNegativeButton("Show Later", this::onShowLater);
         this.firmwareDialog.show();
      }
   }

   /**
    * Second step of the per-button read. The version is stored when it parses. When the host data
    * applies and the button is not an iNav, a manifest and detect-installed request is queued and
    * continues in onButtonSettingsRead. Otherwise this method advances listIndex and moves on
    * itself.
    */
   private void onButtonVersionRead( final ButtonInfo buttonInfo, final ArrayList<Response> response ) {

      Version _version = this.deviceManager.parseVersionResponse(response);
      if (_version != null) {
         buttonInfo.withFirmwareVersion(_version);
      }

      if (this.deviceManager.applyHostDeviceData(response)) {
         Log.d(logTag, "Post: " + buttonInfo.getName() + " = " + buttonInfo.getModel().name());
         if (buttonInfo.getModel() != DeviceManager.DeviceModel.iNav) {
            final TransmissionBundle _bundle = new TransmissionBundle();
            _bundle.addTransmission(this.deviceManager.requestManifest(buttonInfo.getLid()));
            _bundle.addTransmission(this.deviceManager.requestDetectInstalled(buttonInfo.getLid()));
            _bundle.setListener(settingsResponse -> this.onButtonSettingsRead(buttonInfo, settingsResponse));
            this.deviceManager.enqueueBundle(_bundle);
            // Returns without advancing; onButtonSettingsRead advances once the second bundle has
            // answered.
            return;
         }

         // iNav buttons skip the settings read and are left unmarked.
         buttonInfo.setMarked(false);
      } else {
         Log.d(logTag, "!!ERROR!! Post: " + buttonInfo.getName() + " = " + buttonInfo.getModel().name());
      }

      ++this.listIndex;
      this.readNextButton();

   }

   private void onChallengeResponse( final ArrayList<Response> response ) {

      this.hideProgress();
      // hideProgress runs on the calling thread, and the reset dialog is built on the UI thread.
      this.runOnUiThread(() -> {
         this.handleChallengeResponse(response);
      });

   }

   private static void runCancelAction( Runnable onClick, View view ) {

      // view is unused; the signature only matches the spinner's click listener.
      onClick.run();

   }

   /**
    * Recursive walk of deviceManager.getButtons() from listIndex. Null or done entries are skipped
    * by recursion; the next pending one gets a version and host-data bundle whose reply resumes
    * the walk; past the end, finishButtonRead runs on the UI thread. For example, [done, pending]:
    * index 0 is skipped, index 1 is queued, and after its replies index 2 ends the walk.
    */
   private void readNextButton() {

      if (this.listIndex < this.deviceManager.getButtons().size()) {
         ButtonInfo _buttonInfo = ( ButtonInfo ) this.deviceManager.getButtons().get(this.listIndex);
         if ((_buttonInfo != null) && !_buttonInfo.isDone()) {
            this.runOnUiThread(() -> {
               this.showButtonProgress(_buttonInfo);
            });
            Log.d(MasterDetailMainActivity.logTag, "Pre: " + _buttonInfo.getName() + " = " + _buttonInfo.getModel().name());
            final TransmissionBundle _bundle = new TransmissionBundle();
            _bundle.addTransmission(this.deviceManager.requestGetVersion(_buttonInfo.getLid()));
            _bundle.addTransmission(this.deviceManager.requestHostDeviceData(_buttonInfo.getLid()));
            _bundle.setListener(response -> this.onButtonVersionRead(_buttonInfo, response));
            this.deviceManager.enqueueBundle(_bundle);
         } else {
            ++this.listIndex;
            this.readNextButton();
         }
      } else {
         this.runOnUiThread(this::finishButtonRead);
      }

   }

   private void showLoginDialog() {

      if (this.bluetoothService != null) {
         // Refreshes deviceManager from the service, which may have replaced it since the last
         // login. If no manager is available, no dialog is shown.
         this.deviceManager = this.bluetoothService.getDeviceManager();
      }

      if (this.deviceManager != null) {
         this.loginDialog = ConnectDialog.newInstance(this.bluetoothService.getDeviceName(), new ConnectDialog.ConnectListener() {
            @Override
            public void onConnect( final String password ) {

               MasterDetailMainActivity.this.showWaiting();
               // Shows the spinner and sends the typed password through the device manager.
               MasterDetailMainActivity.this.deviceManager.login(password);

            }

            @Override
            public void onReset() {

               // Starts the challenge-code flow from inside the login dialog.
               MasterDetailMainActivity.this.startPasswordReset();

            }

            @Override
            public void onCancel() {

               // Cancelling the login hides progress and drops the connection.
               MasterDetailMainActivity.this.hideProgress();
               MasterDetailMainActivity.this.disconnect();

            }
         });
         // Empty tag: the dialog is later reached through the loginDialog field, not by tag.
         this.loginDialog.show(this.getSupportFragmentManager(), "");
      }

   }

   private void startPasswordReset() {

      showWaiting();
      // Asks the device for a challenge code. The reply goes through onChallengeResponse to
      // showResetPasswordDialog.
      final TransmissionBundle _transmissionBundle = new TransmissionBundle().addTransmission(this.deviceManager.requestPswChallengeCode()).setListener(response -> {
         this.onChallengeResponse(response);
      });
      this.deviceManager.enqueueBundle(_transmissionBundle);

   }

   private void showDefaultProgress() {
      // Mode -1 with no title or message is the plain waiting spinner that showWaiting uses.
      showProgress(-1, null, null);
   }

   private void showResetPasswordDialog( Pair<StatusCode, byte[]> statusPair ) {

      this.hideProgress();
      // Needs a Success status and at least four code bytes. Anything else shows the
      // communication-error alert, whose OK disconnects.
      if ((statusPair != null) && (statusPair.first == StatusCode.Success) && (statusPair.second.length >= 4)) {
         final MasterDetailMainActivity activity = this;
         ResetPasswordDialog.ResetPasswordListener _resetPasswordListener = new ResetPasswordDialog.ResetPasswordListener() {
            @Override
            public void onCancelled() {

               // Cancelling the reset returns to the password dialog.
               MasterDetailMainActivity.this.showLoginDialog();

            }

            @Override
            public void onCodeSubmitted( byte[] verificationCode ) {

               MasterDetailMainActivity.this.showWaiting();
               final TransmissionBundle _transmissionBundle = new TransmissionBundle().addTransmission(MasterDetailMainActivity.this.deviceManager.requestResetPassword(verificationCode)).setListener(response -> {
                  this.postResult(( Context ) activity, response);
               });
               MasterDetailMainActivity.this.deviceManager.enqueueBundle(_transmissionBundle);

            }

            private void postResult( final Context context, final ArrayList<Response> response ) {

               MasterDetailMainActivity.this.runOnUiThread(() -> {
                  this.showResult(response, context);
               });

            }

            private void showResult( ArrayList<Response> response, Context context ) {

               MasterDetailMainActivity.this.hideProgress();
               // Only an incorrect or timed-out code restarts the reset with a fresh challenge.
               // Success and communication errors go back to the login dialog.
               boolean _reloadPassword = true;
               String confirmPrompt;
               StatusCode _status = MasterDetailMainActivity.this.deviceManager.getResetPasswordResult(response);
               if (_status == StatusCode.Success) {
                  confirmPrompt = "Password has been reset to factory default.";
                  _reloadPassword = false;
               } else if (_status == StatusCode.VerificationCodeIncorrect) {
                  confirmPrompt = "Verification code is incorrect.";
               } else if (_status == StatusCode.VerificationCodeTimedOut) {
                  confirmPrompt = "Too much time has passed.  Try again with a new challenge code.";
               } else {
                  confirmPrompt = "Communication error occurred while attempting to reset password.";
                  _reloadPassword = false;
               }

               final boolean _finalReloadPassword = _reloadPassword;
               ( new androidx.appcompat.app.AlertDialog.Builder(context))
                  .setMessage(confirmPrompt)
                  .setTitle("")
                  .setPositiveButton(android.R.string.ok, ( DialogInterface dialog, int which ) -> {
                     if (_finalReloadPassword) {
                        MasterDetailMainActivity.this.startPasswordReset();
                     } else {
                        MasterDetailMainActivity.this.showLoginDialog();
                     }
                  }).show();

            }
         };
         // Four bytes as uppercase two-digit hex joined by dashes; for example {0x1A, 0x02, 0x3F,
         // 0x00} gives "1A - 02 - 3F - 00". Bytes past the first four are not shown.
         String code = String.format(Locale.US, "%02X - %02X - %02X - %02X", statusPair.second[0], statusPair.second[1],
            statusPair.second[2], statusPair.second[3]);
         ResetPasswordDialog.newInstance(code, _resetPasswordListener).show(this.getSupportFragmentManager(), "");
      } else {
         androidx.appcompat.app.AlertDialog.Builder _alertDialog = (new androidx.appcompat.app.AlertDialog.Builder(this)).setMessage(this.getString(R.string.communication_error)).setTitle("").setPositiveButton(android.R.string.ok, this::onCommErrorDismissed);
         _alertDialog.show();
      }

   }

   /**
    * Prefers the provider's display name. A null cursor falls back to the URI path, and an empty
    * cursor gives null.
    */
   private String getFileName( ContentResolver contentResolver, Uri uri ) {

      String _fileName = null;
      Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            _fileName = cursor.getString(0);
         }
         cursor.close();
      } else {
         _fileName = uri.getPath();
      }

      return _fileName;

   }

   /**
    * Imports a file opened with ACTION_VIEW. Content URIs take the provider's display name and
    * file URIs the last path segment. ".pcf" names become ".inavcfg" and ".oga" becomes ".ogg"
    * before ByteUtils.importFile stores the stream. http URIs are only logged, and any other
    * action or scheme returns at once.
    */
   void handleIncomingIntent() {

      String audioExtension = ".ogg";
      if (this.launchIntent == null) {
         return;
      }

      String action = this.launchIntent.getAction();
      Log.d(logTag, "onNewIntent");
      if ((action == null) || (action.compareTo(Intent.ACTION_VIEW) != 0)) {
         return;
      }

      String scheme = this.launchIntent.getScheme();
      if (scheme == null) {
         return;
      }

      ContentResolver contentResolver = getContentResolver();
      if (scheme.compareTo("content") == 0) {
         Uri data = this.launchIntent.getData();
         if (data == null) {
            return;
         }
         String fileName = getFileName(contentResolver, data);
         Log.d(logTag, "Content intent detected: " + action + " : " + this.launchIntent.getDataString() + " : " + this.launchIntent.getType() + " : " + fileName);
         try {
            InputStream stream = contentResolver.openInputStream(data);
            if (fileName != null) {
               if (fileName.contains(".pcf")) {
                  fileName = fileName.replace(".pcf", ".inavcfg");
               }
               // A name that holds both extensions has ".oga" deleted rather than replaced:
               // "a.ogg.oga" becomes "a.ogg", not "a.ogg.ogg", while "b.oga" becomes "b.ogg".
               if (fileName.contains(".ogg") && fileName.contains(".oga")) {
                  audioExtension = "";
                  fileName = fileName.replace(".oga", audioExtension);
               } else if (fileName.contains(".oga")) {
                  fileName = fileName.replace(".oga", audioExtension);
               }
            }
            ByteUtils.importFile(this, stream, fileName);
            Toast.makeText(this, fileName + " imported.", Toast.LENGTH_SHORT).show();
         } catch ( Exception _e ) {
            Log.d(logTag, "Exception on file import: " + _e.getMessage());
         }
      } else if (scheme.compareTo("file") == 0) {
         Uri data = this.launchIntent.getData();
         if (data == null) {
            return;
         }
         String lastPathSegment = data.getLastPathSegment();
         Log.d(logTag, "File intent detected: " + action + " : " + this.launchIntent.getDataString() + " : " + this.launchIntent.getType() + " : " + lastPathSegment);
         try {
            InputStream stream = contentResolver.openInputStream(data);
            // File URIs get only the ".pcf" rename; audio extensions are kept as they are.
            if ((lastPathSegment != null) && lastPathSegment.contains(".pcf")) {
               lastPathSegment = lastPathSegment.replace(".pcf", ".inavcfg");
            }
            ByteUtils.importFile(this, stream, lastPathSegment);
            Toast.makeText(this, lastPathSegment + " imported.", Toast.LENGTH_SHORT).show();
         } catch ( Exception _e ) {
            Log.d(logTag, "Exception on file import: " + _e.getMessage());
         }
      } else if (scheme.compareTo("http") == 0) {
         Log.d(logTag, "File imported by http");
      }

   }

   private void onButtonSettingsRead( final ButtonInfo buttonInfo, ArrayList<Response> response ) {

      // Stores the manifest. The button is marked only when detect-installed parses as true, and
      // null counts as false. The walk then continues with the next button.
      buttonInfo.setFirmwareInfo(this.deviceManager.parseManifest(response));
      Boolean _bool = this.deviceManager.parseDetectInstalled(response);
      buttonInfo.setMarked(_bool != null && _bool);
      ++this.listIndex;
      this.readNextButton();

   }

   private void showButtonProgress( ButtonInfo buttonInfo ) {

      // Spinner text shows the name and the 1-based position, for example "-- name --" and "2/5"
      // at listIndex 1 of five buttons.
      this.setProgressMessage("-- " + buttonInfo.getName() + " --\n" + (this.listIndex + 1) + "/" + this.deviceManager.getButtons().size());

   }

   /**
    * Runs after every button has been read. It shows the connected header, hides the connect item,
    * and builds the online menu from the controller type. It then opens the firmware screen when
    * the status is Bad, or the status screen with the drawer open otherwise.
    */
   private void finishButtonRead() {

      this.navigationView.getHeaderView(0).setVisibility(View.VISIBLE);
      MenuItem navConnectItem = this.navigationView.getMenu().findItem(R.id.nav_connect);
      navConnectItem.setVisible(false);

      NavState _navState;

      switch (this.deviceManager.getControllerType()) {
         case iN2:
         case iCCU:
            _navState = NavState.Online_iN2;
            break;
         case iN3:
            _navState = NavState.Online_iN3;
            break;
         default:
            _navState = NavState.Online_iNUnknown;
            break;
      }

      this.setupMenuFor(_navState);
      this.hideProgress();

      if (this.checkFirmwareStatus() == FirmwareUpdateFragment.FirmwareStatus.Bad) {
         this.selectDrawerItem(this.navigationView.getMenu().findItem(R.id.nav_firmware_update));
      } else {
         this.selectDrawerItem(this.navigationView.getMenu().findItem(R.id.nav_pbs_status));
         // Runs the queued replace now, so the drawer opens over the new screen.
         this.getSupportFragmentManager().executePendingTransactions();
         this.drawerLayout.openDrawer(GravityCompat.START);
      }

   }

   private void unbindDeviceService() {

      try {
         Log.d(logTag, "Unbinding device service");

         // The fields are cleared before unbindService, so the service counts as gone even when
         // unbinding throws. IllegalArgumentException means it was not bound.
         this.serviceBinder    = null;
         this.bluetoothService = null;

         this.unbindService(this.serviceConnection);
      } catch ( IllegalArgumentException _e ) {
         Log.d(logTag, "Service was not bound.");
      } catch ( Exception _e ) {
         _e.printStackTrace();
      }

   }

   private void stopScanOnCancel() {

      // Same step as stopScanOnBack: stops scanning only if the device list is still current.
      if (this.currentFragment instanceof DeviceListFragment) {
         ( ( DeviceListFragment ) this.currentFragment).stopScanning();
      }

   }

   private void stopScanOnBack() {

      if (this.currentFragment instanceof DeviceListFragment) {
         ( ( DeviceListFragment ) this.currentFragment).stopScanning();
      }

   }

   private void onDisconnectClicked( View view ) {

      // With a cancel action set, the button runs it. The flag set without an action only restores
      // the disconnect label.
      if (this.hasCancelAction) {
         if (this.cancelAction != null) {
            this.cancelAction.run();
         } else {
            this.clearCancelAction();
         }
      } else {
         this.disconnect();
      }

      // The drawer closes whichever branch ran.
      this.drawerLayout.closeDrawers();

   }

   public void connectToDevice( BluetoothDeviceEntry deviceEntry ) {

      // A null entry is ignored, and no service is bound.
      if (deviceEntry != null) {
         this.bindDeviceService(deviceEntry);
      }

   }

   private void bindDeviceService( BluetoothDeviceEntry deviceEntry ) {

      Log.d(logTag, "Binding device service");
      Intent _intent = BluetoothLeService.createIntent(this.getApplicationContext(), deviceEntry);
      // BIND_AUTO_CREATE creates the service if needed. onServiceConnected then stores it and
      // starts the connection.
      this.bindService(_intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

   }

   private final ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected( ComponentName componentName, IBinder binder ) {
         Log.d(logTag, "Service connected:  " + componentName);

         serviceBinder    = binder;
         // The binder is cast to LocalBinder to reach the service instance directly.
         bluetoothService = ( ( BluetoothLeService.LocalBinder ) binder).getService();

         // Binding completes asynchronously, so the connection starts from this callback rather
         // than from bindDeviceService.
         startConnection();
      }

      @Override
      public void onServiceDisconnected( ComponentName componentName ) {
         Log.d(logTag, "Service disconnected:  " + componentName);

         // Only bluetoothService is cleared here; serviceBinder keeps the old binder until
         // unbindDeviceService.
         bluetoothService = null;
      }
   };

   /**
    * Drawer configuration chosen by setupMenuFor. iCCU controllers also use Online_iN2.
    */
   public enum NavState {
      Connect,
      Offline_iN2,
      Offline_iN3,
      Offline_iNX,
      Online_iN2,
      Online_iN3,
      Online_iNUnknown,
      Online_iNX
   }

   /**
    * Handles the connection broadcasts. DEVICE_READY schedules auto-login, the password results
    * drive the retries or finish the login, and the disconnect and failure actions reset the
    * screen to the device list.
    */
   private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

      // iNX counterpart of finishButtonRead: online iNX menu, then the modelX firmware screen when
      // the status is Bad, or modelX diagnostics with the drawer open otherwise.
      private void finishModelXLogin() {

         navigationView.getHeaderView(0).setVisibility(View.VISIBLE);
         navigationView.getMenu().findItem(R.id.nav_connect).setVisible(false);
         setupMenuFor(NavState.Online_iNX);
         hideProgress();
         if (checkFirmwareStatus() == FirmwareUpdateFragment.FirmwareStatus.Bad) {
            selectDrawerItem(navigationView.getMenu().findItem(R.id.modelX_firmware_update));
         } else {
            selectDrawerItem(navigationView.getMenu().findItem(R.id.modelX_diagnostics));
            getSupportFragmentManager().executePendingTransactions();
            drawerLayout.openDrawer(GravityCompat.START);
         }

      }

      private void finishLogin() {

         // Controllers other than iN2 and iCCU go straight to the online menu. iN2 and iCCU first
         // read every button through readNextButton.
         if ((deviceManager.getControllerType() != DeviceManager.ControllerType.iN2)
            && (deviceManager.getControllerType() != DeviceManager.ControllerType.iCCU)) {
            navigationView.getHeaderView(0).setVisibility(View.VISIBLE);
            navigationView.getMenu().findItem(R.id.nav_connect).setVisible(false);
            NavState onlineState;
            switch (deviceManager.getControllerType()) {
               case iN2:
               case iCCU:
                  onlineState = NavState.Online_iN2;
                  break;
               case iN3:
                  onlineState = NavState.Online_iN3;
                  break;
               default:
                  onlineState = NavState.Online_iNUnknown;
                  break;
            }
            setupMenuFor(onlineState);
            hideProgress();
            if (checkFirmwareStatus() == FirmwareUpdateFragment.FirmwareStatus.Bad) {
               selectDrawerItem(navigationView.getMenu().findItem(R.id.nav_firmware_update));
            } else {
               selectDrawerItem(navigationView.getMenu().findItem(R.id.nav_pbs_status));
               getSupportFragmentManager().executePendingTransactions();
               drawerLayout.openDrawer(GravityCompat.START);
            }
         } else {
            // Read the button list one entry at a time before finishing the connection.
            listIndex = 0;
            readNextButton();
         }

      }

      @Override
      public void onReceive( Context context, Intent intent ) {

         String _logLine = logTag;

         final String action  = intent.getAction();

         /*
          * BLE Connected.
          */
         if ("DEVICE_CONNECTED".equals(action)) {
            Log.d(_logLine, "Connected");

         } else
            /*
             * BLE silently Disconnected.
             */
            if ("DEVICE_DISCONNECTED_SILENTLY".equals(action)) {
               Log.d(_logLine, "Disconnected Silently.");
               // Same reset as DEVICE_DISCONNECTED, without the toast.
               unbindDeviceService();

               // Releases the keep-screen-on flag that DEVICE_READY set.
               getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

               setupMenuFor(NavState.Connect);
               // null makes selectDrawerItem load a fresh device list.
               selectedMenuItem = null;
               selectDrawerItem(navigationView.getMenu().findItem(R.id.nav_connect));
            } else
               /*
                * BLE Disconnect.
                */
               if ("DEVICE_DISCONNECTED".equals(action)) {
                  Log.d(_logLine, "Disconnected");
                  unbindDeviceService();

                  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                  setupMenuFor(NavState.Connect);

                  Toast.makeText(context, "Unit has disconnected. Please reconnect.", Toast.LENGTH_LONG).show();
                  selectedMenuItem = null;
                  selectDrawerItem(navigationView.getMenu().findItem(R.id.nav_connect));
               } else
                  /*
                   * BLE Problem Connecting..
                   */
                  if ("DEVICE_PROBLEM_CONNECTING".equals(action)) {
                     Log.d(_logLine, "Problem connecting!");
                     hideProgress();

                     unbindDeviceService();

                     // Stops scanning on the UI thread if the device list is shown.
                     runOnUiThread(( ) -> stopScanOnCancel());

                     Toast.makeText(context, "Connection failed. Get closer to unit and try again.", Toast.LENGTH_LONG).show();
                     MenuItem connectMenu = navigationView.getMenu().findItem(R.id.nav_connect);
                     connectMenu.setVisible(true);
                     navigationView.getHeaderView(0).setVisibility(View.GONE);
                     // null makes selectDrawerItem rebuild the device list for a new attempt.
                     selectedMenuItem = null;
                     selectDrawerItem(connectMenu);
                  } else
                     /*
                      * BLE Services Discovered.
                      */
                     if ("DEVICE_READY".equals(action)) {
                        Log.d(_logLine, "Services discovered");

                        // The auto-login sequence restarts for each connection.
                        autoLoginState = 0;
                        // Waits a random 200 to 549 ms (nextInt(350) gives 0 to 349) before the
                        // first attempt. The executor is shut down at once; by default a task
                        // already scheduled still runs after shutdown.
                        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                        service.schedule(() -> {
                           attemptAutoLogin();
                        }, new Random().nextInt(350) + 200, TimeUnit.MILLISECONDS);
                        service.shutdown();

                        // Keeps the screen on while a device is connected.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                     } else
                        /*
                         * Incorrect Password.
                         */
                        if ("INCORRECT_PASSWORD".equals(action)) {
                           // First failure (saved password): step 1 and a retry with a fixed
                           // literal password after 200 ms. Second failure: the spinner is hidden
                           // and the login dialog shown. Later failures come from the dialog and
                           // show an alert that reopens it.
                           if (autoLoginState == 0) {

                              autoLoginState++;
                              // Same schedule-then-shutdown pattern as DEVICE_READY, with a fixed
                              // 200 ms delay.
                              ScheduledExecutorService retryService = Executors.newSingleThreadScheduledExecutor();
                              retryService.schedule(() -> {
                                    attemptAutoLogin();
                                 }, 200, TimeUnit.MILLISECONDS);
                              retryService.shutdown();

                              return;
                           } else if (autoLoginState == 1) {

                              Log.d(_logLine, "mAutoLoginState == 1");
                              hideProgressSpinner();
                              autoLoginState++;
                              showLoginDialog();

                              return;
                           }

                           hideProgressSpinner();
                           new androidx.appcompat.app.AlertDialog.Builder(MasterDetailMainActivity.this)
                              .setMessage(getString(R.string.incorrect_password))
                              .setTitle("")
                              .setPositiveButton(android.R.string.ok, ( DialogInterface dialog, int which ) -> showLoginDialog())
                              .show();

                  } else
                        /*
                         * Correct Password.
                         */
                     if ("CORRECT_PASSWORD".equals(action)) {
                        Log.d(MasterDetailMainActivity.logTag, "Login Complete. (We are " + (ByteUtils.isMainThread() ? "" : "not ") + "on the main thread.)");
                        // The dialog exists only when the user typed the password; a successful
                        // auto-login skips this.
                        if (loginDialog != null) {
                           MasterDetailMainActivity.this.dismissLoginDialog();
                           MasterDetailMainActivity.this.hideSoftKeyboard();
                        }

                        MasterDetailMainActivity.this.deviceManager = MasterDetailMainActivity.this.bluetoothService.getDeviceManager();

                        if (MasterDetailMainActivity.this.deviceManager != null) {
                           // iNX devices refresh their full state and finish in finishModelXLogin.
                           // Other models load state and finish in finishLogin. Both are posted to
                           // the UI thread.
                           if (MasterDetailMainActivity.this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNX) {

                              MasterDetailMainActivity.this.runOnUiThread(() -> MasterDetailMainActivity.this.setProgressMessage("Getting device info..."));
                              Log.d(MasterDetailMainActivity.logTag, "Getting Info (We are " + (!ByteUtils.isMainThread() ? "not " : "") + "on the main thread.)");
                              // Copies the device name into the host state before the refresh.
                              MasterDetailMainActivity.this.deviceManager
                                 .getHostDeviceState()
                                 .setName(MasterDetailMainActivity.this.deviceManager.getDeviceName());
                              MasterDetailMainActivity.this.deviceManager.refreshDeviceState(() -> {
                                 MasterDetailMainActivity.this.runOnUiThread(this::finishModelXLogin);
                              });
                           } else {

                              MasterDetailMainActivity.this.deviceManager.loadDeviceState(() -> {
                                 MasterDetailMainActivity.this.runOnUiThread(this::finishLogin);
                              });

                           }
                        }

                        return;
                     } else {

            Log.d(_logLine, "Received: " + action);
                     }

      }

   };

   /**
    * Back is handled in this order: close an open drawer, cancel a pending connection, leave a
    * help item, then per-screen steps. When online it opens the drawer instead of leaving and does
    * nothing while the device is busy. super.onBackPressed is reached only offline with no drawer
    * layout.
    */
   @Override public void onBackPressed() {
      Log.d(logTag, "onBackPressed(" + currentFragment.getClass().getSimpleName() + ")");

      if ((this.drawerLayout != null) && this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
         this.drawerLayout.closeDrawers();
         return;
      }

      if (this.connectionPending) {
         this.disconnect();
         this.hideProgress();
         this.unbindDeviceService();

         runOnUiThread(( ) -> stopScanOnBack());

         // Duration 0 is Toast.LENGTH_SHORT.
         Toast.makeText(this, "Connection cancelled.", 0).show();
         setupMenuFor(NavState.Connect);
         selectDrawerItem(navigationView.getMenu().findItem(R.id.nav_connect));
         selectedMenuItem = null;
         return;
      }

      if (currentFragment instanceof LedFlashGuideFragment) {
         helpDone(0);
         return;
      }

      if (currentFragment instanceof YouTubeVideoFragment) {
         helpDone(1);
         return;
      }

      if ((deviceManager != null) && (deviceManager.getConnectionType() != DeviceManager.ConnectionType.None)) {

         // No navigation while the device manager reports work in progress.
         if (deviceManager.isBusy()) {
            return;
         }

         if (drawerLayout == null) {
            return;
         }

         if (currentFragment instanceof IntersectionInfoFragment) {
            showPedAppSettings();
            return;
         }

         if (currentFragment instanceof PlcNetworkTestFragment) {
            leavePlcNetworkTest();
            return;
         }

         drawerLayout.openDrawer(GravityCompat.START);
         return;

      } else {

         // Offline, the intersection screen steps back to the ped app settings only when it was
         // entered from there.
         if ((currentFragment instanceof IntersectionInfoFragment) && (IntersectionInfoFragment.sDebug)) {
            showPedAppSettings();
            return;
         }

         if (currentFragment instanceof StreetSetupFragment) {
            // Offline, Back from street setup saves the street and returns to the intersection
            // screen.
            pedAppStreetDone();
            return;
         }

         if (currentFragment instanceof PlcNetworkTestFragment) {
            leavePlcNetworkTest();
            return;
         }

         if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
            return;
         }
      }

      super.onBackPressed();

   }

   private void handleBackStackChanged( FragmentManager fragmentManager ) {

      int backStackCount = fragmentManager.getBackStackEntryCount();

      Log.d("MENU", "onBackStackChanged, count = " + backStackCount);

      // When the stack empties outside help, the connect item is checked and its title shown.
      if (!(currentFragment instanceof ManualTabsFragment) && (backStackCount == 0)) {
         setSelectedItem(navigationView.getMenu().findItem(R.id.nav_connect));
      }

   }

   public void startConnection() {
      if (this.bluetoothService != null) {
         // Sets the flag and shows the spinner before asking the service to connect, so a quick
         // failure broadcast finds progress to hide.
         this.connectionPending = true;
         this.showWaiting();
         this.bluetoothService.connect();
         // Update the spinner message shortly after the connection has been started.
         new Handler(Looper.getMainLooper()).postDelayed(( ) -> {
            this.postConnectingMessage();
         }, 100);
      }
   }

   public void disconnect() {
      // While a connection is pending, the spinner is removed here as well, so the screen does not
      // stay on the progress view.
      if (this.connectionPending) {
         this.hideProgress();
      }

      if (this.bluetoothService != null) {
         Log.d(logTag, "Attempting to disconnect from device.");
         Log.d(logTag, "disconnect();");
         this.bluetoothService.disconnect();
      }
   }

   private void dismissLoginDialog() {

      // Removed through a fragment transaction. The field is cleared afterwards, so a later
      // CORRECT_PASSWORD does not try to remove it again.
      this.getSupportFragmentManager().beginTransaction().remove(this.loginDialog).commit();
      this.hideKeyboard();
      this.loginDialog = null;

   }

   /**
    * Runs on the executor thread scheduled by deviceReceiver; progress changes go through
    * runOnUiThread. Step 0 logs in with the saved password, or, when there is none or no manager,
    * sets step 4 and shows the login dialog. Step 1 tries a fixed literal password. Any other step
    * does nothing.
    */
   private void attemptAutoLogin() {

      Log.d(logTag, "Attempt Auto Login #" + this.autoLoginState);
      if (this.autoLoginState == 0) {
         String isc = FileManager.loadAutoLoginPassword(this);
         if ((isc != null) && (this.bluetoothService.getDeviceManager() != null)) {
            this.runOnUiThread(this::showAutoLoginMessage);
            this.bluetoothService.getDeviceManager().login(isc);
         } else {
            this.autoLoginState = 4;
            this.runOnUiThread(this::hideProgress);
            this.showLoginDialog();
         }
      } else if (this.autoLoginState == 1) {
         if (this.bluetoothService.getDeviceManager() != null) {
            this.bluetoothService.getDeviceManager().login("1234");
         }
      }
   }

   private void showAutoLoginMessage() {

      setProgressMessage("Attempting Auto-Login...");

   }

   private void hideProgressSpinner() {

      // Restores the disconnect button and removes the spinner if one exists. progressSpinner and
      // connectionPending are cleared even when the removal throws.
      this.clearCancelAction();
      try {
         FragmentManager _fragmentManager = this.getSupportFragmentManager();
         if (this.progressSpinner != null) {
            _fragmentManager.beginTransaction().remove(this.progressSpinner).commit();
         }
      } catch ( Exception _e ) {
         Log.d(logTag, "Exception while hiding progress spinner: " + _e.getMessage());
         _e.printStackTrace();
      }

      this.progressSpinner = null;
      this.connectionPending = false;

   }

   /**
    * true locks the drawer closed and replaces the drawer icon with an up arrow whose clicks run
    * onBackClick. false unlocks the drawer and restores the icon. With a null listener the
    * toggle's own click handling applies.
    */
   private void setBackButtonMode( boolean showBack, View.OnClickListener onBackClick ) {

      ActionBar _actionBar = this.getSupportActionBar();
      if (_actionBar != null) {
         if (showBack) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.drawerToggle.setDrawerIndicatorEnabled(false);
            _actionBar.setDisplayHomeAsUpEnabled(true);
         } else {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            _actionBar.setDisplayHomeAsUpEnabled(false);
            this.drawerToggle.setDrawerIndicatorEnabled(true);
         }

         this.drawerToggle.setToolbarNavigationClickListener(onBackClick);
      } else {
         Log.d(logTag, "ActionBar is null!");
      }

   }

   /**
    * Each state clears and re-inflates the drawer menu before changing visibility, so MenuItem
    * objects taken earlier no longer belong to it. The online states read deviceManager and need
    * it set. After the switch, the two assignment items are hidden and the version item is
    * retitled for every state.
    */
   private void setupMenuFor( NavState _newMode ) {

      Log.d(logTag, "setupMenuFor: " + _newMode.toString());
      this.navState = _newMode;

      switch (_newMode) {
         case Connect:
            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            this.navigationView.getHeaderView(0).setVisibility(View.GONE);
            this.navigationView.getHeaderView(1).setVisibility(View.GONE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, true);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, true);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, false);
            break;
         case Offline_iN2:

            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            TextView titleView = this.navigationView.getHeaderView(1).findViewById(R.id.text_offlineTitle);
            titleView.setText(R.string.working_offline_in2);
            this.navigationView.getHeaderView(0).setVisibility(View.GONE);
            this.navigationView.getHeaderView(1).setVisibility(View.VISIBLE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, false);
            // The connect item becomes a back entry; choosing it switches the menu back to
            // Connect.
            this.navigationView.getMenu().findItem(R.id.nav_connect).setIcon(R.drawable.ic_back);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, true);
            this.navigationView.getMenu().setGroupVisible(R.id.group_modelX_items, false);
            this.navigationView.getMenu().findItem(R.id.nav_pbs_password).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_pbs_time).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings).setVisible(true);
            break;
         case Offline_iN3:

            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            titleView = this.navigationView.getHeaderView(1).findViewById(R.id.text_offlineTitle);
            titleView.setText(R.string.working_offline_in3);
            this.navigationView.getHeaderView(0).setVisibility(View.GONE);
            this.navigationView.getHeaderView(1).setVisibility(View.VISIBLE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, false);
            this.navigationView.getMenu().findItem(R.id.nav_connect).setIcon(R.drawable.ic_back);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, true);
            this.navigationView.getMenu().setGroupVisible(R.id.group_modelX_items, false);
            this.navigationView.getMenu().findItem(R.id.nav_adv_comm_settings).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_iccu_configuration).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings).setVisible(true);
            break;
         case Offline_iNX:

            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            titleView = this.navigationView.getHeaderView(1).findViewById(R.id.text_offlineTitle);
            titleView.setText(R.string.working_offline_inx);
            this.navigationView.getHeaderView(0).setVisibility(View.GONE);
            this.navigationView.getHeaderView(1).setVisibility(View.VISIBLE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, false);
            this.navigationView.getMenu().findItem(R.id.nav_connect).setIcon(R.drawable.ic_back);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_modelX_items, true);
            this.navigationView.getMenu().findItem(R.id.modelX_pbs_quiet).setVisible(false);
            break;
         case Online_iN2:

            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            this.updateNavigationHeader();
            this.navigationView.getHeaderView(0).setVisibility(View.VISIBLE);
            this.navigationView.getHeaderView(1).setVisibility(View.GONE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, true);

            this.navigationView.getMenu().findItem(R.id.nav_pbs_password).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_pbs_time).setVisible(false);

            if (deviceManager.getDeviceVariant() == DeviceManager.DeviceVariant.iCCUC) {
               this.navigationView.getMenu().findItem(R.id.nav_gpio).setVisible(false);
               this.navigationView.getMenu().findItem(R.id.nav_flash_settings).setVisible(false);
            }

            // Audio upload is offered only over a BLE connection.
            if (deviceManager.getConnectionType() != DeviceManager.ConnectionType.BLE) {
               this.navigationView.getMenu().findItem(R.id.nav_audio_update).setVisible(false);
            }

            this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings).setVisible(true);
            // The intersection editor appears only for iNS models.
            this.navigationView.getMenu().findItem(R.id.nav_edit_intersection_info).setVisible(this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNS);
            break;
         case Online_iN3:

            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            this.updateNavigationHeader();
            this.navigationView.getHeaderView(0).setVisibility(View.VISIBLE);
            this.navigationView.getHeaderView(1).setVisibility(View.GONE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, true);

            this.navigationView.getMenu().findItem(R.id.nav_adv_comm_settings).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_edit_intersection_info).setVisible(this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNS);
            this.navigationView.getMenu().findItem(R.id.nav_iccu_configuration).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings).setVisible(this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNS);
            break;
         case Online_iNUnknown:

            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            this.updateNavigationHeader();
            this.navigationView.getHeaderView(0).setVisibility(View.VISIBLE);
            this.navigationView.getHeaderView(1).setVisibility(View.GONE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, true);

            this.navigationView.getMenu().findItem(R.id.nav_iccu_configuration).setVisible(false);
            this.navigationView.getMenu().findItem(R.id.nav_edit_intersection_info).setVisible(this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNS);
            this.navigationView.getMenu().findItem(R.id.nav_pedapp_settings).setVisible(this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNS);
            break;
         case Online_iNX:

            this.navigationView.getMenu().clear();
            this.navigationView.inflateMenu(R.menu.drawer_view);
            this.updateNavigationHeader();
            this.navigationView.getHeaderView(0).setVisibility(View.VISIBLE);
            this.navigationView.getHeaderView(1).setVisibility(View.GONE);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_connect_subgroup, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_offline_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_inav_items, false);
            this.navigationView.getMenu().setGroupVisible(R.id.group_modelX_items, true);
            this.navigationView.getMenu().findItem(R.id.modelX_pbs_quiet).setVisible(false);

            break;
         default:
            break;
      }

      // Applied after every state. These screens are reached through the ped interface flow, not
      // from the drawer.
      this.navigationView.getMenu().findItem(R.id.nav_sdlc_channel_assignment).setVisible(false);
      this.navigationView.getMenu().findItem(R.id.nav_ped_call_connection_assignment).setVisible(false);
      this.navigationView.getMenu().findItem(R.id.app_version).setTitle(this.getString(R.string.app_name) + " v1.02.02");

   }

   /**
    * Fills header 0 with name, type label, serial number and firmware version. iCCU controllers
    * show the variant. iNX shows iDX when the host state is enabled. iNS shows iDS when the
    * selected button is marked. A logged-in iNS or iNav adds "-PZ/3W", otherwise "/3W", "/2W" or
    * "/~" by controller type; for example an unmarked iNS on an iN2 controller, not logged in,
    * shows "iNS/2W".
    */
   private void updateNavigationHeader() {

      Log.d(logTag, "updateNavigationHeader()");
      if (this.deviceManager == null) {
         return;
      }

      final View headerView = this.navigationView.getHeaderView(0);
      TextView hdrDevName  = ( TextView ) headerView.findViewById(R.id.textView_navHeader_devName);
      hdrDevName.setText(this.deviceManager.getDeviceName());
      TextView hdrDevType  = ( TextView ) headerView.findViewById(R.id.textView_navHeader_devType);

      String deviceType = null;

      if (this.deviceManager.getControllerType() == DeviceManager.ControllerType.iCCU) {
         deviceType = this.deviceManager.getDeviceVariant().toString();
      } else {
         DeviceManager.ControllerType _ct = this.deviceManager.getControllerType();
         switch (this.deviceManager.getDeviceModel()) {
            case iNX:
               if (this.deviceManager.getHostDeviceState().isEnabled()) {
                  deviceType = "iDX";
               } else {
                  deviceType = "iNX";
               }
               break;
            case iNS:
               String _devType = "iNS";
               if (this.deviceManager.getSelectedButton().isMarked()) {
                  _devType = "iDS";
               }
               if (this.deviceManager.isLoggedIn()) {
                  deviceType = _devType + "-PZ/3W";
               } else {
                  if (_ct == DeviceManager.ControllerType.iN3) {
                     deviceType = _devType + "/3W";
                  } else if (_ct == DeviceManager.ControllerType.iN2) {
                     deviceType = _devType + "/2W";
                  } else {
                     deviceType = _devType + "/~";
                  }
               }
               break;
            default:
               if (this.deviceManager.isLoggedIn()) {
                  deviceType = "iNav-PZ/3W";
               } else {
                  if (_ct == DeviceManager.ControllerType.iN3) {
                     deviceType = "iNav/3W";
                  } else if (_ct == DeviceManager.ControllerType.iN2) {
                     deviceType = "iNav/2W";
                  } else {
                     deviceType = "iNav/~";
                  }
               }
               break;
         }
      }


      hdrDevType.setText(deviceType);
      final String fwVer = this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNX ? (deviceManager.getHostDeviceState().getVersion() != null ? deviceManager.getHostDeviceState().getVersion().toString() : "--") : this.deviceManager.getCurrentVersion().toString();
      // iNX serial numbers and firmware versions come from the model X info and show "--" until that info has been read.
      // Other models use the device manager's serial number.
      final String serNum = this.deviceManager.getDeviceModel() == DeviceManager.DeviceModel.iNX ? (deviceManager.getHostDeviceState().getConfig() != null ? deviceManager.getHostDeviceState().getConfig().getValue() : "--") : this.deviceManager.getSerialNumber();
      TextView hdrSerialNumber  = ( TextView ) headerView.findViewById(R.id.textView_navHeader_serNum);
      TextView hdrFwVer  = ( TextView ) headerView.findViewById(R.id.textView_navHeader_fwVer);
      hdrSerialNumber.setText(serNum);
      hdrFwVer.setText(fwVer);

   }

}
