/*
 * Shows the firmware, settings and audio files kept in the app's files directory as a swipeable
 * list, and lets the user import, email, play, delete or send them to a connected device.
 * refreshFiles loads the shared files field, which is then handed to the adapter. A tapped row
 * arrives through onProgress, which builds an action dialog whose choices depend on the file type
 * and on the DeviceManager read in onResume from the binder stored by newInstance. Imports arrive
 * through onActivityResult2 and run on a one-task background thread, reporting progress to the
 * host activity's DeviceCallback. The awaitingResult flag lets onResume skip its refresh when
 * returning from the document picker or the update dialog.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.activities.MasterDetailMainActivity;
import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.dialog.CheckForUpdatesDialog;
import app.firmware.DeviceCallback;
import app.firmware.FirmwareBundle;
import app.firmware.FileManager;
import app.firmware.FirmwareUpdater2;
import app.firmware.ProgressListener2;
import app.model.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implements ProgressListener2 because the adapter is built with this fragment as its listener,
 * and onProgress treats its argument as the position of a tapped row.
 */
public class FileManagerFragment extends BaseFragment implements ProgressListener2 {

    // --- CONSTANTS ---
    private static final int CODE_IMPORT = 41;
    private static final String TAG = FileManagerFragment.class.getSimpleName();

    // --- INTERFACE ---
    public interface FileActionListener {
        void onUpdateCcu(FirmwareBundle file);
        void onUpdatePbs(FirmwareBundle file);
        void onUpdateAudio(FirmwareBundle file);
    }

    // --- MEMBER VARIABLES ---
    private FileListAdapter adapter;
    // Reused for every swipe draw
    private final Paint paint = new Paint();

    private FileActionListener fileManagerListener;
    /**
     * Replaced as a whole by each refreshFiles call, sometimes from a background thread, and then
     * given to the adapter on the main thread; onCreateView starts it as an empty list.
     */
    private List<FirmwareBundle> files;
    /**
     * The host activity cast in onAttach; onSessionStart and onSessionEnd calls bracket each
     * import, refresh and update check.
     */
    private DeviceCallback busyListener;
    /**
     * Cleared and read again from the bundled binder in every onResume; while it is null,
     * showFileActions offers no device update choices.
     */
    private DeviceManager service;

    private RecyclerView recyclerView;
    /**
     * Set just before the picker or the update dialog is opened, so that the next onResume skips
     * its refresh once and clears the flag.
     */
    private boolean awaitingResult = false;

