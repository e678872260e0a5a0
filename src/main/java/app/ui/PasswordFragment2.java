/*
 * Lets the user change a device password, using fields for the current, new and retyped password,
 * a live strength meter, a mismatch warning and a save menu item. Saving runs two requests in
 * order through the DeviceManager taken from the bound BluetoothLeService. The first is a start
 * request carrying the current password; only if it succeeds is an end request sent carrying the
 * new password captured at the start. Responses arrive through bundle listeners and are posted to
 * the UI thread before they are handled. saveBlocked and pendingNewPassword keep the save item
 * disabled until a DeviceManager is known and while a change sequence is in flight.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import app.ble.DeviceManager;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.firmware.DeviceCallback;

import java.util.ArrayList;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link PasswordFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PasswordFragment2 extends BaseFragment implements View.OnTouchListener {
    private static final String tag = PasswordFragment2.class.getSimpleName();
    private GestureDetectorCompat gestureDetector;

    /**
     * These fields are bound in onCreateView, and every validation and request method reads them,
     * so none of those methods can run before the view exists.
     */
    private EditText retypePassword, currentPassword, newPassword;
    /**
     * This is set in onResume from the binder. verifyCurrentPassword returns early while
     * saveBlocked is true, and saveBlocked is cleared only once this value is non-null.
     */
    private DeviceManager passwordRepository;
    private View strengthSegment0, strengthSegment1, strengthSegment2, strengthSegment3;
    private TextView strengthText, strengthTitle, matchTitle;
    /**
     * This is the hosting activity, cast in onAttach. onSessionStart opens each change sequence,
     * and onSessionEnd is called both by the failure branch of the verify step and by the change
     * result handler.
     */
    private DeviceCallback busySpinnerListener;
    /**
     * This is stored in onCreateOptionsMenu; until then setSaveEnabled has no effect.
     */
    private Menu optionsMenu;
    /**
     * It starts true and is set again at each onResume before the DeviceManager lookup, so a save
     * sends nothing until a manager has been found.
     */
    private boolean saveBlocked = true;
    /**
     * New password captured when a change sequence starts; null while no sequence is pending.
     */
    private String pendingNewPassword;

    /**
     * Values run from no input to best. Only Empty, TooShort and Invalid make validateNewPassword
     * return false.
     */
    private enum PasswordStrength {
        Empty,
        Invalid,
        TooShort,
        Weak,
        Fair,
        Good,
        Strong
    }

    public PasswordFragment2() {
        // Required empty public constructor
    }

    /**
     * The binder travels in the arguments Bundle under BUNDLED_SERVICE and is read back in
     * onResume, which is the only place the DeviceManager is obtained.
     */
    public static PasswordFragment2 newInstance(BluetoothLeService.LocalBinder binder) {
        PasswordFragment2 fragment = new PasswordFragment2();
        Bundle args = new Bundle();
        args.putBinder("BUNDLED_SERVICE", binder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getSubtitle() {
        return "Password";
    }

    /**
     * Checks run in order and stop at the first failure, which shows a toast: the current password
     * must have at least 4 characters, then the new password must be valid and equal the retype.
     * For example, current "abc" moves focus to the current field. Current "abcd" with new "Abcd1"
     * and an empty retype shows the new-password toast.
     */
    private void attemptPasswordChange() {
        hideKeyboard();
        if (currentPassword.getText().length() >= 4) {
            if (validateNewPassword() && passwordsMatch()) {
                verifyCurrentPassword();
            }
            else {
                Toast.makeText(this.getContext(), "Enter a New Password.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            currentPassword.requestFocus();
            Toast.makeText(this.getContext(), "Enter a Current Password.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The lookup goes through the stored menu, so calls made before the menu exists, or when it
     * has no save item, change nothing.
     */
    private void setSaveEnabled(boolean enabled) {
        if (optionsMenu != null) {
            MenuItem saveMenuButton = optionsMenu.findItem(R.id.save);
            if (saveMenuButton != null) {
                saveMenuButton.setEnabled(enabled);
            }
        }
    }

    /**
     * Blocking also disables the save item, and unblocking enables it even when the fields are
     * empty; attemptPasswordChange still validates before anything is sent.
     */
    private void setSaveBlocked(boolean blocked) {
        saveBlocked = blocked;
        setSaveEnabled(!blocked);
    }

    /**
     * This second step runs only after the start request succeeds. It sends the new password
     * captured in verifyCurrentPassword, not the field's current text, so edits made while the
     * first request was pending are not sent.
     */
    private void submitNewPassword() {
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(passwordRepository.requestChangePasswordEnd(pendingNewPassword));
        bundle.setListener(responses -> onChangeResponse(responses));
        passwordRepository.enqueueBundle(bundle);
    }

    /**
     * The sequence ends here whatever the status: the pending password is cleared, the busy
     * spinner stops and save is re-enabled before the result is reported.
     */
    private void applyChangeResponse(StatusCode password) {
        pendingNewPassword = null;
        busySpinnerListener.onSessionEnd();
        setSaveEnabled(true);

        switch (password) {
            case Success:
                Toast.makeText(this.getContext(), "Password successfully changed.", Toast.LENGTH_SHORT).show();
                // Only success clears the fields; on failure they keep their text so the user can
                // correct it and retry.
                resetFields();
                break;
            case InvalidCurrentPassword:
                Toast.makeText(this.getContext(), "Old Password is incorrect", Toast.LENGTH_SHORT).show();
                break;
            case InvalidNewPassword:
                Toast.makeText(this.getContext(), "New password is invalid.", Toast.LENGTH_SHORT).show();
                break;
            default:
                // A status whose code is 7 gets the same message as InvalidCurrentPassword, and
                // any other status is shown by its enum name.
                if (password.getCode() == 7) {
                    Toast.makeText(this.getContext(), "Old Password is incorrect", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this.getContext(), "Error occurred (" + password.name() + ").", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * This is the first step of the change. It has no effect while saveBlocked is set, that is,
     * before onResume has found a DeviceManager.
     */
    private void verifyCurrentPassword() {
        if (saveBlocked) {
            return;
        }

        busySpinnerListener.onSessionStart();
        // The password is captured here because submitNewPassword runs later, from the response,
        // and must send the value validated now. A non-null value also stops the text watchers
        // from re-enabling save.
        pendingNewPassword = newPassword.getText().toString();
        setSaveEnabled(false);
        TransmissionBundle bundle = new TransmissionBundle();
        bundle.addTransmission(passwordRepository.requestChangePasswordStart(currentPassword.getText().toString()));
        // The listener receives the raw responses from the queue, and onVerifyResponse moves their
        // handling to the UI thread.
        bundle.setListener(responses -> onVerifyResponse(responses));
        passwordRepository.enqueueBundle(bundle);
    }

    /**
     * On success, the running spinner and disabled save carry over into the second request. On any
     * other status, the sequence ends here with the same cleanup as applyChangeResponse.
     */
    private void applyVerifyResponse(StatusCode password) {
        if (password == StatusCode.Success) {
            submitNewPassword();
        }
        else {
            pendingNewPassword = null;
            busySpinnerListener.onSessionEnd();
            setSaveEnabled(true);
            Toast.makeText(this.getContext(), "Error occurred (" + password.name() + ").", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a strength to the title text, the label and the number of visible bar segments. Empty,
     * Invalid and TooShort show none; Weak shows one, and each grade above it shows one more, up
     * to four for Strong. Empty also hides the title and label.
     */
    private void updateStrengthIndicator(PasswordStrength validity ) {
        Log.d(tag, "Password Validity: " + validity);
        switch (validity) {
            case Invalid:
                strengthTitle.setText(R.string.password_validity);
                strengthText.setText(R.string.password_validity_invalid);
                strengthTitle.setVisibility(View.VISIBLE);
                strengthText.setVisibility(View.VISIBLE);
                strengthSegment0.setVisibility(View.INVISIBLE);
                strengthSegment1.setVisibility(View.INVISIBLE);
                strengthSegment2.setVisibility(View.INVISIBLE);
                break;
            case TooShort:
                strengthTitle.setText(R.string.password_validity);
                strengthText.setText(R.string.password_validity_too_short);
                strengthTitle.setVisibility(View.VISIBLE);
                strengthText.setVisibility(View.VISIBLE);
                strengthSegment0.setVisibility(View.INVISIBLE);
                strengthSegment1.setVisibility(View.INVISIBLE);
                strengthSegment2.setVisibility(View.INVISIBLE);
                break;
            case Weak:
                strengthTitle.setText(R.string.password_strength);
                strengthText.setText(R.string.password_strength_0);
                strengthTitle.setVisibility(View.VISIBLE);
                strengthText.setVisibility(View.VISIBLE);
                strengthSegment0.setVisibility(View.VISIBLE);
                strengthSegment1.setVisibility(View.INVISIBLE);
                strengthSegment2.setVisibility(View.INVISIBLE);
                break;
            case Fair:
                strengthTitle.setText(R.string.password_strength);
                strengthText.setText(R.string.password_strength_1);
                strengthTitle.setVisibility(View.VISIBLE);
                strengthText.setVisibility(View.VISIBLE);
                strengthSegment0.setVisibility(View.VISIBLE);
                strengthSegment1.setVisibility(View.VISIBLE);
                strengthSegment2.setVisibility(View.INVISIBLE);
                break;
            case Good:
                strengthTitle.setText(R.string.password_strength);
                strengthText.setText(R.string.password_strength_2);
                strengthTitle.setVisibility(View.VISIBLE);
                strengthText.setVisibility(View.VISIBLE);
                strengthSegment0.setVisibility(View.VISIBLE);
                strengthSegment1.setVisibility(View.VISIBLE);
                strengthSegment2.setVisibility(View.VISIBLE);
                break;
            case Strong:
                strengthTitle.setText(R.string.password_strength);
                strengthText.setText(R.string.password_strength_3);
                strengthTitle.setVisibility(View.VISIBLE);
                strengthText.setVisibility(View.VISIBLE);
                strengthSegment0.setVisibility(View.VISIBLE);
                strengthSegment1.setVisibility(View.VISIBLE);
                strengthSegment2.setVisibility(View.VISIBLE);
                strengthSegment3.setVisibility(View.VISIBLE);
                // Strong returns here so the fourth segment stays visible. Every other case falls
                // through to the line after the switch, which hides it.
                return;
            case Empty:
                strengthTitle.setVisibility(View.INVISIBLE);
                strengthText.setVisibility(View.INVISIBLE);
                strengthSegment0.setVisibility(View.INVISIBLE);
                strengthSegment1.setVisibility(View.INVISIBLE);
                strengthSegment2.setVisibility(View.INVISIBLE);
                break;
        }
        strengthSegment3.setVisibility(View.INVISIBLE);
    }

    /**
     * As a side effect, this sets matchTitle. The mismatch warning shows only when the retype
     * field is non-empty and differs from the new password. An empty retype counts as no match but
     * hides the warning.
     */
    private boolean passwordsMatch() {
        boolean isMatch = false;
        if (retypePassword.getText().length() != 0 ) {
            if (newPassword.getText().toString().contentEquals(retypePassword.getText().toString())) {
                isMatch = true;
                matchTitle.setVisibility(View.INVISIBLE);
            }
            else {
                isMatch = false;
                matchTitle.setVisibility(View.VISIBLE);
            }
        }
        else {
            isMatch = false;
            matchTitle.setVisibility(View.INVISIBLE);
        }

        Log.d(tag, "PasswordMatch: " + isMatch);
        return isMatch;
    }

    /**
     * Grades the new password, refreshes the meter as a side effect, and returns true for Weak or
     * better. Each character-class check may overwrite the grade, and later checks outrank earlier
     * ones: one class gives Weak, two give Fair, three give Good and all four give Strong. After
     * that, illegal characters or a length over 17 force Invalid, and lengths 4 and 5 lower the
     * grade.
     */
    private boolean validateNewPassword() {
        PasswordStrength info = PasswordStrength.Invalid;
        String password = this.newPassword.getText().toString();
        if (password.length() > 0) {
            // Lengths 1 to 3 are TooShort and skip every class check.
            if (password.length() < 4) {
                info = PasswordStrength.TooShort;
            }
            else {
                // contains one set of allowed characters
                if (password.matches("(?=.*[a-z]).+")) /* any lower case letters */
                    info = PasswordStrength.Weak;
                if (password.matches("(?=.*[A-Z]).+")) /* any upper case letters */
                    info = PasswordStrength.Weak;
                if (password.matches("(?=.*[0-9]).+")) /* any digits */
                    info = PasswordStrength.Weak;

                // contains two sets of characters
                if (password.matches("(?=.*[a-z])(?=.*[A-Z]).+")) /* an upper case and a lower case */
                    info = PasswordStrength.Fair;
                if (password.matches("(?=.*[a-z])(?=.*[0-9]).+")) /* an lower case and a number */
                    info = PasswordStrength.Fair;
                if (password.matches("(?=.*[A-Z])(?=.*[0-9]).+")) /* an upper case and a number */
                    info = PasswordStrength.Fair;

                // Special characters count only when paired with another class. A password made
                // only of special characters, such as "!!!!", matches none of the single-class
                // checks and keeps its starting grade of Invalid.
                if (password.matches("(?=.*[a-z])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) /* a lower case and a special char */
                    info = PasswordStrength.Fair;
                if (password.matches("(?=.*[A-Z])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) /* an upper case and a special char */
                    info = PasswordStrength.Fair;
                if (password.matches("(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) /* number and special char */
                    info = PasswordStrength.Fair;
                // contains three sets of characters
                if (password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+")) /* lower case, upper case, number */
                    info = PasswordStrength.Good;
                if (password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) /* lower case, upper case, special */
                    info = PasswordStrength.Good;
                if (password.matches("(?=.*[a-z])(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) /* lower case, number, special */
                    info = PasswordStrength.Good;
                if (password.matches("(?=.*[A-Z])(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) /* upper case, number, special */
                    info = PasswordStrength.Good;

                // contains all four sets of characters
                if (password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) /* lower case, upper case, number, special */
                    info = PasswordStrength.Strong;

                // illegal characters
                if (password.matches("(?=.*[^a-zA-Z0-9!\"#$%&'()*+,-./:;<=>?@\\[\\]\\\\\\^_`{|}~]).*"))
                    info = PasswordStrength.Invalid; // illegal characters

                // This test and the illegal-character test above run after the class checks, so
                // either one overrides any grade. For example, an 18-character Strong password
                // becomes Invalid.
                if (password.length() > 17)
                    info = PasswordStrength.Invalid;

                // Length 4 lowers Fair, Good and Strong by one step and leaves Weak and Invalid as
                // they are. For example, "abc1" matches lower case and digit, so it grades Fair,
                // then becomes Weak here.
                if (password.length() == 4) {
                    switch (info) {
                        case Fair:      info = PasswordStrength.Weak; break;    // passwordLength == 4
                        case Good:      info = PasswordStrength.Fair; break;    // passwordLength == 4
                        case Strong:    info = PasswordStrength.Good; break;    // passwordLength == 4
                    }
                }

                // Length 5 lowers only Good and Strong. For example, "Abc1!" has all four classes,
                // so it grades Strong, and it ends as Good.
                if (password.length() == 5) {
                    switch (info) {
                        case Good:      info = PasswordStrength.Fair; break;    // passwordLength == 5
                        case Strong:    info = PasswordStrength.Good; break;    // passwordLength == 5
                    }
                }
            }
        }
        else {
            info = PasswordStrength.Empty;
        }

        updateStrengthIndicator(info);
        // Invalid here also covers illegal characters and lengths over 17, so only a grade from
        // Weak to Strong lets a save proceed.
        boolean isValid = (info != PasswordStrength.Empty && info != PasswordStrength.TooShort && info != PasswordStrength.Invalid);
        Log.d(tag, "PasswordValue: " + isValid);
        return isValid;
    }


    /**
     * Does nothing when the fragment has no activity, the input service is missing, or no view has
     * focus, because the window token comes from the focused view.
     */
    private void hideKeyboard() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getWindow().getCurrentFocus();

        if (view != null) {
            //Hide the keyboard
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clearing the new and retype fields also fires their text watchers. The final call recomputes
     * the save state, which for empty fields is always false.
     */
    private void resetFields() {
        this.currentPassword.setText("");
        this.newPassword.setText("");
        this.retypePassword.setText("");
        setSaveEnabled(validateNewPassword() && passwordsMatch());
    }

    /**
     * Runs on the UI thread, where the DeviceManager extracts the end-request status from the
     * response list.
     */
    private void onChangeResponseOnUi(ArrayList responses) {
        StatusCode password = passwordRepository.getChangePasswordEndResult(responses);
        applyChangeResponse(password);
    }

    /**
     * Called with the queue's responses and posts their handling to the UI thread. When the
     * fragment has no activity, the response is not handled.
     */
    private void onChangeResponse(ArrayList responses) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onChangeResponseOnUi(responses));
        }
    }

    /**
     * Runs on the UI thread, where the DeviceManager extracts the start-request status from the
     * response list.
     */
    private void onVerifyResponseOnUi(ArrayList responses) {
        StatusCode password = passwordRepository.getChangePasswordStartResult(responses);
        applyVerifyResponse(password);
    }

    private void onVerifyResponse(ArrayList responses) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> onVerifyResponseOnUi(responses));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement DeviceCallback; otherwise attaching fails with a
        // ClassCastException whose message includes the context.
        try {
            busySpinnerListener = (DeviceCallback) getActivity();
        }catch (ClassCastException ignore){
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_save_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is stored so setSaveEnabled can reach the save item later, and save is disabled
        // as the menu is created.
        optionsMenu = menu;
        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_password, container, false);
        currentPassword = view.findViewById(R.id.text_current_password);
        newPassword = view.findViewById(R.id.text_new_password);
        retypePassword = view.findViewById(R.id.text_retype_password);
        strengthSegment0 = view.findViewById(R.id.view_password_strength_0);
        strengthSegment1 = view.findViewById(R.id.view_password_strength_1);
        strengthSegment2 = view.findViewById(R.id.view_password_strength_2);
        strengthSegment3 = view.findViewById(R.id.view_password_strength_3);
        strengthText = view.findViewById(R.id.text_password_strength);
        strengthTitle = view.findViewById(R.id.text_title_password_strength);
        matchTitle = view.findViewById(R.id.text_title_password_match);

        // Touches on the root view feed a gesture detector, so a tap outside the text fields can
        // hide the keyboard.
        gestureDetector = new GestureDetectorCompat(getActivity(), new TouchOutsideListener());
        view.setOnTouchListener(this);

        // Each edit revalidates both fields, which updates the meter and the match warning, and
        // enables save only when no change sequence is pending.
        newPassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setSaveEnabled(validateNewPassword() && passwordsMatch() && pendingNewPassword == null);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        // This uses the same rule as the new-password watcher, so editing either field keeps the
        // save state current.
        retypePassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setSaveEnabled(validateNewPassword() && passwordsMatch() && pendingNewPassword == null);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected");
        if (item.getItemId() == R.id.save) {
            attemptPasswordChange();
        }
        // Every item is reported as handled, including items other than save.
        return true;
    }

    @Override
    public void onPause() {
        Log.d(tag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume");
        super.onResume();
        // Order matters here. Save is blocked and the fields cleared before the DeviceManager
        // lookup, and only a non-null manager unblocks save. If the arguments, the binder or the
        // manager is missing, save stays blocked.
        setSaveBlocked(true);
        resetFields();

        Bundle args = getArguments();
        if (args != null) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) args.getBinder("BUNDLED_SERVICE");
            if (binder != null) {
                passwordRepository = binder.getService().getDeviceManager();
                if (passwordRepository != null) {
                    setSaveBlocked(false);
                }
            }
        }
        // Focus and the soft keyboard go to the current-password field, which is the first one
        // attemptPasswordChange checks.
        currentPassword.requestFocus();

        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.showSoftInput(currentPassword, 0);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.performClick();
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false leaves the touch unconsumed after the gesture detector has seen it.
        return false;
    }

    // Hides the keyboard when a tap lands outside every focusable view
    private class TouchOutsideListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown lets the detector go on to report onSingleTapUp for the same
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) { return true; }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d(tag, "onSingleTapUp");

            try {
                // Acts only when a text field has focus; otherwise this tap has no keyboard to
                // hide.
                if (!(requireActivity().getCurrentFocus() instanceof EditText)) {
                    return true;
                }

                // Collects the focusable views of the activity's content root and compares the
                // tap's screen coordinates with each view's on-screen bounds. The bounds are
                // exclusive, so a tap exactly on an edge counts as outside. For example, a view at
                // (100, 200) sized 300x50 contains a tap at (150, 220) but not one at (100, 220).
                View rootView = ((ViewGroup) requireActivity().findViewById(android.R.id.content)).getChildAt(0);
                ArrayList<View> allViews = rootView.getFocusables(View.FOCUS_FORWARD);

                boolean outsideClick = true;
                for (int i = 0; i < allViews.size(); i++) {
                    View v = allViews.get(i);
                    int[] pos = new int[2];
                    v.getLocationOnScreen(pos);
                    float x = event.getRawX();
                    float y = event.getRawY();

                    // The bounds test runs only for ACTION_UP events; for any other action,
                    // outsideClick stays true.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (x > pos[0] && x < pos[0] + v.getWidth() && y > pos[1] && y < pos[1] + v.getHeight()) {
                            outsideClick = false;
                        }
                    }
                }

                if (outsideClick) {
                    // Remove Keyboard
                    hideKeyboard();
                }
            } catch (Exception e) {
                // Any exception, including requireActivity failing after the fragment is detached,
                // is logged, and the tap is still reported as handled.
                Log.d(tag, "onSingleTapUp Exception: " + e.getMessage());
            }
            return true;
        }
    }
}
