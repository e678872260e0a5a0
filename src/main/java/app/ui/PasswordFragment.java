/*
 * Screen for changing a device password: three text fields feed a local strength and match check
 * that switches a single save menu item on and off, and saving runs a two-request exchange through
 * a DeviceManager taken from the service binder in the fragment arguments. A save first sends the
 * current password in a start request, and only a Success reply leads to a second request carrying
 * the new password held in pendingNewPassword. The reply to that second request ends the sequence.
 * Replies come back through bundle listeners and are moved to the UI thread before they are
 * handled. Save availability combines two inputs: the text checks, and saveDisabled, which stays
 * true while no device manager is available and overrides the checks. Taps outside every focusable
 * view hide the soft keyboard.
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

import app.ble.DeviceManager;
import app.ble.StatusCode;
import app.ble.TransmissionBundle;
import app.firmware.DeviceCallback;

import com.weldelio.eng.fieldserviceforinavigator.service.BluetoothLeService;
import com.weldelio.eng.polarafieldservice.R;

import java.util.ArrayList;

public class PasswordFragment extends BaseFragment implements View.OnTouchListener {

	/**
	 * Ordered levels computed by isPasswordValid. Empty, Invalid and TooShort block saving. Weak
	 * through Strong each light one more of the four strength bars, from one bar for Weak to all
	 * four for Strong.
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
	
	private EditText currentPasswordField, newPasswordField, retypePasswordField;
	private View strengthBar0, strengthBar1, strengthBar2, strengthBar3;
	private TextView strengthTitle, strengthText, matchTitle;
	private Menu menu;
	/**
	 * Starts true so the save item stays off until onResume finds a device manager.
	 */
	private boolean saveDisabled = true;
	private GestureDetectorCompat gestureDetector;

    /**
     * Stores the binder under "BUNDLED_SERVICE", the key onResume reads back. A fragment built
     * without these arguments never gets a device manager and keeps saving disabled.
     */
    public static PasswordFragment newInstance(BluetoothLeService.LocalBinder service) {
        Bundle  bundle  = new Bundle();
                bundle.putBinder("BUNDLED_SERVICE", service);
        PasswordFragment fragment = new PasswordFragment();
                        fragment.setArguments(bundle);
        return fragment;
    }

    // inflates the menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_save_button, menu);
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is kept so setSaveEnabled can find the save item later; until this runs, menu
		// is null and setSaveEnabled does nothing.
		this.menu = menu;
		
		setSaveEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// tell the activity that the fragment has its own options
		setHasOptionsMenu(true);

		// inflate the fragment screen
		View view = inflater.inflate(R.layout.fragment_mx_pbs_password, container, false);
			 currentPasswordField =  view.findViewById(R.id.text_current_password);
			 newPasswordField     =  view.findViewById(R.id.text_new_password);
			 retypePasswordField  =  view.findViewById(R.id.text_retype_password);
			 strengthBar0         =  view.findViewById(R.id.view_password_strength_0);
		     strengthBar1         =  view.findViewById(R.id.view_password_strength_1);
		     strengthBar2         =  view.findViewById(R.id.view_password_strength_2);
		     strengthBar3         =  view.findViewById(R.id.view_password_strength_3);
			 strengthText         =  view.findViewById(R.id.text_password_strength);
			 strengthTitle        =  view.findViewById(R.id.text_title_password_strength);
			 matchTitle           =  view.findViewById(R.id.text_title_password_match);
		// The detector and the touch listener on the root view let taps on the background reach
		// TapListener.
		gestureDetector = new GestureDetectorCompat(getActivity(), new TapListener());

		view.setOnTouchListener(this);

		newPasswordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// isPasswordValid runs first and also refreshes the strength views.
				// passwordsMatch, which updates the mismatch label, is only called when the new
				// password is valid. A non-null pendingNewPassword keeps save off while an
				// exchange is running, so typing cannot re-enable it.
				setSaveEnabled(isPasswordValid() ? passwordsMatch() && pendingNewPassword == null : false);
			}
		});
		retypePasswordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as the new-password watcher, so editing either field re-evaluates
				// save.
				setSaveEnabled(isPasswordValid() ? passwordsMatch() && pendingNewPassword == null : false);
			}
		});
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

		if (item.getItemId() == R.id.save) {
			attemptSave();
		}
		// Returns true for every item, not only save, so every selection counts as handled here.
		return true;
	}


	@Override
	public void onPause() {
		super.onPause();
        Log.d(TAG, "onPause();");

	}


	@Override
	public void onResume() {
        Log.d(TAG, "onResume");

		super.onResume();
		
		// Saving is blocked and the fields are cleared first. The setText calls inside resetFields
		// fire the text watchers. Saving is unblocked only when the binder and its device manager
		// are both present.
		setSaveDisabled(true);
		resetFields();

		Bundle bundle = getArguments();
		if (bundle != null) {
			BluetoothLeService.LocalBinder ble = (BluetoothLeService.LocalBinder) bundle.getBinder("BUNDLED_SERVICE");
			if (ble != null) {
				passwordManager = ble.getService().getDeviceManager();
				if (passwordManager != null) {
					// Passing false here turns the save item on even though the fields were just
					// emptied; attemptSave checks the fields again before anything is sent.
					setSaveDisabled(false);
				}
			}
		}
		
		// Focus and the soft keyboard go to the current-password field, the first one the user
		// fills.
		currentPasswordField.requestFocus();
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(currentPasswordField, 0);
			}
		}
	}


	@Override
	public String getSubtitle() {
		return "Password";
	}

	/**
	 * The current password needs at least 4 characters before the new ones are checked. For
	 * example, "abc" (3 characters) refocuses that field and shows a toast. A valid, matching new
	 * password then starts the exchange.
	 */
	private void attemptSave() {
		hideKeyboard();

		if(currentPasswordField.getText().length() >= 4) {
			if (isPasswordValid() && passwordsMatch()) {
				verifyCurrentPassword();
			} else {
				Toast.makeText(getContext(), "Enter a New Password.", Toast.LENGTH_SHORT).show();
			}
		} else {
			currentPasswordField.requestFocus();
			Toast.makeText(getContext(), "Enter a Current Password.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The effective state is enabled && !saveDisabled. For example, enabled true with saveDisabled
	 * true leaves the item off. Does nothing before the menu exists or if it has no save item.
	 */
	private void setSaveEnabled(final boolean enabled) {
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.save);
			if (item != null) {
				item.setEnabled(enabled && !saveDisabled);
			}
		}
	}

	/**
	 * Records the block flag and pushes the matching state to the menu item at once.
	 */
	private void setSaveDisabled(final boolean disabled) {
		saveDisabled = disabled;
		setSaveEnabled(!saveDisabled);
	}

	/**
	 * The host activity, cast in onAttach. It shows the busy spinner when an exchange starts and
	 * hides it when the exchange ends.
	 */
	private DeviceCallback busyListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        try {
            // Attaching to an activity that does not implement DeviceCallback fails with a
            // ClassCastException.
            busyListener = (DeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement BusySpinnerActivationListener.");
        }
	}

	private static final String TAG = PasswordFragment.class.getSimpleName();

	/**
	 * New password captured when a change sequence starts; null while no sequence is pending.
	 */
	private String pendingNewPassword;

	// request to save the new password
	private void sendNewPassword() {
		// Sends the password captured when the sequence started, not the field's current text, so
		// edits made during the exchange do not change what is sent.
		TransmissionBundle transmissionList = new TransmissionBundle()
			.addTransmission(
				passwordManager.requestChangePasswordEnd(pendingNewPassword)
			)
			.setListener(list -> onChangeResponse(list));
		passwordManager.enqueueBundle(transmissionList);
	}

	/**
	 * Ends the sequence on any outcome: it clears the pending password, hides the spinner and
	 * re-enables save, still subject to saveDisabled.
	 */
	private void handleChangeResult(StatusCode status) {
		pendingNewPassword = null;
		busyListener.hideBusySpinner();

		setSaveEnabled(true);
		Toast t = null;
		switch (status) {
			case Success:
				Toast.makeText(getContext(), "Password successfully changed.", Toast.LENGTH_SHORT).show();
				// resetFields runs after setSaveEnabled(true), so on success the empty fields
				// switch save back off.
				resetFields();
				break;
			// A wrong current password and a failed logon get the same message.
			case InvalidCurrentPassword:
			case LogonFailed:
				t = Toast.makeText(getContext(), "Old Password is incorrect", Toast.LENGTH_SHORT);
				break;
			case InvalidNewPassword:
				t = Toast.makeText(getContext(), "New password is invalid.", Toast.LENGTH_SHORT);
				break;
			default:
				// A status whose code is 7 also gets the wrong-old-password message. Every other
				// status shows its enum name.
				if (status.getCode() == 7) {
					t = Toast.makeText(getContext(), "Old Password is incorrect", Toast.LENGTH_SHORT);
				} else {
					String msg = "Error occurred (" + status.name() + ").";
					t = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
					break;
				}
				break;
		}

		if (t != null) {
			t.show();
		}
	}

	// request to begin changing the password
	private void verifyCurrentPassword() {

		// With no device manager, nothing is sent and no spinner is shown.
		if (saveDisabled) {
			return;
		}

		busyListener.showBusySpinner();
		setSaveEnabled(false);
		// Captured before the request goes out. It marks the sequence as pending, which also stops
		// the text watchers from re-enabling save.
		pendingNewPassword = newPasswordField.getText().toString();

		TransmissionBundle transmissionList = new TransmissionBundle()
			.addTransmission(
				passwordManager.requestChangePasswordStart(currentPasswordField.getText().toString())
			)
			.setListener(list -> onVerifyResponse(list));
		passwordManager.enqueueBundle(transmissionList);
	}

	/**
	 * On Success this chains straight into the second request and keeps the spinner and the
	 * pending password. Any other status ends the sequence the same way handleChangeResult does,
	 * with a generic message.
	 */
	private void handleVerifyResult(StatusCode status) {
		if (status == StatusCode.Success) {
			sendNewPassword();
		} else {
			pendingNewPassword = null;
			busyListener.hideBusySpinner();

			setSaveEnabled(true);
			String msg = "Error occurred (" + status.name() + ").";
			Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Set in onResume. saveDisabled becomes false only after this is non-null, which keeps
	 * verifyCurrentPassword from using it while it is null.
	 */
	private DeviceManager passwordManager;

	private void showPasswordStrength(PasswordStrength strength) {
		Log.d(TAG, "Password Validity: " + strength);

		// Empty hides everything. Invalid and TooShort show the validity title and message with no
		// bars. Weak through Strong show the strength title and bars from 0 upward.
		switch (strength) {
			case Empty:
				strengthTitle.setVisibility(View.INVISIBLE);
				strengthText.setVisibility(View.INVISIBLE);
				strengthBar0.setVisibility(View.INVISIBLE);
				strengthBar1.setVisibility(View.INVISIBLE);
				strengthBar2.setVisibility(View.INVISIBLE);
				strengthBar3.setVisibility(View.INVISIBLE);
				break;
			case Invalid:
				strengthTitle.setText(R.string.password_validity);
				strengthText.setText(R.string.password_validity_invalid);
				strengthTitle.setVisibility(View.VISIBLE);
				strengthText.setVisibility(View.VISIBLE);
				strengthBar0.setVisibility(View.INVISIBLE);
				strengthBar1.setVisibility(View.INVISIBLE);
				strengthBar2.setVisibility(View.INVISIBLE);
				strengthBar3.setVisibility(View.INVISIBLE);
				break;
			case TooShort:
				strengthTitle.setText(R.string.password_validity);
				strengthText.setText(R.string.password_validity_too_short);
				strengthTitle.setVisibility(View.VISIBLE);
				strengthText.setVisibility(View.VISIBLE);
				strengthBar0.setVisibility(View.INVISIBLE);
				strengthBar1.setVisibility(View.INVISIBLE);
				strengthBar2.setVisibility(View.INVISIBLE);
				strengthBar3.setVisibility(View.INVISIBLE);
				break;
			case Weak:
				strengthTitle.setText(R.string.password_strength);
				strengthText.setText(R.string.password_strength_0);
				strengthTitle.setVisibility(View.VISIBLE);
				strengthText.setVisibility(View.VISIBLE);
				strengthBar0.setVisibility(View.VISIBLE);
				strengthBar1.setVisibility(View.INVISIBLE);
				strengthBar2.setVisibility(View.INVISIBLE);
				strengthBar3.setVisibility(View.INVISIBLE);
				break;
			case Fair:
				strengthTitle.setText(R.string.password_strength);
				strengthText.setText(R.string.password_strength_1);
				strengthTitle.setVisibility(View.VISIBLE);
				strengthText.setVisibility(View.VISIBLE);
				strengthBar0.setVisibility(View.VISIBLE);
				strengthBar1.setVisibility(View.VISIBLE);
				strengthBar2.setVisibility(View.INVISIBLE);
				strengthBar3.setVisibility(View.INVISIBLE);
				break;
			case Good:
				strengthTitle.setText(R.string.password_strength);
				strengthText.setText(R.string.password_strength_2);
				strengthTitle.setVisibility(View.VISIBLE);
				strengthText.setVisibility(View.VISIBLE);
				strengthBar0.setVisibility(View.VISIBLE);
				strengthBar1.setVisibility(View.VISIBLE);
				strengthBar2.setVisibility(View.VISIBLE);
				strengthBar3.setVisibility(View.INVISIBLE);
				break;
			case Strong:
				strengthTitle.setText(R.string.password_strength);
				strengthText.setText(R.string.password_strength_3);
				strengthTitle.setVisibility(View.VISIBLE);
				strengthText.setVisibility(View.VISIBLE);
				strengthBar0.setVisibility(View.VISIBLE);
				strengthBar1.setVisibility(View.VISIBLE);
				strengthBar2.setVisibility(View.VISIBLE);
				strengthBar3.setVisibility(View.VISIBLE);
				break;
		}

	}

	/**
	 * Returns false while the retype field is empty and hides the label in that case. Otherwise it
	 * compares exactly, case included. For example, "Abc1" against "abc1" shows the mismatch label
	 * and returns false.
	 */
	private boolean passwordsMatch() {
		boolean match = false;

		if (retypePasswordField.getText().length() != 0) {
			if (newPasswordField.getText().toString().contentEquals(retypePasswordField.getText().toString())) {
				match = true;
				matchTitle.setVisibility(View.INVISIBLE);
			} else {
				matchTitle.setVisibility(View.VISIBLE);
			}
		} else {
			matchTitle.setVisibility(View.INVISIBLE);
		}

		if (match) {
			Log.d(TAG, "PasswordMatch: true");
			return true;
		} else {
			Log.d(TAG, "PasswordMatch: false");
			return false;
		}
	}

	private boolean isPasswordValid() {
		// Starts at Invalid, so a password of 4 or more characters that matches none of the checks
		// stays Invalid. For example, "!!!!" contains punctuation only, and punctuation counts
		// only together with another class.
		PasswordStrength validity = PasswordStrength.Invalid;
		String password = newPasswordField.getText().toString();

		if (password.length() > 0) {
			if (password.length() < 4) {
				validity = PasswordStrength.TooShort;
			} else {
				// Later checks overwrite earlier ones, so the result follows how many of the four
				// classes are present: lowercase, uppercase, digit and listed punctuation. One
				// class gives Weak, two give Fair, three give Good and four give Strong.
				if (password.matches("(?=.*[a-z]).+")) {
					validity = PasswordStrength.Weak;
				}
				if (password.matches("(?=.*[A-Z]).+")) {
					validity = PasswordStrength.Weak;
				}
				if (password.matches("(?=.*[0-9]).+")) {
					validity = PasswordStrength.Weak;
				}

				if (password.matches("(?=.*[a-z])(?=.*[A-Z]).+")) {
					validity = PasswordStrength.Fair;
				}
				if (password.matches("(?=.*[a-z])(?=.*[0-9]).+")) {
					validity = PasswordStrength.Fair;
				}
				if (password.matches("(?=.*[A-Z])(?=.*[0-9]).+")) {
					validity = PasswordStrength.Fair;
				}

				if (password.matches("(?=.*[a-z])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) {
					validity = PasswordStrength.Fair;
				}
				if (password.matches("(?=.*[A-Z])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) {
					validity = PasswordStrength.Fair;
				}
				if (password.matches("(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) {
					validity = PasswordStrength.Fair;
				}

				if (password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+")) {
					validity = PasswordStrength.Good;
				}
				if (password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) {
					validity = PasswordStrength.Good;
				}
				if (password.matches("(?=.*[a-z])(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) {
					validity = PasswordStrength.Good;
				}
				if (password.matches("(?=.*[A-Z])(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) {
					validity = PasswordStrength.Good;
				}

				if (password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[!\"#$%&'()*+,-./:;<=>?@\\[\\\\\\]^_`{|}~]).+")) {
					validity = PasswordStrength.Strong;
				}

				// Any character outside letters, digits and the listed punctuation, such as a
				// space, makes the password Invalid whatever its classes.
				if (password.matches("(?=.*[^a-zA-Z0-9!\"#$%&'()*+,-./:;<=>?@\\[\\]\\\\\\^_`{|}~]).*")) {
					validity = PasswordStrength.Invalid;
				}

				// Together with the length check above, valid passwords are 4 to 17 characters
				// long.
				if (password.length() > 17) {
					validity = PasswordStrength.Invalid;
				}

				// Short passwords lose a level. At length 4, Fair, Good and Strong each drop one
				// step; at length 5, only Good and Strong drop. For example, "aB3!" has all four
				// classes but scores Good, and "aB3!x" also scores Good.
				if (password.length() == 4) {
					if (validity == PasswordStrength.Fair) {
						validity = PasswordStrength.Weak;
					} else if (validity == PasswordStrength.Good) {
						validity = PasswordStrength.Fair;
					} else if (validity == PasswordStrength.Strong) {
						validity = PasswordStrength.Good;
					}
				}

				if (password.length() == 5) {
					if (validity == PasswordStrength.Good) {
						validity = PasswordStrength.Fair;
					} else if (validity == PasswordStrength.Strong) {
						validity = PasswordStrength.Good;
					}
				}

			}
		} else {
			validity = PasswordStrength.Empty;
		}

		showPasswordStrength(validity);

		// Weak or better counts as valid.
		boolean valid = validity != PasswordStrength.Empty && validity != PasswordStrength.TooShort && validity != PasswordStrength.Invalid;
		Log.d(TAG, "PasswordValue: " + valid);
		return valid;
	}

	// handles the reply to the request that begins a password change
	private void processVerifyResult(ArrayList results) {
		handleVerifyResult(passwordManager.getChangePasswordStartResult(results));
	}

	private void onVerifyResponse(final ArrayList results) {
		Activity activity = getActivity();
		if (activity != null) {
			// The reply is handled on the UI thread. If the fragment has no activity, the reply is
			// dropped, and the spinner and pending password stay as they were.
			activity.runOnUiThread(() -> processVerifyResult(results));
		}
	}

	private void processChangeResult(ArrayList results) {
		handleChangeResult(passwordManager.getChangePasswordEndResult(results));
	}

	/**
	 * The same UI-thread handoff as onVerifyResponse, for the reply to the second request.
	 */
	private void onChangeResponse(final ArrayList results) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> processChangeResult(results));
		}
	}

	/**
	 * Hides the keyboard from whichever view has window focus. Does nothing if no view is focused.
	 */
	private void hideKeyboard() {
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				View v = activity.getWindow().getCurrentFocus();
				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Each setText fires the text watchers. The last line then bases save on the empty fields: the
	 * empty new password is not valid, so save goes off and the strength views are hidden.
	 */
	private void resetFields() {
		currentPasswordField.setText("");
		newPasswordField.setText("");
		retypePasswordField.setText("");
		setSaveEnabled(isPasswordValid() ? passwordsMatch() : false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.performClick();  // This is needed for accessibility
		gestureDetector.onTouchEvent(event);
		// Returning false leaves the event unconsumed by this listener.
		return false;
	}

	/**
	 * onDown returns true so the detector keeps tracking the gesture and can report the tap up.
	 */
	private class TapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			Log.d(TAG, "onSingleTapUp");

			// log the exception if the handler fails
			try {
				boolean closeKeyboard = true;

				Activity activity = getActivity();
				// Runs only while a text field has focus. It collects the touch-mode focusables
				// under the content view's first child and tests whether the raw tap point lies
				// strictly inside any of them on screen. For example, a view at (100,200) sized
				// 300x50 spans x 100 to 400 and y 200 to 250, so a tap at (150,220) keeps the
				// keyboard open.
				if (activity != null && activity.getCurrentFocus() instanceof EditText) {
					int[] location = new int[2];

					ViewGroup v = (ViewGroup) activity.findViewById(android.R.id.content);
					ArrayList<View> views = v.getChildAt(0).getFocusables(View.FOCUSABLES_TOUCH_MODE);

					for (int i = 0; i < views.size(); i++) {
						View v1 = views.get(i);
						v1.getLocationOnScreen(location);

						float x = event.getRawX();
						float y = event.getRawY();

						int vwLeft = location[0];
						int vwTop = location[1];
						int vwRight = location[0] + v1.getWidth();
						int vwBottom = location[1] + v1.getHeight();

						// The event passed to onSingleTapUp is the up event, which the action
						// check expects.
						if (event.getAction() == MotionEvent.ACTION_UP && x > vwLeft && x < vwRight && y > vwTop && y < vwBottom) {
							closeKeyboard = false;
						}
					}

					if (closeKeyboard) {
						hideKeyboard();
					}

				}
			} catch (Exception e) {
				// Failures are only logged, and the tap is still reported as handled.
				Log.d(TAG, "onSingleTapUp Exception: " + e.getMessage());
			}
			return true;
		}
	}
}