    /**
     * The binder is stored in the arguments so it stays with the fragment, and onResume reads it
     * back under the same key to reach the DeviceManager.
     */
    public static FileManagerFragment newInstance(BluetoothLeService.LocalBinder binder) {
        FileManagerFragment fragment = new FileManagerFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the busy session on the calling thread, then runs the import on a new single-thread
     * executor so reading and copying files stays off that thread. shutdown accepts no more tasks
     * but lets the one queued task finish, after which the thread ends. When an activity is
     * present, the import path ends the session through showImportResult or onImportCancelled.
     */
    public void onActivityResult2(int requestCode, int resultCode, final Intent data) {
        busyListener.onSessionStart();

        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.execute(() -> handleActivityResult(requestCode, resultCode, data));
        executorService.shutdown();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        switch (requestCode) {
            case CODE_IMPORT:
                Activity activity = getActivity();
                if (activity != null) {
                    // A null Intent is how the picker reports a cancel, so nothing is imported and
                    // only the session is ended.
                    if (data != null) {
                        Log.d(TAG, "Opening uri: " + data.getData());

                        int resultStatus = 0;
                        String displayName = "";

                        // ClipData is checked first because picks made with EXTRA_ALLOW_MULTIPLE
                        // arrive there. A single pick without ClipData falls through to getData.
                        if (data.getClipData() != null) {
                            ClipData clipData = data.getClipData();
                            int count = clipData.getItemCount();

                            // The counted progress display starts only for more than two files.
                            // With 3 files, startImportProgress receives 3 and setImportProgress
                            // then reports 1, 2 and 3. One or two files get only the per-file
                            // message.
                            if (count > 2) {
                                activity.runOnUiThread(() -> startImportProgress(count));
                            }

                            int importCount = 0;
                            // Items are imported one at a time in picker order. Each UI update
                            // goes through runOnUiThread because this loop runs on the executor
                            // thread.
                            for (int i = 0; i < count; i++) {
                                Uri uri = clipData.getItemAt(i).getUri();
                                displayName = ByteUtils.getDisplayName(getContext(), uri);

                                // The lambdas need effectively final values, so the changing
                                // displayName and loop index are copied into nameForUi and finalI
                                // before each post.
                                final String nameForUi = displayName;
                                activity.runOnUiThread(() -> showImportingStatus(nameForUi));

                                int importResult = FileManager.importFile(getContext(), uri);
                                Log.d(TAG, "Importing " + displayName + ": " + importResult);

                                // importFile returns 0 on success, and only those results are
                                // counted. For example, 5 picked files with one failure give the
                                // title "4 files.".
                                if (importResult == 0) {
                                    importCount++;
                                }
                                int finalI = i + 1;
                                activity.runOnUiThread(() -> setImportProgress(finalI));
                            }
                            // This branch always reports status 0, so its toast reads, for
                            // example, "Successfully imported 4 files.", and a single file's
                            // failure code appears only in the log line above.
                            resultStatus = 0;
                            displayName = importCount + " files.";
                        }
                        else if (data.getData() != null) {
                            displayName = ByteUtils.getDisplayName(getContext(), data.getData());
                            resultStatus = FileManager.importFile(getContext(), data.getData());
                        }

                        // The list is reloaded synchronously on this background thread, so files
                        // already holds the new list when showImportResult gives it to the adapter
                        // on the UI thread.
                        refreshFiles(false);

                        final int finalResult = resultStatus;
                        final String finalTitle = displayName;
                        activity.runOnUiThread(() -> showImportResult(finalResult, finalTitle));
                    } else {
                        // A cancel ends the session opened in onActivityResult2 and leaves the
                        // list untouched.
                        activity.runOnUiThread(this::onImportCancelled);
                    }
                }
                break;

            default:
                break;
        }
    }

    // --- Modularized Import Tasks ---
    private void startImportProgress(int count) {
        // Passes the three flags to the host's onStateChanged, then gives it the file count
        // through onSelected, before any per-file progress is reported.
        busyListener.onStateChanged(true, true, false);
        busyListener.onSelected(count);
    }

    private void showImportingStatus(String displayName) {
        busyListener.onMessage("Importing " + displayName);
    }

    private void setImportProgress(int progress) {
        busyListener.onProgress3(progress);
    }

    /**
     * Runs on the UI thread. It hands the reloaded list to the adapter and ends the session, then
     * chooses the toast text and length from the result code. Error toasts use LENGTH_LONG,
     * success uses LENGTH_SHORT.
     */
    private void showImportResult(int result, String displayName) {
        adapter.setFiles(files);
        adapter.notifyDataSetChanged();
        busyListener.onSessionEnd();

        Toast toast;
        if (result == 0) {
            toast = Toast.makeText(getContext(), "Successfully imported " + displayName, Toast.LENGTH_SHORT);
        } else if (result == 2) {
            toast = Toast.makeText(getContext(), "Error importing file: " + displayName, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(getContext(), "Unrecognized file type: " + displayName, Toast.LENGTH_LONG);
        }
        toast.show();
    }

    private void onImportCancelled() {
        busyListener.onSessionEnd();
    }
    // -----------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Id 2 is the item added in onCreateOptionsMenu; the only other item, the inflated one,
        // starts an update check.
        if (item.getItemId() == 2) {
            // Browse to import
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("*/*");

            Activity activity = getActivity();
            if (activity != null) {
                // Set before launching, so the onResume that follows the picker skips its own
                // refresh and the import path reloads the list instead.
                awaitingResult = true;
                activity.startActivityForResult(intent, CODE_IMPORT);
            }
        } else {
            checkForUpdates();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Reuses a one-item menu and retitles its item. The import item is added with id 2 so that
        // onOptionsItemSelected can tell the two apart.
        inflater.inflate(R.menu.menu_single_item, menu);

        MenuItem menuItem = menu.findItem(R.id.menuItem_1);
        menuItem.setTitle(R.string.check_for_updates);

        // Add the import option programmatically
        menu.add(0, 2, 0, "Browse to Import Files");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void checkForUpdates() {
        // Queued swipe deletions are carried out first. checkFirmware then calls back into
        // showUpdateDialog, which ends the session begun here.
        deletePendingFiles();
        busyListener.onSessionStart();
        FirmwareUpdater2.getInstance().checkFirmware(getContext(), this::showUpdateDialog, true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_file_manager, container, false);

        // Created before the adapter so the adapter starts with an empty list; onResume fills it
        // later.
        files = new ArrayList<>();

        // Show options menu
        setHasOptionsMenu(true);

        // Get the Context reference for dialog options
        final Context context = getContext();
        // Without a context neither recyclerView nor adapter is assigned here.
        if (context != null) {
            // Set up recylerView with adapter
            recyclerView = view.findViewById(R.id.recycler_files);
            adapter = new FileListAdapter(context, files, this);

            adapter.defaultColor = ContextCompat.getColor(context, R.color.subtle_red);
            adapter.selectedColor = ContextCompat.getColor(context, android.R.color.transparent);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }

        // Called after recyclerView is assigned, because the touch helper attaches to that field.
        setupSwipeToDelete();

        return view;
    }

    private void setupSwipeToDelete() {
        // No drag directions and only left swipes, so onMove never receives a move and simply
        // returns false.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (direction == ItemTouchHelper.LEFT) {
                    adapter.swipeToDelete(viewHolder, recyclerView);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas canvas, RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {

                // Custom drawing happens only while a row is being swiped.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    // The icon box is a square one third of the row height. For a 90 px row, width
                    // is 30, so the icon spans right-60 to right-30 across and top+30 to bottom-30
                    // down: a 30 by 30 square set one icon width in from the right edge.
                    float height = (itemView.getBottom() - itemView.getTop()) / 3.0f;
                    float width = height;

                    // A negative dX is a leftward swipe, the only direction enabled, so nothing is
                    // drawn for other values.
                    if (dX < 0) {

                        /* Set your color for negative displacement */
                        Context context = getContext();
                        // Without a context the reused paint keeps whatever color it last had.
                        if (context != null) {
                            paint.setColor(ContextCompat.getColor(context, R.color.slider_red));
                        }

                        /* Draw Rect with varying left side, equal to displacement dX */
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        // The rectangle grows from the right edge with the swipe. With dX of -200
                        // on a row whose right edge is 1080, the red area runs from 880 to 1080.
                        canvas.drawRect(background, paint);

                        /* Set up the red error icon to draw under item as user swipes */
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error);
                        RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                        // The icon is decoded from resources on every draw call and scaled into
                        // icon_dest.
                        canvas.drawBitmap(icon, null, icon_dest, paint);
                    }
                }

                // The super call moves the row itself by dX, after the background has been painted
                // beneath it.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshFiles(boolean deleteBinFiles) {
        // With true, the reload runs on a background executor inside its own busy session and
        // posts the adapter update to the main looper. With false, it loads synchronously on the
        // caller's thread and leaves the adapter alone, so the caller must give files to the
        // adapter itself.
        if (deleteBinFiles) {
            busyListener.onSessionStart();

            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(() -> {
                Log.d(TAG, "Refreshing...");

                Activity activity = getActivity();
                if (activity != null) {
                    // Lists the app's private files directory and passes it to loadFiles with the
                    // accepted file types and device models.
                    File[] fileList = activity.getFilesDir().listFiles();
                    files = FirmwareBundle.loadFiles(
                            getContext(),
                            fileList,
                            new FirmwareBundle.FileType[]{
                                    FirmwareBundle.FileType.OldSettings,
                                    FirmwareBundle.FileType.Settings,
                                    FirmwareBundle.FileType.FirmwarePBS,
                                    FirmwareBundle.FileType.FirmwareCCU,
                                    FirmwareBundle.FileType.Audio,
                                    FirmwareBundle.FileType.Bundle,
                                    FirmwareBundle.FileType.PedApp
                            },
                            new DeviceManager.DeviceModel[]{
                                    DeviceManager.DeviceModel.iNS,
                                    DeviceManager.DeviceModel.iNX}

                    );
                }

                // Posted even when no activity was available, in which case the adapter gets the
                // previous list back and the session still ends.
                handler.post(() -> {
                    adapter.setFiles(files);
                    adapter.notifyDataSetChanged();
                    busyListener.onSessionEnd();
                });
            });
            // Shutting down after the single task is queued lets that task finish and then frees
            // the thread.
            executor.shutdown();
        }
        else {
            Log.d(TAG, "Refreshing...");

            Activity activity = getActivity();
            if (activity != null) {
                File[] fileList = activity.getFilesDir().listFiles();
                files = FirmwareBundle.loadFiles(
                        getContext(),
                        fileList,
                        new FirmwareBundle.FileType[]{
                                FirmwareBundle.FileType.OldSettings,
                                FirmwareBundle.FileType.Settings,
                                FirmwareBundle.FileType.FirmwarePBS,
                                FirmwareBundle.FileType.FirmwareCCU,
                                FirmwareBundle.FileType.Audio,
                                FirmwareBundle.FileType.Bundle,
                                FirmwareBundle.FileType.PedApp
                        },
                        new DeviceManager.DeviceModel[]{
                                DeviceManager.DeviceModel.iNS,
                                DeviceManager.DeviceModel.iNX}

                );
            }
        }
    }

    /**
     * Ends the session begun in checkForUpdates, then shows the update dialog for versionNumber.
     * The result listener is tied to this fragment's lifecycle and runs when the dialog posts a
     * result under the shared key.
     */
    private void showUpdateDialog(String versionNumber, List firmwareFiles) {
        busyListener.onSessionEnd();

        DialogFragment newFragment;
        FragmentManager fragmentManager = getParentFragmentManager();
        // Set so that returning from the dialog does not trigger onResume's refresh; the result
        // listener clears it again.
        awaitingResult = true;
        newFragment = CheckForUpdatesDialog.newInstance(versionNumber);
        fragmentManager.setFragmentResultListener(
                "com.weldelio.com.fieldserviceforinavigator.checkForUpdates",
                this,
                (requestKey, result) -> {
                    // The listener opens its own session, reloads the list synchronously, then
                    // posts the adapter update and the session end to the UI thread.
                    awaitingResult = false;
                    busyListener.onSessionStart();

                    // Refresh the files list
                    refreshFiles(false);

                    // Refresh the recyclerview and stop spinner
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            adapter.setFiles(files);
                            adapter.notifyDataSetChanged();
                            busyListener.onSessionEnd();
                        });
                    }
                }
        );
        // A non-cancelable dialog cannot be dismissed with the back button or by tapping outside
        // it.
        newFragment.setCancelable(false);
        newFragment.show(fragmentManager, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Cleared on each resume so a device manager from an earlier binder is not kept when no
        // binder is bundled.
        service = null;

        // Pick up bundled service, if available (service may need it)
        Bundle bundle = getArguments();
        if (bundle != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                service = binder.getService().getDeviceManager();
            }
        }

