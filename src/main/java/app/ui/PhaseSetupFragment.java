/*
 * Lets the user rename buttons on a wired device network and change their phase pairings, using a
 * DeviceManager taken from a Bluetooth LE service binder passed in the arguments. onResume gets
 * the session and asks for the available-phase bitmap; applyPhaseBitmap then builds or refreshes
 * the list adapter. The single menu item either saves or refreshes, depending on its title. Saving
 * sends name and phase transmissions for edited rows and then starts a refresh. A refresh requests
 * network info, reads each button one at a time through processNextPhase, applyPhaseReadback and
 * storePhaseResult, and finally asks for the bitmap again. The busy flag, currentIndex and
 * pendingName are shared across these callbacks, and UI work from bundle listeners is posted with
 * runOnUiThread.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceCommand;
import app.ble.DeviceManager;
import app.ble.Response;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.firmware.ButtonInfo;
import app.firmware.DeviceCallback;
import app.model.CallCode;
import app.model.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhaseSetupFragment extends BaseFragment implements PedCallListener, View.OnTouchListener {
    private static final String TAG = PhaseSetupFragment.class.getSimpleName();

    /**
     * The attaching activity, cast in onAttach. onSessionStart and onSessionEnd bracket each
     * device exchange, and onMessage shows per-button progress during a refresh.
     */
    private DeviceCallback busySpinner;
    private Menu menu;
    /**
     * Starts true and is cleared only in onResume once a DeviceManager is obtained. saveChanges,
     * sendPhaseSetting and requestPhaseBitmap return early while it is true.
     */
    private boolean busy = true;
    /**
     * updateMenuTitle changes the menu only when the requested mode differs from this value: true
     * means the save title, false the refresh title.
     */
    private boolean saveMode = true;
    private RecyclerView recyclerView;
    private PhaseSetupAdapter adapter;
    /**
     * The name sent for the PEDESTRIAN_62 node in the latest save. It becomes the button alias
     * only if the device reports success for that SetPbsName.
     */
    private String pendingName;
    private GestureDetectorCompat gestureDetector;

    /**
     * Position in session.getButtons() for the readback chain. It is reset to 0 in
     * onNetworkInfoReceived and advanced once per button, whether that button was read, skipped or
     * failed.
     */
    private int currentIndex = 0;

    /**
     * Null until onResume obtains it from the bound service, and fetched again on every resume.
     */
    private DeviceManager session;

    private void requestNetworkInfo() {
        PhaseSetupFragment self = this;
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(session.requestPlcNetworkInfo())
                .setListener(data -> self.onNetworkInfoReceived(data));
        session.enqueueBundle(bundle);
    }

    private void refreshPhases() {
        requestPhaseBitmap();
    }

    /**
     * Rows are compared index by index, so adapter.phases must hold at least as many entries as
     * session.getButtonList(). Nothing is sent until the whole loop finishes, so an invalid name
     * aborts the save even if earlier rows were already queued.
     */
    private void saveChanges() {
        if (busy) return;
        setSaveEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle();
        List<ButtonInfo> phases = session.getButtonList();
        // Stays true only when no name or phase change was queued. In that case nothing is sent
        // and the spinner is closed at once.
        boolean isMatch = true;

        for (int i = 0; i < phases.size(); ++i) {
            ButtonInfo button = phases.get(i);
            ButtonInfo option = adapter.phases.get(i);

            // An exception while comparing names, such as a null name, is printed, and the phase
            // check for the same row still runs.
            try {
                if (!button.getName().equals(option.getName())) {
                    if (!isValidName(option.getName())) {
                        // A changed name that fails isValidName aborts the save with a toast,
                        // unless the edited name is empty. For example, "ab" aborts, while "" is
                        // skipped and the loop continues.
                        if (option.getName().length() > 0) {
                            busySpinner.onSessionEnd();
                            setSaveEnabled(true);
                            Toast.makeText(getContext(), "Name is invalid. Make sure the name field is between 4 and 15 characters and only contains valid characters.\n(a-z A-Z 0-9 !@#%&()\\[\\]{}'`,.-_|~)", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        isMatch = false;
                        CallCode node = option.getLid();
                        bundle.addTransmission(session.requestSetPbsName(node, option.getName()));
                        // Only the PEDESTRIAN_62 node's new name is kept for the alias; a rename
                        // of any other node is sent without it.
                        if (node.matches(CallCode.PEDESTRIAN_62)) {
                            pendingName = option.getName();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Phases are compared as bytes, and the pairing request is addressed by the button's
            // raw serial number rather than by its Lid.
            if (button.getPhase() != option.getPhase()) {
                isMatch = false;
                byte number = option.getPhase();
                bundle.addTransmission(session.requestSetPhasePairing(option.getSerialNumber().getRaw(), number));
            }

            Log.d(TAG, String.format(Locale.US, "Lid(%d), Name(%s == %s), Phase(%d == %d)",
                    phases.get(i).getLid().getValue(),
                    phases.get(i).getName(),
                    adapter.phases.get(i).getName(),
                    phases.get(i).getPhase(),
                    adapter.phases.get(i).getPhase()
            ));
        }

        // The listener is attached before the match check, but it only fires when the bundle is
        // enqueued below.
        bundle.setListener(new TransmissionBundle.BundleCallback() {
            @Override
            public void onComplete(ArrayList<Response> data) {
                // Results are handled on the UI thread; if getActivity() returns null they are dropped.
                Activity ctx = getActivity();
                if (ctx != null) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleSaveResults(data);
                        }
                    });
                }
            }
        });

        if (isMatch) {
            busySpinner.onSessionEnd();
            setSaveEnabled(true);
        } else {
            session.enqueueBundle(bundle);
        }
    }

    private void setSaveEnabled(boolean state) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.save);
            if (item != null) {
                item.setEnabled(state);
            }
        }
    }

    /**
     * After the alias is applied, a full refresh starts. The spinner opened in onSaveButtonPressed
     * stays up until that chain ends in applyPhaseBitmap or in the missing-info branch of
     * onNetworkInfoReceived.
     */
    private void handleSaveResults(ArrayList<Response> results) {
        for(Response response: results){
            if (response.getType() == DeviceCommand.SetPbsName) {
                if (response.getId().matches(CallCode.PEDESTRIAN_62) && response.getResult() == StatusCode.Success){
                    session.setButtonAlias(pendingName);
                }
            }
        }
        requestNetworkInfo();
    }

    /**
     * Save is disabled whenever the fragment is busy and enabled when it is not.
     */
    private void setBusy(boolean state) {
        busy = state;
        setSaveEnabled(!state);
    }

    // Names must be 4 to 15 characters long and use only the allowed characters
    public static boolean isValidName(String name) {
        // The lookahead matches any string that contains a character outside the allowed set, and
        // the result is negated. For example, "Ped 1" passes because space and comma are in the
        // set, "Ped$1" fails on '$', "abc" fails at 3 characters and a 16-character name fails.
        return !name.matches("(?=.*[^a-zA-Z0-9!#%&'(), \\-.@\\[\\]_`{|}~]).*") && (name.length() > 3 && name.length() < 16);
    }

    /**
     * Only a flash-LED request is sent to the given address. The spinner started here is closed in
     * handleFlashLedResponse.
     */
    private void sendPhaseSetting(CallCode address) {
        if (busy) return;
        busySpinner.onSessionStart();
        setSaveEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(session.requestFlashLed(address))
                .setListener(new TransmissionBundle.BundleCallback() {
                    @Override
                    public void onComplete(ArrayList<Response> data) {
                        Activity ctx = getActivity();
                        if (ctx != null) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleFlashLedResponse(session.getFlashLedResult(data));
                                }
                            });
                        }
                    }
                });
        session.enqueueBundle(bundle);
    }

    /**
     * A failure is only logged; the spinner is closed and save is re-enabled either way.
     */
    private void handleFlashLedResponse(StatusCode result) {
        if (result != StatusCode.Success) {
            Log.d(TAG, "Flash LED Response failed.");
        }
        busySpinner.onSessionEnd();
        setSaveEnabled(true);
    }

    /**
     * Does not open the spinner itself. The callers in onResume and the refresh chain have already
     * started it, and applyPhaseBitmap closes it.
     */
    private void requestPhaseBitmap() {
        if (busy) return;
        setSaveEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle()
                .addTransmission(session.requestAvailPhases())
                .setListener(new TransmissionBundle.BundleCallback() {
                    @Override
                    public void onComplete(ArrayList<Response> data) {
                        Activity ctx = getActivity();
                        if (ctx != null) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyPhaseBitmap(session.parseAvailPhases(data));
                                }
                            });
                        }
                    }
                });
        session.enqueueBundle(bundle);
    }

    /**
     * On a null bitmap the spinner is still closed, but the list and the menu title are left
     * unchanged.
     */
    private void applyPhaseBitmap(byte[] availablePhases) {
        busySpinner.onSessionEnd();
        setSaveEnabled(true);
        if (availablePhases != null) {
            List<String> data = new ArrayList<>();
            // The "0" entry is always first, and one entry follows for each set position. For
            // example, a bitmap of {1,0,1} gives ["0","1","3"].
            data.add("0");
            // Each set entry marks phase (index + 1) as available
            for (int i = 0; i < availablePhases.length; ++i) {
                if (availablePhases[i] == 1) {
                    data.add(String.format(Locale.US, "%d", i + 1));
                }
            }
            // The adapter is built on the first bitmap, and again for a view made again (back from
            // the back stack); later loads replace its data in place.
            if (adapter == null || recyclerView.getAdapter() == null) {
                adapter = new PhaseSetupAdapter(getContext(), session.getButtonList(), data, this);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                adapter.notifyDataSetChanged();
            } else {
                adapter.setData(session.getButtonList(), data);
            }
            // After each load the item shows the refresh title. onError switches it back to save
            // when the edits differ from the device.
            updateMenuTitle(false);
        }
    }

    // Reads device data for each button in turn, then refreshes the phase list
    private void processNextPhase() {
        // If getActivity() returns null the chain stops here and currentIndex keeps its value.
        Activity ctx = getActivity();
        if (ctx != null) {
            List<ButtonInfo> buttons = session.getButtons();
            // A null or marked button is skipped by advancing and recursing synchronously, so a
            // run of skipped entries adds one stack frame per entry.
            if (currentIndex < buttons.size()) {
                ButtonInfo button = buttons.get(currentIndex);
                if (button != null && !button.isMarked()) {

                    // The progress message is posted because this method can run on the thread
                    // that delivers bundle results.
                    Runnable uiAction = () -> showPhaseProgress(button);
                    ctx.runOnUiThread(uiAction);
                    Log.d(TAG, "Pre: " + button.getName() + " = " + button.getModel().name());
                    TransmissionBundle bundle = new TransmissionBundle();
                    // Host device data and version are requested together, and both responses
                    // arrive in one list for applyPhaseReadback.
                    bundle.addTransmission(session.requestHostDeviceData(button.getLid()));
                    bundle.addTransmission(session.requestGetVersion(button.getLid()));
                    bundle.setListener(list -> applyPhaseReadback(button, list));
                    session.enqueueBundle(bundle);
                } else {
                    currentIndex++;
                    processNextPhase();
                }
            } else {
                // After the last button, refreshPhases runs on the UI thread. It requests the
                // bitmap whose handler finally closes the spinner.
                Runnable uiAction = () -> refreshPhases();
                ctx.runOnUiThread(uiAction);
            }
        }
    }

    /**
     * Uses the focused view's window token; nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        Activity ctx = getActivity();
        if (ctx != null) {
            InputMethodManager manager = ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE));
            if (manager != null) {
                View currentFocusedView = ctx.getWindow().getCurrentFocus();
                if (currentFocusedView != null) {
                    manager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                }
            }
        }
    }

    private void showPhaseProgress(ButtonInfo buttonInfo) {
        String msg = "";
        msg += "-- " + buttonInfo.getName() + " --";
        // With currentIndex 2 and five buttons, this shows "3/5".
        msg += "\n" + (currentIndex + 1) + "/" + session.getButtons().size();
        busySpinner.onMessage(msg);
    }

    /**
     * The manifest is parsed into the button's firmware info before the chain moves on to the next
     * button.
     */
    private void storePhaseResult(ButtonInfo button, ArrayList<Response> responses) {
        button.setFirmwareInfo(session.parseManifest(responses));
        currentIndex++;
        processNextPhase();
    }

    /**
     * The version is applied even if host data fails. A failure of applyHostDeviceData is logged,
     * the manifest step is skipped and the chain advances. Models other than iNav get a third
     * request for the manifest, while iNav advances at once.
     */
    private void applyPhaseReadback(ButtonInfo button, ArrayList<Response> responses) {
        Version version = session.parseVersionResponse(responses);
        if (version != null) {
            button.withFirmwareVersion(version);
        }

        if (session.applyHostDeviceData(responses)) {
            Log.d(TAG, "Post: " + button.getName() + " = " + button.getModel().name());
            if (button.getModel() != DeviceManager.DeviceModel.iNav) {
                TransmissionBundle bundle = new TransmissionBundle();
                bundle.addTransmission(session.requestManifest(button.getLid()));
                bundle.setListener(list -> storePhaseResult(button, list));
                session.enqueueBundle(bundle);
            } else {
                currentIndex++;
                processNextPhase();
            }
        } else {
            Log.d(TAG, "!!ERROR!! Post: " + button.getName() + " = " + button.getModel().name());
            currentIndex++;
            processNextPhase();
        }
    }

    /**
     * If no GetPlcNetworkInfo response is present, no readback happens and only the spinner and
     * save state are reset, on the UI thread.
     */
    private void onNetworkInfoReceived(ArrayList<Response> responses) {
        Response response = Response.findByType(DeviceCommand.GetPlcNetworkInfo, responses);
        if (response != null) {
            session.applyPlcNetworkInfo(response);
            currentIndex = 0;
            processNextPhase();
        } else {
            Activity ctx = getActivity();
            if (ctx != null) {
                ctx.runOnUiThread(() -> {
                    busySpinner.onSessionEnd();
                    setSaveEnabled(true);
                });
            }
        }
    }

    /**
     * The binder is stored under "BUNDLED_SERVICE" and read back under the same key in onResume.
     */
    public static PhaseSetupFragment newInstance(BluetoothLeService.LocalBinder serviceConnector) {
        PhaseSetupFragment fragment = new PhaseSetupFragment();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", serviceConnector);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The object returned by getActivity() must implement DeviceCallback, or attaching fails with a
            // ClassCastException.
            busySpinner = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BusySpinnerActivationListener.");
        }
    }

    /**
     * The item's current title picks the action: the refresh string triggers a full reload, and
     * any other title triggers a save. menu must already be set by onCreateOptionsMenu.
     */
    public void onSaveButtonPressed() {
        hideKeyboard();
        MenuItem item = menu.findItem(R.id.save);
        String title = item.getTitle().toString();
        String refresh = getResources().getString(R.string.menuText_refresh);

        if (title.equals(refresh)) {
            Log.d(TAG, "Refresh button pressed.");
            busySpinner.onSessionStart();
            requestNetworkInfo();
        } else {
            Log.d(TAG, "Save button pressed.");
            busySpinner.onSessionStart();
            saveChanges();
        }
    }

    /**
     * menu must be non-null whenever the requested mode differs from saveMode, since findItem is
     * called on it without a check.
     */
    public void updateMenuTitle(boolean mode) {
        if (mode != saveMode) {
            saveMode = mode;
            if (saveMode) {
                menu.findItem(R.id.save).setTitle(R.string.menuText_save);
            } else {
                menu.findItem(R.id.save).setTitle(R.string.menuText_refresh);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        this.menu = menu;
        // Save stays disabled until an exchange completes, or until onResume finds a session.
        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options menu is requested here, so onCreateOptionsMenu, which sets menu, runs only
        // after a view has been created.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_phase_setup, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        gestureDetector = new GestureDetectorCompat(getActivity(), new FocusTapListener());
        // Touches on the root view feed the gesture detector, which hides the keyboard on taps
        // outside focusable views.
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onOptionsItemSelected");
        if (menuItem.getItemId() == R.id.save) {
            onSaveButtonPressed();
        }
        // Returns true for every item, including ones other than save.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause();");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume();");
        // Busy is set before the lookup, so a resume without a binder, service or session leaves
        // all device actions blocked and save disabled.
        setBusy(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            BluetoothLeService.LocalBinder connector = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
            if (connector != null) {
                BluetoothLeService service = connector.getService();
                session = service.getDeviceManager();
                if (session != null) {
                    setBusy(false);
                }
            }
        }

        // The spinner opened here is closed by applyPhaseBitmap once the bitmap arrives.
        if (!busy) {
            busySpinner.onSessionStart();
            requestPhaseBitmap();
        }
    }

    @Override
    public void onDismiss() {
        hideKeyboard();
    }

    @Override
    public String getSubtitle() {
        return "2-Wire";
    }

    /**
     * A CallCode from the listener flashes that button's LED.
     */
    @Override
    public void onResult(CallCode result) {
        hideKeyboard();
        sendPhaseSetting(result);
    }

    /**
     * Recomputes whether the adapter's edits differ from the session list. For example, if one
     * row's phase differs, the item becomes save; if no row differs, it becomes refresh.
     */
    @Override
    public void onError() {
        boolean isMatch = true;
        List<ButtonInfo> phases = session.getButtonList();

        for (int i = 0; i < phases.size(); ++i) {
            ButtonInfo button = phases.get(i);
            ButtonInfo option = adapter.phases.get(i);

            if (!button.getName().equals(option.getName())) {
                isMatch = false;
                updateMenuTitle(true);
            }

            if (button.getPhase() != option.getPhase()) {
                isMatch = false;
                updateMenuTitle(true);
            }
        }

        if (isMatch) {
            updateMenuTitle(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the event still reaches other handlers after the detector sees it.
        v.performClick();
        gestureDetector.onTouchEvent(event);
        return false;
    }

    // Hides the keyboard when a tap lands outside every focusable view
    private class FocusTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "onSingleTapUp");

            Activity ctx = getActivity();
            if (ctx != null) {
                try {
                    // Acts only while an EditText has focus. Each focusable's on-screen bounds are
                    // compared with the raw tap position using strict inequalities. For example,
                    // for a view at left 100 with width 50, x must be above 100 and below 150, so
                    // a tap exactly on an edge counts as outside.
                    if (ctx.getCurrentFocus() instanceof EditText) {
                        int[] location = new int[2];
                        ViewGroup contentRoot = (ViewGroup) getActivity().findViewById(android.R.id.content);
                        View view = contentRoot.getChildAt(0);
                        ArrayList<View> buttons = view.getFocusables(View.FOCUSABLES_TOUCH_MODE);
                        boolean touchOutside = true;

                        for (int i = 0; i < buttons.size(); i++) {
                            View button = buttons.get(i);
                            button.getLocationOnScreen(location);
                            float x = e.getRawX();
                            float y = e.getRawY();
                            int buttonLeft = location[0];
                            int buttonTop = location[1];
                            if (e.getAction() == MotionEvent.ACTION_UP) {
                                if (x > buttonLeft && x < (buttonLeft + button.getWidth())) {
                                    if (y > buttonTop && y < (buttonTop + button.getHeight())) {
                                        touchOutside = false;
                                    }
                                }
                            }
                        }

                        if (touchOutside) {
                            hideKeyboard();
                        }
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "onSingleTapUp Exception: " + ex.getMessage());
                }
            }

            return true;
        }
    }
}
