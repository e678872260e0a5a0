/*
 * Displays and edits an intersection record kept in an activity-scoped view model: streets with
 * compass bearings, and vehicle phase movements grouped by ring. It checks the record each time
 * the display is rebuilt, and it moves the record between a selected device and local app files.
 * Device work is a chain of TransmissionBundles queued on the DeviceManager, where each bundle's
 * listener queues the next step. A read goes open, then repeated 200-byte reads, then close. A
 * save goes set-ID, open, repeated 200-byte writes, then close. Steps that touch views or the menu
 * are posted with runOnUiThread. The fragment becomes editable only when onResume obtains a device
 * manager from its arguments.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.model.Bearing;
import app.model.ByteUtils;
import app.model.CallCode;
import app.model.CompassDirection;
import app.model.IntersectionInfo;
import app.model.Movement;
import app.model.Street;

import app.ble.DeviceManager;
import app.ble.Protocol;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;

import app.dialog.FileSelectDialog;
import app.dialog.SingleTextInputDialog;

import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.firmware.FileReadResponse;
import app.firmware.IntersectionInfoText;
import app.firmware.UnitIntersectionWriter;
import app.firmware.UploadListener;
import app.firmware.VehiclePhaseView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class IntersectionInfoFragment extends BaseFragment
{
    // Click ids of street views and vehicle phase views are offset by these values.
    private static final int STREET_VIEW_OFFSET = 16;
    /**
     * Taps are routed by masking the id with 0xF0, so offsets 0 to 15 above each base reach
     * their branch. For example, street 3 gives 19, which masks to 16. Phase ring 16 gives 80,
     * which is matched on its own. Id 0 is reserved for the intersection ID row.
     */
    private static final int PHASE_VIEW_OFFSET = 64;

    private static final String TAG = IntersectionInfoFragment.class.getSimpleName();

    public static boolean sDebug = false;

    /**
     * Captured in onCreateOptionsMenu and null before that, so every menu update checks for null
     * first.
     */
    private Menu menu;
    /**
     * Set in onResume from the bound binder; a non-null result is what switches the fragment out
     * of read-only mode.
     */
    private DeviceManager service;

    /**
     * Scoped to the host activity, so the intersection outlives this fragment's views and is
     * shared with anything else using the same activity provider.
     */
    private IntersectionViewModel viewModel;

    /**
     * Starts true and is forced back to true on every resume; device reads, device saves and menu
     * enabling all bail out or stay off while it holds.
     */
    private boolean readOnly = true;

    /**
     * Text gathered from successive read chunks; replaced by an empty builder when a read open
     * succeeds and parsed only after EOF and the close.
     */
    private StringBuilder readBuffer = new StringBuilder();
    /**
     * Upload state: the encoded intersection, the index of the next byte to send and the block
     * number sent with it. saveToDevice resets all three; each acknowledged chunk adds 200 to the
     * offset and 1 to the block.
     */
    private byte[]        payloadBytes = new byte[0];
    private int           payloadOffset = 0;
    private int           blockNumber = 0;

    /**
     * Both listeners are the host activity itself, cast in onAttach; onSessionStart and
     * onSessionEnd bracket every device session started here.
     */
    private DeviceCallback busyListener;
    private UploadListener intInfoListener;

    private TextView         intersectionIdText;
    private LinearLayout streetLayout;
    private LinearLayout vehiclePhaseLayout;

    private TextView         vehicleCategoryText;

    private Button streetErrorButton;
    private Button vehiclePhaseErrorButton;

    /**
     * Rebuilt by refreshDisplay and non-empty only when it found problems; the two device-save
     * items refuse to run while either is non-empty, and phase taps refuse while the street
     * message is non-empty.
     */
    private String  streetConflictMessage = "";
    private String  vehiclePhaseErrorMessage = "";


    // Required empty public constructor
    public IntersectionInfoFragment()
    {
    }


    /**
     * Result handler for the ID dialog opened from the ID row. The text is parsed as a long
     * because the dialog allows up to 0xFFFFFFFF, beyond int; negative values are ignored. The
     * filename dialog registers the same request key, and setFragmentResultListener replaces the
     * earlier listener, so only the dialog opened last gets its handler.
     */
    private void onIntersectionIdEntered(String requestKey, Bundle result)
    {
        if(requestKey.equals("com.weldelio.eng.fieldserviceforinavigator.singleTextInput"))
        {
            String filename = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");
            if(filename != null)
            {
                long id = Long.parseLong(filename);
                if(id >= 0)
                {
                    // The new ID goes straight into the shared model; it reaches the device only
                    // on the next save.
                    viewModel.getCollection().setId(id);
                    refreshDisplay();
                }
            }
        }
    }

    private void showStreetConflicts(View v)
    {
        ByteUtils.showMessageDialog(getActivity(), "Conflict", streetConflictMessage, Toast.LENGTH_LONG);
    }

    private void showVehiclePhaseErrors(View v)
    {
        ByteUtils.showMessageDialog(getActivity(), "Conflict", vehiclePhaseErrorMessage, Toast.LENGTH_LONG);
    }


    // Incoming packet handling methods

    private void onOperationFailed()
    {
        busyListener.onSessionEnd();
        setMenuEnabled(true);
        refreshDisplay();
    }

    /**
     * Listener for the close sent when the file was already open; the close result is not checked,
     * and the read open is simply sent again.
     */
    private void retryRead(CallCode device, ArrayList transmissions)
    {
        requestRead(device);
    }

    /**
     * Reply to the read open. Success starts the chunk loop with an empty buffer; FileAlreadyOpen
     * closes the file and reopens through retryRead; any other status queues a close without a
     * listener and reports failure at once.
     */
    private void handleOpenResponse(CallCode device, ArrayList transmissions)
    {
        StatusCode status = service.getOpenFileResult(transmissions);

        if(status == StatusCode.Success)
        {
            // Stays busy for the whole chunk loop; handleSaveResponse clears the flag after the
            // final close.
            service.setBusy(true);
            // A fresh buffer, so text from an earlier read is not put in front of this one.
            readBuffer = new StringBuilder();
            requestReadChunk(device);
        }
        else if(status == StatusCode.FileAlreadyOpen)
        {

            TransmissionBundle tb = new TransmissionBundle();
            tb.addTransmission(service.requestCloseFile(device));
            tb.setListener((t) -> retryRead(device, t));
            service.enqueueBundle(tb);
        }
        else
        {
            // This close has no listener, so the failure is shown without waiting for its reply.
            TransmissionBundle tb = new TransmissionBundle();
            tb.addTransmission(service.requestCloseFile(device));
            service.enqueueBundle(tb);

            Activity activity = getActivity();
            if(activity != null)
            {
                // Posted because onOperationFailed changes the menu and views.
                activity.runOnUiThread(this::onOperationFailed);
            }
        }
    }

    /**
     * Listener for the close sent when the file was already open for writing; the write open is
     * sent again without looking at the close result.
     */
    private void retryWrite(CallCode device, ArrayList transmissions)
    {
        requestWrite(device);
    }

    /**
     * Ends the session and shows the open status that stopped the upload.
     */
    private void showWriteError(StatusCode status)
    {
        busyListener.onSessionEnd();
        setMenuEnabled(true);
        ByteUtils.showMessageDialog(getActivity(), "Error", "Unable to write Intersection Info. (" + status.name() + ")", Toast.LENGTH_LONG);
    }

    /**
     * Reply to the write open. On Success the upload starts from payloadOffset, which saveToDevice
     * set to 0; FileAlreadyOpen closes and reopens through retryWrite; other statuses go straight
     * to the error dialog.
     */
    private void handleWriteResponse(CallCode device, ArrayList transmissions)
    {
        StatusCode status = service.getOpenFileResult(transmissions);

        if(status == StatusCode.Success)
        {
            service.setBusy(true);
            sendNextChunk(device);
        }
        else if(status == StatusCode.FileAlreadyOpen)
        {

            TransmissionBundle tb = new TransmissionBundle();
            tb.addTransmission(service.requestCloseFile(device));
            tb.setListener((t) -> retryWrite(device, t));
            service.enqueueBundle(tb);
        }
        else
        {
            Activity activity = getActivity();
            if(activity != null)
            {
                activity.runOnUiThread(() -> showWriteError(status));
            }
        }
    }

    /**
     * UI-thread end of every read or write session, reached after the final close. For a read, a
     * Success status can still fail when the collected text does not parse, and that is reported
     * as FileIntegrityFailed.
     */
    private void showFileResult(boolean isWrite, StatusCode status)
    {
        busyListener.onSessionEnd();
        setMenuEnabled(true);

        Activity activity = getActivity();

        if(isWrite == true)
        {
            if(status == StatusCode.Success)
            {
                Toast.makeText(getContext(), "Successfully wrote Intersection Info.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                ByteUtils.showMessageDialog(activity, "Error", "Unable to write Intersection Info file. (" + status.name() + ")", Toast.LENGTH_LONG);
            }
        }
        else
        {
            if(status == StatusCode.Success)
            {
                // parse returns null for text it cannot turn into a record, which is handled below
                // instead of being stored.
                IntersectionInfo info = IntersectionInfo.parse(readBuffer.toString());
                if(info == null)
                {
                    ByteUtils.showMessageDialog(activity, "Error", "Unable to read Intersection Info file. (" + StatusCode.FileIntegrityFailed.name() + ")", Toast.LENGTH_LONG);
                    return;
                }
                // Upgraded before it is stored, so the model and later encodes use the upgraded
                // form.
                info.upgradeVersion();

                viewModel.setCollection(info);
                refreshDisplay();

                Toast.makeText(getContext(), "Successfully read Intersection Info.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                ByteUtils.showMessageDialog(activity, "Error", "Unable to read Intersection Info file. (" + status.name() + ")", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * One step of the read loop, chosen by the response status. NoEOF appends the chunk and asks
     * for another; EOF appends the last chunk and closes with Success; CommError and
     * FileSystemError close with the matching failure. A response with null data closes as a
     * communication failure, and each of these outcomes closes through finishOperation.
     */
    private void handleReadChunk(CallCode device, ArrayList transmissions)
    {
        FileReadResponse r = service.wrapFileReadResponse(transmissions);

        Log.d(TAG, "FileReadResponse: " + r.getStatus() + " - " + ByteUtils.toHexString(r.getData(), true));

        byte[]      data;
        StatusCode status;

        if(r.getData() != null)
        {
            switch(r.getStatus())
            {
                case CommError:
                    status = StatusCode.CommunicationFailure;
                    finishOperation(device, false, status);
                    break;
                case EOF:
                    try
                    {
                        data = r.getData();
                        // Chunks are joined before any parsing, so a line split across two
                        // 200-byte chunks comes back together in readBuffer.
                        readBuffer.append(ByteUtils.bytesToString(data, 0, data.length, false));

                        finishOperation(device, false, StatusCode.Success);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        status = StatusCode.FileIntegrityFailed;

                        finishOperation(device, false, status);
                    }
                    break;
                case FileSystemError:
                    status = StatusCode.FileSystemError;
                    finishOperation(device, false, status);
                    break;
                case NoEOF:
                    try
                    {
                        data = r.getData();
                        readBuffer.append(ByteUtils.bytesToString(data, 0, data.length, false));

                        // Each further chunk is requested only after this one is handled, so at
                        // most one read is queued at a time.
                        requestReadChunk(device);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        status = StatusCode.FileIntegrityFailed;

                        finishOperation(device, false, status);
                    }
                    break;
            }
        }
        else
        {
            status = StatusCode.CommunicationFailure;
            finishOperation(device, false, status);
        }
    }

    /**
     * Listener for the final close of both reads and writes. It clears the busy flag set when the
     * loop began, then shows the status decided before the close; the close's own result is not
     * examined.
     */
    private void handleSaveResponse(boolean isWrite, StatusCode status, ArrayList transmissions)
    {
        service.setBusy(false);
        Activity activity = getActivity();

        if(activity != null)
        {
            activity.runOnUiThread(() -> showFileResult(isWrite, status));
        }
    }

    /**
     * Completion callback from UnitIntersectionWriter; the message is handed to the UI thread
     * unchanged.
     */
    private void postSaveAllResult(Activity activity, String error)
    {
        activity.runOnUiThread(() -> showSaveAllResult(error, activity));
    }

    private void showSaveAllResult(String error, Activity activity)
    {
        setMenuEnabled(true);
        busyListener.onSessionEnd();

        // An empty message is treated as success; any text is shown as the error.
        if(error.length() > 0)
        {
            ByteUtils.showMessageDialog(activity, "Error", error, Toast.LENGTH_LONG);
        }
        else
        {
            Toast.makeText(activity, "Information Info saved to all devices.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the model becomes an empty IntersectionInfo, so the screen matches the cleared
     * device. On failure the device copy is read back, so the screen shows what is still stored
     * there.
     */
    private void showDeleteResult(StatusCode status, Activity activity)
    {
        busyListener.onSessionEnd();
        setMenuEnabled(true);

        if(status == StatusCode.Success)
        {
            Toast.makeText(activity, "Successfully deleted Intersection Info.", Toast.LENGTH_SHORT).show();

            viewModel.setCollection(new IntersectionInfo());
            refreshDisplay();
        }
        else
        {
            Toast.makeText(activity, "Error occurred while attempting to delete Intersection Info.", Toast.LENGTH_SHORT).show();

            // Starts a new read session right after this one ended, with the menu disabled again.
            refreshFromDevice();
        }
    }

    /**
     * Adds one phase row whose tap id is ring plus PHASE_VIEW_OFFSET. For example ring 3 gives 67,
     * which masks to 64, and handleItemTap passes 3 back to the host. The rows with a null list
     * use ring 0, giving 64 and a ring of 0.
     */
    private void addPhaseView(ArrayList<Movement> list, int ring, CompassDirection from, boolean isProblem)
    {
        Context c = getContext();

        if(c != null)
        {
            vehiclePhaseLayout.addView(VehiclePhaseView.createVehiclePhaseView(c, list, isProblem, new ItemClickListener(ring + PHASE_VIEW_OFFSET, from)));
        }
    }

    /**
     * Converts dp to pixels with the current display metrics and truncates to int; for example 16
     * dp at density 2.0 gives 32 px.
     */
    private int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    // Helper methods

    private void handleIdResponse(CallCode device, ArrayList transmissions)
    {
        Protocol.ResultCode result = service.getSetIntersectionIdResult(transmissions);

        if(result == Protocol.ResultCode.Ok)
        {
            requestWrite(device);
        }
        else
        {
            Activity activity = getActivity();
            if(activity != null)
            {
                activity.runOnUiThread(() -> showIdError(result));
            }
        }
    }

    private void showIdError(Protocol.ResultCode result)
    {
        busyListener.onSessionEnd();
        setMenuEnabled(true);
        ByteUtils.showMessageDialog(getActivity(), "Error", "Unable to set Intersection ID. (" + result.name() + ")", Toast.LENGTH_LONG);
    }

    /**
     * Sends the slice of payloadBytes that starts at payloadOffset, at most 200 bytes, tagged with
     * blockNumber. Example: a 450-byte payload goes out as blocks 0, 1 and 2 of 200, 200 and 50
     * bytes. After the third reply the offset is 600, past the end, so the file is closed with
     * Success. An empty payload closes at once.
     */
    private void sendNextChunk(CallCode device)
    {
        if(payloadOffset < payloadBytes.length)
        {
            TransmissionBundle tb       = new TransmissionBundle();
            int                chunkSize = Math.min(payloadBytes.length - payloadOffset, 200);
            byte[]             chunk     = new byte[chunkSize];
            System.arraycopy(payloadBytes, payloadOffset, chunk, 0, chunkSize);

            tb.addTransmission(service.requestFileWrite(device, chunk, blockNumber));

            // The next chunk is sent only from this reply, so chunks reach the device one at a
            // time and in order.
            tb.setListener((t) -> handleUploadChunk(device, t));
            service.enqueueBundle(tb);
        }
        else
        {
            finishOperation(device, true, StatusCode.Success);
        }
    }

    /**
     * Reply to one write chunk. Success moves on by a full 200 bytes even after the last, shorter
     * chunk; the next sendNextChunk then finds the offset at or past the end and finishes. Any
     * other status closes the file with that status.
     */
    private void handleUploadChunk(CallCode device, ArrayList transmissions)
    {
        StatusCode status = service.getFileWriteResult(transmissions);

        if(status == StatusCode.Success)
        {
            blockNumber++;
            payloadOffset += 200;

            sendNextChunk(device);
        }
        else
        {
            finishOperation(device, true, status);
        }
    }

    /**
     * Ending of every read and write session: closes the file and carries the status decided
     * before the close on to handleSaveResponse.
     */
    private void finishOperation(CallCode device,  boolean isWrite, StatusCode status)
    {
        TransmissionBundle tb = new TransmissionBundle();
        tb.addTransmission(service.requestCloseFile(device));
        tb.setListener((t) -> handleSaveResponse(isWrite, status, t));
        service.enqueueBundle(tb);
    }

    /**
     * Write and read opens send the same first two arguments and differ only in the last value,
     * 65535 here against 0 for reads.
     */
    private void requestWrite(CallCode device)
    {
        TransmissionBundle tb = new TransmissionBundle();
        tb.addTransmission(service.requestOpenFile(device, (byte) 11, 65535));
        tb.setListener((t) -> handleWriteResponse(device, t));
        service.enqueueBundle(tb);
    }

    /**
     * Starts a device read; handleOpenResponse takes over once the device replies.
     */
    private void requestRead(CallCode device)
    {
        TransmissionBundle tb = new TransmissionBundle();
        tb.addTransmission(service.requestOpenFile(device, (byte) 11, 0));
        tb.setListener((t) -> handleOpenResponse(device, t));
        service.enqueueBundle(tb);
    }


    // File writing methods

    private void saveToDevice()
    {
        if(readOnly)
        {
            return;
        }

        CallCode device = getSelectedDevice();

        if(device == null)
        {
            return;
        }

        // A snapshot taken now; changes made to the model during the upload are not sent.
        payloadBytes = viewModel.getCollection().encode().getBytes();
        payloadOffset = 0;
        blockNumber = 0;

        busyListener.onSessionStart();
        setMenuEnabled(false);

        TransmissionBundle idRequest = new TransmissionBundle();
        idRequest.addTransmission(service.requestSetIntersectionId(device, viewModel.getCollection().getId()));
        idRequest.setListener((t) -> handleIdResponse(device, t));
        service.enqueueBundle(idRequest);

    }


    // View constructing methods

    private void refreshDisplay()
    {
        // Messages and error buttons are reset first, so a problem fixed since the last refresh no
        // longer blocks saving.
        vehiclePhaseErrorMessage = "";
        streetConflictMessage = "";

        streetErrorButton.setVisibility(View.GONE);
        vehiclePhaseErrorButton.setVisibility(View.GONE);

        Context c = getContext();

        // Rows cannot be built without a context, so a detached fragment stops after the reset.
        if(c == null)
        {
            return;
        }

        IntersectionInfo intersectionInfo = viewModel.getCollection();

        Log.d(TAG, "IntersectionInfo: \n" + viewModel.getCollection().encode());

        int statusDarkGrey = ContextCompat.getColor(c, R.color.statusDarkGrey);
        int black          = ContextCompat.getColor(c, android.R.color.black);

        // ID 0 is shown as not set; both device-save items also refuse while the ID is 0.
        if(intersectionInfo.getId() == 0)
        {
            intersectionIdText.setTextColor(statusDarkGrey);
            intersectionIdText.setText(R.string.not_set);
        }
        else
        {
            intersectionIdText.setTextColor(black);
            intersectionIdText.setText(String.format(Locale.US, "%d", intersectionInfo.getId()));
        }

        streetLayout.removeAllViews();
        // One counter per direction index. An index outside 0 to 15 throws, and the catch below
        // logs it and keeps the counts gathered so far.
        int streetDirectionAssignmentCount[] = new int[16];

        try
        {
            for(Street street : intersectionInfo.getStreets())
            {
                Bearing[] bearings = street.getBearings();

                for(Bearing bearing : bearings)
                {
                    // Example: streets whose bearings resolve to N, E and N leave a count of 2 at
                    // N's index, so N becomes a conflict below.
                    streetDirectionAssignmentCount[bearing.resolveDirection().index()]++;
                }
            }
        }
        catch(Exception ex)
        {
            Log.d(TAG, "Error checking Streets for Direction conflicts: " + ex.getMessage());
            ex.printStackTrace();
        }

        ArrayList<CompassDirection> streetConflicts = new ArrayList<>();

        int index = 0;
        for(int i = 0; i < 16; i++)
        {
            if(streetDirectionAssignmentCount[i] > 1)
            {
                streetConflicts.add(CompassDirection.fromIndex(index));
            }

            index++;
        }

        index = 0;
        for(Street street : intersectionInfo.getStreets())
        {
            boolean hasConflict = false;

            for(CompassDirection direction : streetConflicts)
            {
                // A street is drawn as conflicting if any one of its bearings falls on a direction
                // used more than once.
                if(approachHasDirection(street, direction))
                {
                    hasConflict = true;
                    break;
                }
            }

            // Street rows get tap ids 16, 17, 18 and so on in list order, so handleItemTap can
            // recover the zero-based street index.
            View streetView = IntersectionInfoText.createStreetView(c, street, hasConflict, new ItemClickListener(STREET_VIEW_OFFSET + index));
            streetLayout.addView(streetView);
            index++;
        }

        // One more row with a null street always follows the real ones; with 3 streets it gets id
        // 19, one past the last street.
        View streetView = IntersectionInfoText.createStreetView(c, null, false, new ItemClickListener(STREET_VIEW_OFFSET + index));
        streetLayout.addView(streetView);

        if(streetConflicts.size() > 0)
        {
            streetErrorButton.setVisibility(View.VISIBLE);

            // Each flagged direction adds a line with its count; for example a direction used 3
            // times reads "... is assigned 3 times."
            streetConflictMessage = "Each direction can only be assigned once.\n\n";
            StringBuilder errorText = new StringBuilder();

            for(CompassDirection direction : streetConflicts)
            {
                try
                {
                    errorText.append(direction.displayName());
                    errorText.append(" is assigned ");
                    errorText.append(streetDirectionAssignmentCount[direction.index()]);
                    errorText.append(" times.\n");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            streetConflictMessage += errorText.toString();
        }

        vehiclePhaseLayout.removeAllViews();
        // Every direction that any street bearing resolves to, repeats included; both ends of each
        // movement are checked against it.
        ArrayList<CompassDirection> entryPoints = new ArrayList<>();

        for(Street street : intersectionInfo.getStreets())
        {
            for(Bearing b : street.getBearings())
            {
                entryPoints.add(b.resolveDirection());
            }
        }

        boolean hasError = false;

        // With no phases at all, one row with a null list is offered once at least two directions
        // exist; with fewer, a hint asking for streets is shown instead.
        if(intersectionInfo.getVehiclePhases().length == 0)
        {
            if(entryPoints.size() >= 2)
            {
                addPhaseView(null, 0, null, false);
            }
            else
            {
                TextView text = new TextView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int pad16 = dpToPx(16);
                int pad8  = dpToPx(8);
                params.setMargins(pad16, pad16, pad16, pad8);
                text.setLayoutParams(params);

                text.setText(R.string.streets_needed_for_vehicle_phases);
                vehiclePhaseLayout.addView(text);
            }
        }
        else
        {
            ArrayList<Movement> phases = new ArrayList<>();
            Collections.addAll(phases, intersectionInfo.getVehiclePhases());
            // Groups the movements into lists keyed by ring number.
            HashMap<Integer, ArrayList<Movement>> vpRingMap = Movement.groupByRing(phases);

            boolean missingRing = false;

            ArrayList<String> errorMessages = new ArrayList<>();

            // Rings are walked from 1 to 16, so rows appear ring by ring. A ring with no movements
            // sets missingRing, which adds a single row with a null list at the end. Movements in
            // rings outside 1 to 16 are neither drawn nor checked.
            for(int r = 1; r <= 16; r++)
            {
                ArrayList<Movement> movements = vpRingMap.get(r);

                if(movements != null)
                {
                    // Within a ring, rows follow CompassDirection's comparison order, one row per
                    // from direction holding all its movements.
                    TreeMap<CompassDirection, ArrayList<Movement>> fromMap = new TreeMap<>();
                    for(Movement m : movements)
                    {
                        ArrayList<Movement> list = fromMap.get(m.getFrom());

                        if(list == null)
                        {
                            list = new ArrayList<>();
                        }

                        list.add(m);
                        fromMap.put(m.getFrom(), list);
                    }

                    for(Map.Entry<CompassDirection, ArrayList<Movement>> entry : fromMap.entrySet())
                    {
                        CompassDirection from = entry.getKey();
                        ArrayList<Movement> list = entry.getValue();

                        if(list != null)
                        {
                            boolean hasProblem = false;

                            for(Movement m : list)
                            {
                                // A message text is added only once, however many movements
                                // trigger it. hasProblem marks only the current row, while
                                // hasError disables saving for the whole record.
                                if(entryPoints.contains(m.getFrom()) == false)
                                {
                                    String problem = "No street contains the destination " + m.getFrom().displayName() + ".";
                                    boolean found = false;

                                    for(String message : errorMessages)
                                    {
                                        if(message.equals(problem))
                                        {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if(!found)
                                    {
                                        errorMessages.add(problem);
                                    }

                                    hasProblem = true;
                                    hasError = true;
                                }

                                if(entryPoints.contains(m.getTo()) == false)
                                {
                                    String problem = "No street contains the destination " + m.getTo().displayName() + ".";
                                    boolean found = false;

                                    for(String message : errorMessages)
                                    {
                                        if(message.equals(problem))
                                        {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if(!found)
                                    {
                                        errorMessages.add(problem);
                                    }

                                    hasProblem = true;
                                    hasError = true;
                                }

                                // Only movements in different rings count. Ring 1 and ring 2 both
                                // holding N to S each report it; the shared message is added once.
                                if(hasConflictingTurn(m))
                                {
                                    boolean hasMatch = false;

                                    for(String message : errorMessages)
                                    {
                                        if(message.equals("List contains duplicate turn."))
                                        {
                                            hasMatch = true;
                                            break;
                                        }
                                    }

                                    if(!hasMatch)
                                    {
                                        errorMessages.add("List contains duplicate turn.");
                                    }

                                    hasProblem = true;
                                    hasError = true;
                                }
                            }

                            // One row per ring and from direction, with its tap id carrying the
                            // ring.
                            addPhaseView(list, r, from, hasProblem);
                        }
                    }
                }
                else
                {
                    missingRing = true;
                }
            }

            if(errorMessages.size() > 0)
            {
                StringBuilder sBuilder = new StringBuilder();

                for(String message : errorMessages)
                {
                    sBuilder.append(message);
                    sBuilder.append("\n\n");
                }

                vehiclePhaseErrorMessage = sBuilder.toString();
                vehiclePhaseErrorButton.setVisibility(View.VISIBLE);
            }

            // However many rings are empty, only one such row is added.
            if(missingRing)
            {
                addPhaseView(null, 0, null, false);
            }
        }

        // Enable / disable save.
        if(!readOnly)
        {
            if(menu != null)
            {
                MenuItem item = menu.findItem(R.id.menuItem_save);
                if(item != null)
                {
                    item.setEnabled(!hasError);
                }

                item = menu.findItem(R.id.menuItem_save_to_all);
                if(item != null)
                {
                    item.setEnabled(!hasError);
                }
            }
        }
    }

    /**
     * True when any movement in a different ring has the same from and to as check. It scans all
     * phases of the model for each movement checked, so the work grows with the square of the
     * phase count.
     */
    private boolean hasConflictingTurn(Movement check)
    {
        for(Movement m : viewModel.getCollection().getVehiclePhases())
        {
            if(m.getRing() != check.getRing())
            {
                if((m.getFrom() == check.getFrom()) && (m.getTo() == check.getTo()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Dispatches on the tap id. Ids 16 to 31 are streets, passed to the host as a zero-based
     * index. Ids 64 to 79, and 80 for ring 16, are phase rows, passed as ring number and from
     * direction, but only while no street conflict is recorded. Id 0 opens the ID dialog.
     */
    private void handleItemTap(int index, CompassDirection from)
    {
        Log.d(TAG, "ItemTapped: " + index);

        FragmentManager fm;

        if((index & 0xF0) == STREET_VIEW_OFFSET)
        {
            intInfoListener.onStreetSelected(index - STREET_VIEW_OFFSET);
        }
        else if(((index & 0xF0) == PHASE_VIEW_OFFSET) || (index == PHASE_VIEW_OFFSET + 16))
        {
            if(streetConflictMessage.length() > 0)
            {
                ByteUtils.showMessageDialog(getActivity(), "Conflict", "Clear street conflict before continuing.\n\n" + streetConflictMessage, Toast.LENGTH_LONG);
            }
            else
            {
                intInfoListener.onStatusChanged(index - PHASE_VIEW_OFFSET, from);
            }
        }
        else if(index == 0)
        {
            fm = getParentFragmentManager();

            // The dialog starts with whatever the ID row shows; the 0 to 0xFFFFFFFF range covers
            // an unsigned 32-bit value, which is why the result is parsed as a long.
            DialogFragment singleTextDialog = SingleTextInputDialog.newInstanceWithLongRange(R.string.intersection_id, intersectionIdText.getText().toString(), 0L, 0xFFFFFFFFL);
            fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", this, this::onIntersectionIdEntered);

            singleTextDialog.show(fm, "DIALOG_TEXT");
        }

    }

    // UI construction / modification method

    private void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
        setMenuEnabled(!readOnly);
    }

    /**
     * Enables or disables save, save-to-all and delete together. The local file save and load
     * items are not touched, so they stay usable while read-only or during a device session.
     */
    private void setMenuEnabled(boolean enabled)
    {
        if(menu != null)
        {
            MenuItem item = menu.findItem(R.id.menuItem_save);

            if(item != null)
            {
                item.setEnabled(enabled);
            }

            item = menu.findItem(R.id.menuItem_save_to_all);

            if(item != null)
            {
                item.setEnabled(enabled);
            }

            item = menu.findItem(R.id.menuItem_delete);

            if(item != null)
            {
                item.setEnabled(enabled);
            }

        }
    }


    // File save/load methods

    private void refreshFromDevice()
    {
        if(readOnly)
        {
            return;
        }

        CallCode device = getSelectedDevice();
        if(device == null)
        {
            return;
        }

        busyListener.onSessionStart();

        setMenuEnabled(false);
        requestRead(device);
    }

    /**
     * Deletion happens only through the dialog's positive button; the negative button just
     * dismisses it.
     */
    private void confirmDelete()
    {
        Context context = getContext();

        if(context != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Confirm")
                    .setMessage("Are you sure you want to delete PedApp intersection info on the device?")
                    .setIcon(R.drawable.ic_warning_yellow_24dp)
                    .setPositiveButton(R.string.yes, this::onDeleteConfirmed)
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * Sends a delete for the named file on the selected device; handleDeleteResponse posts the
     * outcome to the UI thread.
     */
    private void onDeleteConfirmed(DialogInterface dlg, int which)
    {
        busyListener.onSessionStart();
        setMenuEnabled(false);

        TransmissionBundle tb = new TransmissionBundle();
        tb.addTransmission(service.requestDeleteFile(getSelectedDevice(), "pa_info.txt"));
        tb.setListener(this::handleDeleteResponse);

        service.enqueueBundle(tb);
    }

    private void handleDeleteResponse(ArrayList transmissions)
    {
        StatusCode  status = service.getDeleteFileResult(transmissions);
        Activity    activity = getActivity();

        if(activity != null)
        {
            activity.runOnUiThread(() -> showDeleteResult(status, activity));
        }
    }

    /**
     * The file browser is opened for the bound device's model, falling back to DeviceModel.iNS
     * when no device manager is bound.
     */
    private void showLoadFileDialog()
    {
        DialogFragment fileSelect;

        DeviceManager.DeviceModel currentDeviceModel = DeviceManager.DeviceModel.iNS;
        if(service != null)
        {
            currentDeviceModel = service.getDeviceModel();
        }

        fileSelect = FileSelectDialog.newInstance(R.string.file_browser, "pedapp", currentDeviceModel);

        FragmentManager fm = getParentFragmentManager();

        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.fileSelect", this, this::onFileSelected);
        fileSelect.show(fm, "DIALOG_FILE_SELECT");
    }

    /**
     * Added to saved file names that lack it.
     */
    private static final String FILE_EXTENSION = ".pedapp";

    private void showSaveFileDialog()
    {
        showFilenameDialog("");
    }

    /**
     * Also used to reopen the dialog with the earlier name after an overwrite is declined.
     */
    private void showFilenameDialog(String filename)
    {
        FragmentManager fm = getParentFragmentManager();

        DialogFragment dialog = SingleTextInputDialog.newInstance(R.string.filename, 1, filename);

        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.singleTextInput", this, this::onFilenameEntered);
        dialog.show(fm, "DIALOG_FILENAME");
    }

    private void onFileSelected(String requestKey, Bundle result)
    {
        File selectedPattern = (File)result.getSerializable("com.weldelio.eng.fieldserviceforinavigator.fileSelect.file");

        if(selectedPattern != null)
        {
            loadFromFile(selectedPattern);
        }
    }

    /**
     * Adds the extension unless it is already there: "corner" becomes "corner.pedapp", while
     * "corner.pedapp" is kept. An existing file brings up an overwrite prompt. Declining reopens
     * the dialog with the name as typed, without the added extension.
     */
    private void onFilenameEntered(String requestKey, Bundle result)
    {
        String filename = result.getString("com.weldelio.eng.fieldserviceforinavigator.singleTextInput.filename");

        if(filename.length() == 0)
        {
            return;
        }

        String fullFilename = filename;

        if(filename.endsWith(FILE_EXTENSION) == false)
        {
            fullFilename += FILE_EXTENSION;
        }

        Context context = getContext();
        Activity act    = getActivity();

        if(context != null && act != null)
        {
            if(ByteUtils.fileExists(context, fullFilename))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                // A separate final copy is needed because fullFilename is reassigned above, and
                // the lambda can only capture effectively final locals.
                String finalFilename = fullFilename;
                builder.setMessage("File exists.  Do you want to overwrite the file?")
                        .setTitle("Overwrite?")
                        .setPositiveButton(R.string.yes, (dlg, which) -> onOverwriteConfirmed(finalFilename, dlg, which))
                        .setNegativeButton(R.string.no, (dlg, which) -> onOverwriteDeclined(filename, dlg, which))
                        .show();
            }
            else
            {
                saveToFile(fullFilename);
            }
        }
    }

    private void onOverwriteConfirmed(String filename, DialogInterface dlg, int which)
    {
        saveToFile(filename);
    }

    private void onOverwriteDeclined(String filename, DialogInterface dlg, int which)
    {
        showFilenameDialog(filename);
    }

    /**
     * Hands the multi-device write to UnitIntersectionWriter with the current model; the device
     * items stay disabled until postSaveAllResult reports back.
     */
    private void saveAllToDevices()
    {
        Activity activity = getActivity();

        if(activity != null && service != null)
        {
            UnitIntersectionWriter writer = new UnitIntersectionWriter(activity, service, viewModel.getCollection());

            setMenuEnabled(false);
            writer.start(busyListener, (message) -> postSaveAllResult(activity, message));
        }
    }

    /**
     * Reads a file from app-private storage, joins its lines with CRLF and parses it the same way
     * as a device read, including the version upgrade. Each path that reaches the end shows
     * exactly one toast. A detached fragment returns early, before any toast is created.
     */
    private void loadFromFile(File selectedFile)
    {
        Toast result;

        try
        {
            Activity act = getActivity();
            if(act != null)
            {
                StringBuilder builder = new StringBuilder();

                // openFileInput takes only a name in the app's private files directory, so the
                // File's own directory is ignored.
                try(FileInputStream fileInputStream = act.openFileInput(selectedFile.getName());
                    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                    BufferedReader reader = new BufferedReader(inputStreamReader))
                {
                    String line = null;

                    while((line = reader.readLine()) != null)
                    {
                        builder.append(line);
                        // Every line, the last one included, gets a CRLF, whatever line breaks the
                        // file used.
                        builder.append("\r\n");
                    }
                }

                Log.d(TAG, builder.toString());

                IntersectionInfo info = IntersectionInfo.parse(builder.toString());

                if(info != null)
                {
                    info.upgradeVersion();

                    viewModel.setCollection(info);
                    refreshDisplay();


                    result = Toast.makeText(getContext(), "Opened " + selectedFile.getName(), Toast.LENGTH_SHORT);
                }
                else
                {
                    result = Toast.makeText(getContext(), "Unable to read " + selectedFile.getName(), Toast.LENGTH_LONG);
                }
            }
            else
            {
                return;
            }
        }
        catch(FileNotFoundException fnfe)
        {
            result = Toast.makeText(getContext(), "Unable to find file: " + selectedFile.getName(), Toast.LENGTH_LONG);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            result = Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT);
        }

        result.show();
    }

    /**
     * Asks the device for up to 200 bytes, the same chunk size that uploads use.
     */
    private void requestReadChunk(CallCode unit)
    {
        TransmissionBundle tb = new TransmissionBundle();
        tb.addTransmission(service.requestFileRead(unit, 200));
        tb.setListener((t) -> handleReadChunk(unit, t));
        service.enqueueBundle(tb);
    }

    /**
     * MODE_PRIVATE replaces an existing file of the same name, which is why onFilenameEntered asks
     * before calling this. Closing the writer also closes the underlying stream.
     */
    private void saveToFile(String filename)
    {
        try
        {
            Activity act = getActivity();

            if(act != null)
            {
                FileOutputStream  fileOutputStream  = act.openFileOutput(filename, Context.MODE_PRIVATE);
                try(OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream))
                {
                    outputStreamWriter.write(viewModel.getCollection().encode());
                }

                Toast.makeText(getContext(), "Settings saved to: " + filename, Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(getContext(), "Error occurred while saving file : " + filename, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * cleanOnEnter defaults to true here, so an editable fragment reloads from the device on every
     * resume.
     */
    public static IntersectionInfoFragment newInstance(BluetoothLeService.LocalBinder binder)
    {
        IntersectionInfoFragment fragment = new IntersectionInfoFragment();

        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        args.putBoolean("ARG_INT_INFO", true);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With cleanOnEnter false, onResume redraws the model already held instead of reading the
     * device.
     */
    public static IntersectionInfoFragment newInstance(BluetoothLeService.LocalBinder binder, boolean cleanOnEnter)
    {
        IntersectionInfoFragment fragment = new IntersectionInfoFragment();

        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        args.putBoolean("ARG_INT_INFO", cleanOnEnter);

        fragment.setArguments(args);
        return fragment;
    }

    // Fragment lifecycle methods

    @Override
    public void onAttach(android.content.Context c)
    {
        super.onAttach(c);

        try
        {
            busyListener = (DeviceCallback) getActivity();
        }
        catch(ClassCastException ex)
        {
            throw new ClassCastException(c + " must implement BusySpinnerActivationListener.");
        }

        try
        {
            intInfoListener = (UploadListener) getActivity();
        }
        catch(ClassCastException ex)
        {
            throw new ClassCastException(c + " must implement PedAppIntInfoListener.");
        }

    }
    /**
     * When editable, exactly one of save and save-to-all is visible, chosen by isBikeDetect; when
     * read-only, save-to-all is hidden. readOnly is false only after onResume got a non-null
     * service, so service is set in that branch.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_fragment_pedapp_intinfo, menu);
        super.onCreateOptionsMenu(menu, inflater);

        if(!readOnly)
        {
            menu.findItem(R.id.menuItem_save_to_all).setVisible(!service.isBikeDetect());
            menu.findItem(R.id.menuItem_save).setVisible(service.isBikeDetect());
        }
        else
        {
            menu.findItem(R.id.menuItem_save_to_all).setVisible(false);
        }

        this.menu = menu;

        setMenuEnabled(!readOnly);
    }

    /**
     * The view model is fetched here, before the first refreshDisplay in onResume needs it.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        android.view.View view = inflater.inflate(R.layout.fragment_intersection_info, container, false);

        ViewModelProvider vmFactory = new ViewModelProvider(requireActivity());

        viewModel = vmFactory.get(IntersectionViewModel.class);

        RelativeLayout layout_intersectionId = (RelativeLayout) view.findViewById(R.id.layout_intersection_id);
        intersectionIdText     = (TextView) view.findViewById(R.id.text_subtitle_intersection_id);
        streetLayout = (LinearLayout)view.findViewById(R.id.layout_street);

        vehicleCategoryText     = (TextView)view.findViewById(R.id.text_category_vehicle_phases);
        vehiclePhaseLayout = (LinearLayout)view.findViewById(R.id.layout_vehiclePhases);

        streetErrorButton = (Button)view.findViewById(R.id.button_streetErrorInfo);
        vehiclePhaseErrorButton = (Button)view.findViewById(R.id.button_vehiclePhaseErrorInfo);

        layout_intersectionId.setOnClickListener(new ItemClickListener(0));

        vehicleCategoryText.setVisibility(View.GONE);
        vehiclePhaseLayout.setVisibility(View.GONE);

        streetErrorButton.setOnClickListener((v) -> showStreetConflicts(v));
        vehiclePhaseErrorButton.setOnClickListener((v) -> showVehiclePhaseErrors(v));

        return view;
    }

    /**
     * Both device-save items run the same checks in order: street conflict, then phase errors,
     * then an unset ID. The first failing check shows its message, and the save starts only when
     * all pass. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menuItem_save)
        {
            if(streetConflictMessage.length() > 0)
            {
                ByteUtils.showMessageDialog(getActivity(), "Conflict", streetConflictMessage, Toast.LENGTH_LONG);
            }
            else if(vehiclePhaseErrorMessage.length() > 0)
            {
                ByteUtils.showMessageDialog(getActivity(), "Error", vehiclePhaseErrorMessage, Toast.LENGTH_LONG);
            }
            else if(viewModel.getCollection().getId() == 0)
            {
                ByteUtils.showMessageDialog(getActivity(), "Error", "Intersection ID has not yet been set.", Toast.LENGTH_LONG);
            }
            else
            {
                saveToDevice();
            }
        }
        else if(item.getItemId() == R.id.menuItem_delete)
        {
            confirmDelete();
        }
        else if(item.getItemId() == R.id.menuItem_save_to_all)
        {
            if(streetConflictMessage.length() > 0)
            {
                ByteUtils.showMessageDialog(getActivity(), "Conflict", streetConflictMessage, Toast.LENGTH_LONG);
            }
            else if(vehiclePhaseErrorMessage.length() > 0)
            {
                ByteUtils.showMessageDialog(getActivity(), "Error", vehiclePhaseErrorMessage, Toast.LENGTH_LONG);
            }
            else if(viewModel.getCollection().getId() == 0)
            {
                ByteUtils.showMessageDialog(getActivity(), "Error", "Intersection ID has not yet been set.", Toast.LENGTH_LONG);
            }
            else
            {
                saveAllToDevices();
            }
        }
        else if(item.getItemId() == R.id.menuItem_save_file)
        {
            showSaveFileDialog();
        }
        else if(item.getItemId() == R.id.menuItem_load_file)
        {
            showLoadFileDialog();
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The mode is worked out again on each resume: read-only by default, editable once the binder
     * yields a device manager. An editable fragment with cleanOnEnter reloads from the device;
     * otherwise the model already held is redrawn.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume called");

        setReadOnly(true);
        boolean cleanOnEnter = true;

        Bundle args = getArguments();
        if(args != null)
        {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder)args.getBinder("BUNDLED_SERVICE");

            if(binder != null)
            {
                service = binder.getService().getDeviceManager();
                if(service != null)
                {
                    setReadOnly(false);
                }
            }

            cleanOnEnter = args.getBoolean("ARG_INT_INFO", cleanOnEnter);
        }

        if(readOnly == false && cleanOnEnter)
        {
            refreshFromDevice();
        }
        else
        {
            refreshDisplay();
        }
    }

    @Override
    public String getAppName()
    {
        return "PedApp";
    }


    /**
     * True when any of the street's bearings resolves to the given direction.
     */
    private boolean approachHasDirection(Street street, CompassDirection direction)
    {
        for(Bearing b : street.getBearings())
        {
            if(b.resolveDirection() == direction)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the selected button by index and falls back to getSelectedButton if that lookup
     * throws, for example on an index out of range. Returns the button's call code, or null when
     * no button is found.
     */
    private CallCode getSelectedDevice()
    {
        ButtonInfo      info = null;

        try
        {
            info = service.getButtons().get(service.getSelectedButtonIndex());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            info = service.getSelectedButton();
        }

        return (info != null) ? info.getLid() : null;
    }


    // Inner Classes

    private class ItemClickListener implements View.OnClickListener {

        int index = 0;
        CompassDirection from = null;

        private ItemClickListener(int index)
        {
            this.index = index;
        }

        private ItemClickListener(int index, CompassDirection from)
        {
            this.index = index;
            this.from = from;
        }

        @Override
        public void onClick(View v)
        {
            handleItemTap(index, from);
        }
    }
}
