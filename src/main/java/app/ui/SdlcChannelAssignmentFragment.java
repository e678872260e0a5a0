/*
 * Lets the user give a phase to each of sixteen output channel rows, or to four load-switch rows
 * in four-channel mode, and writes the resulting map to a device. On resume it takes a device
 * manager from the service binder stored in its arguments. It then reads the output and input
 * channel phase maps in one queued bundle, whose replies are moved to the UI thread to fill the
 * rows and cache the input map. Tapping a row opens an option dialog, and the pick moves that
 * phase off any other row. Saving rebuilds a 16-byte map from the row texts, checks the count and
 * writes it with the cached input map, bracketed by the host activity's session callbacks.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.dialog.OptionSelectDialog;
import app.firmware.ControllerType;
import app.firmware.DeviceCallback;
import app.firmware.TransferListener;

import java.util.ArrayList;
import java.util.Locale;

public class SdlcChannelAssignmentFragment extends BaseFragment {
    private static final String TAG = SdlcChannelAssignmentFragment.class.getSimpleName();


    /**
     * Taken from the bound service in onResume. When no binder or manager is found it keeps its
     * previous value and busy stays true, so no request is sent.
     */
    private DeviceManager device;
    /**
     * Kept so setControlsEnabled can toggle the save item. It is null until onCreateOptionsMenu
     * runs, and that case is skipped.
     */
    private Menu menu;
    /**
     * Loaded from R.array.phase_array in onCreateView. The option dialog returns an index into
     * this array, and a picked label is written into a row as is.
     */
    private String[] phaseOptions;
    /**
     * When null, all sixteen rows stay shown and row i maps to byte i-1. FourChannel instead maps
     * rows 16, 15, 14 and 13 to bytes 0 to 3.
     */
    private ControllerType channelMode = null;
    private DeviceCallback busyListener;
    private TransferListener cabinetListener;
    /**
     * Input channel phase map from the last load that returned at least 4 bytes. It is sent back
     * unchanged with every write and left out of the write while null.
     */
    private byte[] auxBytes = null;

    /**
     * Starts true so nothing is requested before onResume finds a device manager. It guards
     * requestSettings and writeAssignments.
     */
    private boolean busy = true;

    //Create a factory
    public static SdlcChannelAssignmentFragment newInstance(BluetoothLeService.LocalBinder binder){
        SdlcChannelAssignmentFragment sampleFragment = new SdlcChannelAssignmentFragment();

        Bundle args = new Bundle();
        // onResume reads the binder back from getArguments() under this same key.
        args.putBinder("BUNDLED_SERVICE", binder);
        sampleFragment.setArguments(args);

        return sampleFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement both callback interfaces. A failed cast is rethrown
            // with the context in the message.
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
        try {
            cabinetListener = (TransferListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(context + " must implement CabinetPedInterfaceListener.");
        }
    }

    /**
     * A value set here wins over saved state, because onCreate restores the mode only while the
     * field is still null.
     */
    public void setChannelMode(ControllerType channelMode) {
        this.channelMode = channelMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the mode after recreation when no caller has set it again.
        if (channelMode == null && savedInstanceState != null) {
            channelMode = (ControllerType) savedInstanceState.getSerializable("CHANNEL_MODE");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("CHANNEL_MODE", channelMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        // The save item inflated here is the one setControlsEnabled toggles and
        // onOptionsItemSelected handles.
        this.menu = menu;
    }


    // region UI Controls

    private TextView titleChannel16;
    private TextView titleChannel15;
    private TextView titleChannel14;
    private TextView titleChannel13;

    private RelativeLayout layoutChannel16;
        private TextView summaryChannel16;

    private RelativeLayout layoutChannel15;
        private TextView summaryChannel15;

    private RelativeLayout layoutChannel14;
        private TextView summaryChannel14;

    private RelativeLayout layoutChannel13;
        private TextView summaryChannel13;

    private RelativeLayout layoutChannel12;
        private TextView summaryChannel12;

    private RelativeLayout layoutChannel11;
        private TextView summaryChannel11;

    private RelativeLayout layoutChannel10;
        private TextView summaryChannel10;

    private RelativeLayout layoutChannel9;
        private TextView summaryChannel9;

    private RelativeLayout layoutChannel8;
        private TextView summaryChannel8;

    private RelativeLayout layoutChannel7;
        private TextView summaryChannel7;

    private RelativeLayout layoutChannel6;
        private TextView summaryChannel6;

    private RelativeLayout layoutChannel5;
        private TextView summaryChannel5;

    private RelativeLayout layoutChannel4;
        private TextView summaryChannel4;

    private RelativeLayout layoutChannel3;
        private TextView summaryChannel3;

    private RelativeLayout layoutChannel2;
        private TextView summaryChannel2;

    private RelativeLayout layoutChannel1;
        private TextView summaryChannel1;

    /**
     * Carries its row's 1-based channel number, so one class serves all sixteen rows.
     */
    private class ChannelClickListener implements View.OnClickListener {

        int position;

        private ChannelClickListener(int position){
            super();
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            showOptionPicker(position);
        }
    }

    // endregion

    // region UI Operation

    private void applyChannelMode(){

        // Only FourChannel changes the layout. Rows 1 to 12 are hidden and rows 16 to 13 are
        // relabelled as load switches A to D, the same order readAssignments uses for bytes 0 to
        // 3. Other modes keep the layout's own titles.
        if(channelMode == ControllerType.FourChannel){
            this.layoutChannel1.setVisibility(View.GONE);
            this.layoutChannel2.setVisibility(View.GONE);
            this.layoutChannel3.setVisibility(View.GONE);
            this.layoutChannel4.setVisibility(View.GONE);
            this.layoutChannel5.setVisibility(View.GONE);
            this.layoutChannel6.setVisibility(View.GONE);
            this.layoutChannel7.setVisibility(View.GONE);
            this.layoutChannel8.setVisibility(View.GONE);
            this.layoutChannel9.setVisibility(View.GONE);
            this.layoutChannel10.setVisibility(View.GONE);
            this.layoutChannel11.setVisibility(View.GONE);
            this.layoutChannel12.setVisibility(View.GONE);

            titleChannel16.setText(R.string.load_switch_A);
            titleChannel15.setText(R.string.load_switch_B);
            titleChannel14.setText(R.string.load_switch_C);
            titleChannel13.setText(R.string.load_switch_D);
        }
    }

    private void setDisconnected(boolean disconnected){
        // Ties busy to the enabled state: disconnected means busy with controls off, and connected
        // means idle with controls on.
        busy = disconnected;
        setControlsEnabled(!disconnected);
    }

    /**
     * Enables or disables the save item and all sixteen rows. Unlike setDisconnected, it leaves
     * busy unchanged.
     */
    private void setControlsEnabled(boolean enable){
        if(menu != null) {
            MenuItem item = menu.findItem(R.id.save);
            if (item != null) item.setEnabled(enable);
        }

        layoutChannel1.setEnabled(enable);
        layoutChannel2.setEnabled(enable);
        layoutChannel3.setEnabled(enable);
        layoutChannel4.setEnabled(enable);
        layoutChannel5.setEnabled(enable);
        layoutChannel6.setEnabled(enable);
        layoutChannel7.setEnabled(enable);
        layoutChannel8.setEnabled(enable);
        layoutChannel9.setEnabled(enable);
        layoutChannel10.setEnabled(enable);
        layoutChannel11.setEnabled(enable);
        layoutChannel12.setEnabled(enable);
        layoutChannel13.setEnabled(enable);
        layoutChannel14.setEnabled(enable);
        layoutChannel15.setEnabled(enable);
        layoutChannel16.setEnabled(enable);
    }
    // endregion


    // region Data Methods
    private byte[] readAssignments(){
        // Builds the 16-byte output map from the row texts through parsePhase. In FourChannel mode
        // only bytes 0 to 3 are filled, from rows 16, 15, 14 and 13, and the other twelve stay
        // zero. Otherwise byte i-1 holds channel i. Example: row 3 showing "Phase 2" gives
        // output[2] = 2.
        byte output[] = new byte[16];

        if(channelMode == ControllerType.FourChannel) {
            output[0] = (byte)parsePhase(getChannelText(16));
            output[1] = (byte)parsePhase(getChannelText(15));
            output[2] = (byte)parsePhase(getChannelText(14));
            output[3] = (byte)parsePhase(getChannelText(13));
        }else{
            for(int i = 1; i <= 16; i ++){
                output[i-1] = (byte)parsePhase(getChannelText(i));
            }
        }

        return output;
    }

    private int findChannelForPhase(byte phase){
        // Returns the first row, by byte order, whose text parses to the given phase, or 0 when
        // none does. Example in FourChannel mode: Phase 5 on row 14 sits at byte 2, so 14 is
        // returned.
        byte active[] = readAssignments();
        for (int i = 0; i < active.length; i += 1){
            if(active[i] == phase) {
                if( channelMode == ControllerType.FourChannel){
                    switch(i){
                        case 0: return 16;
                        case 1: return 15;
                        case 2: return 14;
                        case 3: return 13;
                        // Reached only when the match lies in bytes 4 to 15, which map to no row
                        // in this mode.
                        default: return 0;
                    }
                }else{
                    return (i+1);
                }
            }
        }
        return 0;
    }

    private void validateAndSave(){
        byte data[] = readAssignments();
        int activeCount = 0;

        // Counts non-zero bytes, that is, rows holding a phase. Example: in a non-BIU mode four
        // assigned rows pass, while a fifth shows the dialog and nothing is written.
        for(byte b : data) if (b != 0x00) activeCount += 1;

        androidx.fragment.app.FragmentActivity myActivity = getActivity();
        if(myActivity != null){
            // BIU modes allow up to 8 assignments and all other modes 4. Too many shows a dialog
            // and returns before writeAssignments.
            if(channelMode.isBiu()){
                if(activeCount > 8) {
                    new AlertDialog.Builder(myActivity)
                            .setMessage("In BIU mode, 8 channel assignments are allowed.  You have " + activeCount + " assignments selected.")
                            .setTitle("Too Many Assignments")
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
            }else{
                if(activeCount > 4) {
                    new AlertDialog.Builder(myActivity)
                            .setMessage("Only four assignments are allowed, however you have " + activeCount + " assignments selected.")
                            .setTitle("Too Many Assignments")
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
            }
        }

        writeAssignments(data);
    }
    // endregion

    // region Data Callbacks
    private void onWriteResult(StatusCode status){
        // Runs on the UI thread via onWriteCompleted. It ends the session and re-enables controls
        // whatever the outcome. On Success the host is told through onTransferCancelled; otherwise
        // a toast shows the status name.
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        if(status == StatusCode.Success) {
            cabinetListener.onTransferCancelled();
        }else{
            String message = "Failed to write settings to device (" + status.name() + ").";
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
    // endregion

    // region Method Wrappers

    private int parsePhase(String phaseOption){
        // Reads the number after the 6-character "Phase " prefix, the form formatPhase writes.
        // Text without the prefix gives 0, and an unparsable number is logged and also gives 0.
        // Example: "Phase 12" gives 12.
        int phaseIndex = 0;
        if(phaseOption.startsWith("Phase ")){
            try {
                phaseIndex = Integer.parseInt(phaseOption.substring(6));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return phaseIndex;
    }

    private void writeAssignments(byte assignments[]){
        // Ignored while busy. The session start and the disabled controls set here are undone in
        // onWriteResult once the replies arrive.
        if(busy) return;
        busyListener.onSessionStart();
        setControlsEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();

        bundle.addTransmission(device.requestSetOutputChanPhaseMap(assignments));
        // The output map is always written. The cached input map is written back only when a load
        // stored one.
        if (auxBytes != null) bundle.addTransmission(device.requestSetInputChanPhaseMap(auxBytes));

        // onWriteCompleted moves reply handling to the UI thread, because the result updates
        // views.
        bundle.setListener(list -> this.onWriteCompleted(list));
        device.enqueueBundle(bundle);
    }

    private void requestSettings(){
        // Reads both maps in one bundle, so both replies reach onSettingsLoaded together. The
        // output map fills the rows, and the input map is cached for later writes.
        if(busy) return;

        busyListener.onSessionStart();
        setControlsEnabled(false);

        TransmissionBundle bundle = new TransmissionBundle();

        bundle.addTransmission(device.requestOutputChanPhaseMap());
        bundle.addTransmission(device.requestInputChanPhaseMap());
        bundle.setListener(list -> this.onSettingsLoaded(list));
        device.enqueueBundle(bundle);
    }

    private void setChannelText(int position, String text){

        TextView target = getSummaryView(position);
        Context myCtx = getContext();
        int style = 0;

        // Does nothing when the channel has no row or the fragment has no context. The unassigned
        // label is drawn grey and normal weight, and any other text primary-coloured and bold,
        // both in condensed sans-serif.
        if(target != null && myCtx != null){
            target.setText(text);
            if(text.equals(getString(R.string.unassigned))) {
                target.setTextColor(ContextCompat.getColor(myCtx, R.color.statusDarkGrey));
                style = Typeface.NORMAL;
            }else{
                target.setTextColor(ContextCompat.getColor(myCtx, R.color.primary));
                style = Typeface.BOLD;
            }
            target.setTypeface(Typeface.create("sans-serif-condensed", style));
        }
    }

    private void showAssignments(byte[] data){
        // Ends the session started by requestSettings. In FourChannel mode bytes 0 to 3 fill rows
        // 16 to 13, so data must hold at least 4 bytes. Otherwise byte i fills channel i+1: bytes
        // past the sixteenth find no row and are dropped, and a shorter array leaves later rows as
        // they were. A null map shows every row unassigned.
        busyListener.onSessionEnd();
        setControlsEnabled(true);
        if(data != null) {
            if (channelMode == ControllerType.FourChannel) {
                setChannelText(16, formatPhase(data[0]));
                setChannelText(15, formatPhase(data[1]));
                setChannelText(14, formatPhase(data[2]));
                setChannelText(13, formatPhase(data[3]));
            } else {
                for (int i = 0; i < data.length; i += 1) {
                    setChannelText(i + 1, formatPhase(data[i]));
                }
            }
        }else{
            for( int i = 0; i < 16; i+= 1){
                setChannelText(i+1, formatPhase((byte)0));
            }
        }
    }

    private void applyDeviceData(ArrayList replies){
        byte channelData[] = device.parseOutputChanPhaseMap(replies);
        // Both maps are parsed from the same reply list. A missing or shorter input map keeps
        // whatever was cached before, which may still be null.
        byte inputData[] = device.parseInputChanPhaseMap(replies);

        //Only cache the input map when it holds at least 4 bytes
        if(inputData != null && inputData.length >= 4) auxBytes = inputData;

        showAssignments(channelData);
    }

    private void onSettingsLoaded(final ArrayList replies){
        androidx.fragment.app.FragmentActivity myActivity = getActivity();
        // The replies are applied on the UI thread because they update views. If the fragment has
        // no activity any more, they are dropped.
        if(myActivity != null) myActivity.runOnUiThread(() -> applyDeviceData(replies));
    }

    private void onWriteCompleted(final ArrayList replies){
        androidx.fragment.app.FragmentActivity myActivity = getActivity();
        if(myActivity != null) myActivity.runOnUiThread(() -> onWriteFinished(replies));
    }

    private void onWriteFinished(final ArrayList replies){
        // The status passed on comes from parsing the output map write's reply.
        onWriteResult(device.getSetOutputChanPhaseMapResult(replies));
    }
    // endregion

    // region Helper Methods
    private String getChannelText(int channel){
        // Returns "" when the channel has no row, which parsePhase reads as 0.
        TextView target = getSummaryView(channel);

        if(target != null){
            return target.getText().toString();
        }

        return "";
    }

    private TextView getSummaryView(int channel){
        // Maps a 1-based channel number to its summary view. Anything outside 1 to 16, or any call
        // before onCreateView, gives null, and callers treat that as no row.
        TextView target = null;

        switch(channel){
            case 16: target = summaryChannel16; break;
            case 15: target = summaryChannel15; break;
            case 14: target = summaryChannel14; break;
            case 13: target = summaryChannel13; break;
            case 12: target = summaryChannel12; break;
            case 11: target = summaryChannel11; break;
            case 10: target = summaryChannel10; break;
            case 9: target = summaryChannel9; break;
            case 8: target = summaryChannel8; break;
            case 7: target = summaryChannel7; break;
            case 6: target = summaryChannel6; break;
            case 5: target = summaryChannel5; break;
            case 4: target = summaryChannel4; break;
            case 3: target = summaryChannel3; break;
            case 2: target = summaryChannel2; break;
            case 1: target = summaryChannel1; break;
        }

        return target;
    }

    private int getChannelLabelRes(int channel){
        // Rows 16 to 13 take load-switch labels in FourChannel mode, matching applyChannelMode. An
        // unknown channel falls back to the unassigned string.
        switch(channel) {
            case 16: return ((channelMode == ControllerType.FourChannel) ? R.string.load_switch_A : R.string.sdlc_channel_16);
            case 15: return ((channelMode == ControllerType.FourChannel) ? R.string.load_switch_B : R.string.sdlc_channel_15);
            case 14: return ((channelMode == ControllerType.FourChannel) ? R.string.load_switch_C : R.string.sdlc_channel_14);
            case 13: return ((channelMode == ControllerType.FourChannel) ? R.string.load_switch_D : R.string.sdlc_channel_13);
            case 12: return R.string.sdlc_channel_12;
            case 11: return R.string.sdlc_channel_11;
            case 10: return R.string.sdlc_channel_10;
            case 9: return R.string.sdlc_channel_9;
            case 8: return R.string.sdlc_channel_8;
            case 7: return R.string.sdlc_channel_7;
            case 6: return R.string.sdlc_channel_6;
            case 5: return R.string.sdlc_channel_5;
            case 4: return R.string.sdlc_channel_4;
            case 3: return R.string.sdlc_channel_3;
            case 2: return R.string.sdlc_channel_2;
            case 1: return R.string.sdlc_channel_1;
        }
        return R.string.unassigned;
    }

    private String formatPhase(byte phase){
        // Locale.US keeps ASCII digits, so parsePhase can read the text back. Example: 7 gives
        // "Phase 7", and 0 gives the unassigned label.
        if(phase == 0) return getString(R.string.unassigned);
        return String.format(Locale.US, "Phase %d", phase);
    }

    private void showOptionPicker(final int position){
        Log.d(TAG, "ItemTapped: " + position);

        int defaultSelection = 0;
        // Preselects the option equal to the row's current text, the last one if several match.
        // Option 0 is preselected when none matches.
        for( int i = 0; i < phaseOptions.length; i += 1){
           if(phaseOptions[i].equals(getChannelText(position))) defaultSelection = i;
        }

        FragmentManager fm = getParentFragmentManager();
        // Registering again under the same key replaces the earlier listener, so only the most
        // recently tapped position gets the result. Passing this as the lifecycle owner ties the
        // listener to this fragment's lifecycle.
        fm.setFragmentResultListener("com.weldelio.eng.fieldserviceforinavigator.optionSelect", this, (requestKey, result) -> this.onOptionPicked(position, requestKey, result));
        OptionSelectDialog payDialog = OptionSelectDialog.newInstance(getChannelLabelRes(position), defaultSelection, phaseOptions, false);
        payDialog.show(fm, null);
    }

    private void onOptionPicked(final int position, String requestKey, Bundle result){
        applyPickedOption(position, result);
    }

    private void applyPickedOption(final int position, Bundle result){
        try {
            // Bundle.getInt reads a missing key as 0. An index outside phaseOptions throws and is
            // caught below, leaving every row unchanged.
            int resultOption = result.getInt("com.weldelio.eng.fieldserviceforinavigator.optionSelect.value");
            String selectedPhase = phaseOptions[resultOption];

            // Keeps a picked phase on a single row by first clearing the row that already shows
            // it. Example: with Phase 2 on row 3, picking Phase 2 for row 5 clears row 3 and then
            // sets row 5. Picking the phase a row already holds clears and resets that same row.
            int oldPosition = findChannelForPhase((byte)parsePhase(selectedPhase));

            if(oldPosition != 0)setChannelText(oldPosition, formatPhase((byte)0));

            setChannelText(position, selectedPhase);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Without this call onCreateOptionsMenu is not invoked, and the save item never appears.
        setHasOptionsMenu(true);
        View view = layoutInflater.inflate(R.layout.fragment_sdlc_channel_assignment, viewGroup, false);

        phaseOptions = getResources().getStringArray(R.array.phase_array);

        //Channel rows
        titleChannel16 = view.findViewById(R.id.text_title_channel_16);
        titleChannel15 = view.findViewById(R.id.text_title_channel_15);
        titleChannel14 = view.findViewById(R.id.text_title_channel_14);
        titleChannel13 = view.findViewById(R.id.text_title_channel_13);

        layoutChannel16 = view.findViewById(R.id.layout_channel_16);
        summaryChannel16 = view.findViewById(R.id.text_summary_channel_16);

        layoutChannel15 = view.findViewById(R.id.layout_channel_15);
        summaryChannel15 = view.findViewById(R.id.text_summary_channel_15);

        layoutChannel14 = view.findViewById(R.id.layout_channel_14);
        summaryChannel14 = view.findViewById(R.id.text_summary_channel_14);

        layoutChannel13 = view.findViewById(R.id.layout_channel_13);
        summaryChannel13 = view.findViewById(R.id.text_summary_channel_13);

        layoutChannel12 = view.findViewById(R.id.layout_channel_12);
        summaryChannel12 = view.findViewById(R.id.text_summary_channel_12);

        layoutChannel11 = view.findViewById(R.id.layout_channel_11);
        summaryChannel11 = view.findViewById(R.id.text_summary_channel_11);

        layoutChannel10 = view.findViewById(R.id.layout_channel_10);
        summaryChannel10 = view.findViewById(R.id.text_summary_channel_10);

        layoutChannel9 = view.findViewById(R.id.layout_channel_9);
        summaryChannel9 = view.findViewById(R.id.text_summary_channel_9);

        layoutChannel8 = view.findViewById(R.id.layout_channel_8);
        summaryChannel8 = view.findViewById(R.id.text_summary_channel_8);

        layoutChannel7 = view.findViewById(R.id.layout_channel_7);
        summaryChannel7 = view.findViewById(R.id.text_summary_channel_7);

        layoutChannel6 = view.findViewById(R.id.layout_channel_6);
        summaryChannel6 = view.findViewById(R.id.text_summary_channel_6);

        layoutChannel5 = view.findViewById(R.id.layout_channel_5);
        summaryChannel5 = view.findViewById(R.id.text_summary_channel_5);

        layoutChannel4 = view.findViewById(R.id.layout_channel_4);
        summaryChannel4 = view.findViewById(R.id.text_summary_channel_4);

        layoutChannel3 = view.findViewById(R.id.layout_channel_3);
        summaryChannel3 = view.findViewById(R.id.text_summary_channel_3);

        layoutChannel2 = view.findViewById(R.id.layout_channel_2);
        summaryChannel2 = view.findViewById(R.id.text_summary_channel_2);

        layoutChannel1 = view.findViewById(R.id.layout_channel_1);
        summaryChannel1 = view.findViewById(R.id.text_summary_channel_1);

        //Set OnClickListeners
        layoutChannel16.setOnClickListener(new ChannelClickListener(16));
        layoutChannel15.setOnClickListener(new ChannelClickListener(15));
        layoutChannel14.setOnClickListener(new ChannelClickListener(14));
        layoutChannel13.setOnClickListener(new ChannelClickListener(13));

        layoutChannel12.setOnClickListener(new ChannelClickListener(12));
        layoutChannel11.setOnClickListener(new ChannelClickListener(11));
        layoutChannel10.setOnClickListener(new ChannelClickListener(10));
        layoutChannel9.setOnClickListener(new ChannelClickListener(9));

        layoutChannel8.setOnClickListener(new ChannelClickListener(8));
        layoutChannel7.setOnClickListener(new ChannelClickListener(7));
        layoutChannel6.setOnClickListener(new ChannelClickListener(6));
        layoutChannel5.setOnClickListener(new ChannelClickListener(5));

        layoutChannel4.setOnClickListener(new ChannelClickListener(4));
        layoutChannel3.setOnClickListener(new ChannelClickListener(3));
        layoutChannel2.setOnClickListener(new ChannelClickListener(2));
        layoutChannel1.setOnClickListener(new ChannelClickListener(1));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onOptionsItemSelected");

        int selectedItemId = menuItem.getItemId();

        // Only the save item triggers an action. The method returns true for every item, reporting
        // each as handled here.
        if (selectedItemId == R.id.save){
            validateAndSave();
        }
        return true;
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

        // Starts disconnected so the rows stay disabled unless a device manager is found below.
        // Each resume reloads the maps from the device, which overwrites unsaved row edits for
        // every row the reply covers.
        setDisconnected(true);
        Bundle args = getArguments();

        if (args != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                device = binder.getService().getDeviceManager();
                if (device != null) setDisconnected(false);
            }
        }

        if(!busy) {
            requestSettings();
            // Runs right after the read is queued, before any reply arrives. It is reached only
            // when a device manager was found.
            applyChannelMode();
        }
    }

    @Override
    public String getSubtitle(){
        return "2-Wire";
    }
}