        // The flag is used up once: the first resume after the picker or dialog skips the refresh,
        // and any later resume reloads on a background thread.
        if (awaitingResult) {
            awaitingResult = false;
        } else {
            refreshFiles(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Pausing carries out the queued swipe deletions while the fragment is leaving the screen.
        deletePendingFiles();
    }

    @Override
    public void onProgress(int position) {
        // The position is looked up in the adapter, and the resulting bundle's action dialog is
        // shown.
        showFileActions(adapter.getFile(position));
    }

    private void showFileActions(FirmwareBundle selectedFile) {
        // Sets options for pop-up dialog under each file name via getResources().getString(R.string.xxx)
        CharSequence[] options;
        // Device update choices appear only when the connection fits the file. FirmwarePBS needs
        // BLE and the iNav model, Bundle needs BLE, an unblocked file and a matching model,
        // FirmwareCCU needs Wifi, and Audio needs BLE. Email, delete and cancel are always
        // present, and play is offered for every Audio file.
        switch (selectedFile.getType()) {
            /* If file is an INAV firmware, display text options to update PBS */
            case FirmwarePBS:
                if (service != null &&
                        service.getConnectionType() == DeviceManager.ConnectionType.BLE &&
                        service.getDeviceModel() == DeviceManager.DeviceModel.iNav) {

                    options = new CharSequence[]{
                            getResources().getString(R.string.dialogoption_update_pbs),
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)};
                } else {
                    options = new CharSequence[]{
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)};
                } break;

            /* If file is a Bundle firmware, display text options to update PBS */
            case Bundle:
                // For example, a Bundle built for iNX while an iNX is connected over BLE offers
                // the PBS update; the same file over Wifi, or with an iNS connected, offers only
                // email, delete and cancel.
                if (selectedFile.isUnblocked() &&
                        service != null &&
                        selectedFile.getDeviceModel() == service.getDeviceModel() &&
                        service.getConnectionType() == DeviceManager.ConnectionType.BLE) {

                    options = new CharSequence[]{
                            getResources().getString(R.string.dialogoption_update_pbs),
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)};
                } else {
                    options = new CharSequence[]{
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)};
                }
                break;

            /* If file is CCU firmware, display text options to update CCU */
            case FirmwareCCU:
                if (service != null && service.getConnectionType() == DeviceManager.ConnectionType.Wifi) {
                    options = new CharSequence[] {
                            getResources().getString(R.string.dialogoption_update_ccu),
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)};
                } else {
                    options = new CharSequence[]{
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)};
                } break;

            case Audio:
                if (service != null && service.getConnectionType() == DeviceManager.ConnectionType.BLE) {
                    options = new CharSequence[] {
                            getResources().getString(R.string.dialogoption_update_audio),
                            getResources().getString(R.string.dialogoption_play),
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)};
                } else {
                    options = new CharSequence[] {
                            getResources().getString(R.string.dialogoption_play),
                            getResources().getString(R.string.dialogoption_email),
                            getResources().getString(R.string.dialogoption_delete),
                            getResources().getString(R.string.dialogoption_cancel)
                    }; } break;

            default:
                options = new CharSequence[]{
                        getResources().getString(R.string.dialogoption_email),
                        getResources().getString(R.string.dialogoption_delete),
                        getResources().getString(R.string.dialogoption_cancel)};
        }

        // Get the Context reference
        final Context context = getContext();
        // The options are built before this check, but nothing is shown without a context.
        if (context == null) {
            return;
        }

        // A blocked file skips the action list. Its positive button deletes at once, without the
        // confirmDelete step, then reloads.
        if (selectedFile.isBlocked()) {
            // Only offer option to delete blocked firmware
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setTitle("Firmware Recalled");
            ab.setMessage(R.string.blocked_firmware_warning_long);
            ab.setPositiveButton(R.string.dialogoption_delete, (dialog, item) -> deleteFileAndRefresh(selectedFile, context, dialog, item));
            ab.setNegativeButton(R.string.cancel, null);
            ab.show();
        } else {
            // Build dialog for file action/options
            final CharSequence[] finalOptions = options;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(selectedFile.getFile().getName() + " Actions")
                    .setItems(options, (dialog, which) ->
                            onFileActionSelected(finalOptions, selectedFile, dialog, which)).show();
        }
    }

    // --- Modularized Dialog Tasks ---
    private void deleteFileAndRefresh(FirmwareBundle file, Context context, DialogInterface dialog, int item) {
        // Removes the file from storage, then reloads the list on a background thread inside its
        // own busy session.
        file.delete(context);
        refreshFiles(true);
    }

    private void onFileActionSelected(CharSequence[] options, FirmwareBundle selectedFile, DialogInterface dialog, int which) {
        // Choices are matched by label rather than index because the list length and order vary.
        // "Email" is index 0 for CCU firmware without Wifi but index 1 with it. Cancel matches no
        // branch, so choosing it only closes the dialog.
        if (options[which].equals(getResources().getString(R.string.dialogoption_email))) {
            emailFile(selectedFile);
        } else if (options[which].equals(getResources().getString(R.string.dialogoption_update_pbs))) {
            fileManagerListener.onUpdatePbs(selectedFile);
        } else if (options[which].equals(getResources().getString(R.string.dialogoption_update_ccu))) {
            fileManagerListener.onUpdateCcu(selectedFile);
        } else if (options[which].equals(getResources().getString(R.string.dialogoption_delete))) {
            confirmDelete(selectedFile);
        } else if (options[which].equals(getResources().getString(R.string.dialogoption_update_audio))) {
            fileManagerListener.onUpdateAudio(selectedFile);
        } else if (options[which].equals(getResources().getString(R.string.dialogoption_play))) {
            // Playback is started through ByteUtils, and a short toast names the file being
            // played.
            ByteUtils.playFile(selectedFile.getFile());
            Toast.makeText(getContext(), "Playing " + selectedFile.getFile().getName(), Toast.LENGTH_SHORT).show();
        }
    }
    // --------------------------------

    private void confirmDelete(final FirmwareBundle selectedFile) {
        // Get the Context reference
        final Context context = getContext();
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Asks before deleting. Yes runs the same delete-and-reload path as the blocked-file
        // dialog, and No just closes.
        builder.setTitle("Confirm")
                .setMessage("Are you sure you want to delete " +
                        selectedFile.getBaseName() + "?")
                .setIcon(R.drawable.ic_warning_yellow_24dp)
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteFileAndRefresh(selectedFile, context, dialog, which))
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Swiped rows are only queued in adapter.deletedFiles, and the files are removed from storage
     * here, on pause or before an update check. A failed delete is logged and the loop goes on
     * with the remaining entries, and the queue is then cleared.
     */
    private void deletePendingFiles() {
        for (FirmwareBundle file : adapter.deletedFiles) {
            try {
                Log.d(TAG, "deleting file: " + file.getFile().getName());
                boolean status = file.delete(getContext());
                // A false return is turned into an exception so it goes through the same log line
                // as exceptions thrown by delete.
                if (!status) {
                    throw new IOException("Delete did not complete.");
                }
            } catch (Exception e) {
                Log.d(TAG, "Error deleting file: " + e.getMessage());
            }
        }
        adapter.deletedFiles.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both listeners come from the host activity. A host that is not a DeviceCallback or a
        // MasterDetailMainActivity fails here, at attach time, with a ClassCastException naming
        // the context.
        try {
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }

        try {
            fileManagerListener = (MasterDetailMainActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FileManagerListener.");
        }
    }

    @Override
    public String getSubtitle() {
        // This screen shows an empty subtitle.
        return "";
    }

    private void emailFile(FirmwareBundle selectedFile) {
        // When email is supported, FileManager sends the file. Otherwise, given a context, a
        // non-cancelable error dialog with only an OK button is shown.
        if (ByteUtils.isEmailSupported()) {
            FileManager.emailFile(getContext(), selectedFile);
        } else {
            // Get the Context reference
            final Context context = getContext();
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.error_title_cant_email)
                        .setMessage(R.string.error_cant_email)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false).show();
            }
        }
    }
}
