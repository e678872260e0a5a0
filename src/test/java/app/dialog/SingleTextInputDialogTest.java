/*
 * Exercises SingleTextInputDialog under Robolectric in two ways. One test shows a long-range
 * dialog and checks that its OK button follows whether the typed text lies within 0..255, and that
 * a confirmed value reaches the fragment result listener. The other shows the unit-name and
 * IP-address kinds and calls isValid directly. Showing goes through the fragment manager, so the
 * main looper must be idled before the dialog and its views exist.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleTextInputDialogTest {
    /**
     * The fragment result key the dialog posts under; the typed text is read back from the bundle
     * under this key plus ".filename".
     */
    private static final String KEY = "com.weldelio.eng.fieldserviceforinavigator.singleTextInput";

    @Test
    public void intervalOutsideRangeCannotBeConfirmedAndValueInRangeIsSent() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Bundle[] result = new Bundle[1];
        // A one-element array lets the lambda store the bundle it receives; it stays null until
        // the positive button is pressed.
        fm.setFragmentResultListener(KEY, activity, (key, bundle) -> result[0] = bundle);

        SingleTextInputDialog dialog = SingleTextInputDialog.newInstanceWithLongRange(R.string.counter_logging, "5", 0, 255);
        dialog.show(fm, null);
        // show() only commits a transaction; idling the main looper runs it, so getDialog()
        // returns the created dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        EditText input = shown.findViewById(R.id.text_filename);

        // 256 is one past the upper bound of 255 and the empty string holds no number, so both
        // keep OK disabled; 255 is the inclusive upper end and enables it.
        input.setText("256");
        assertFalse(shown.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("");
        assertFalse(shown.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("255");
        assertTrue(shown.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result reaches the listener through the looper, so the looper is idled again before
        // result[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("255", result[0].getString(KEY + ".filename"));
    }

    @Test
    public void unitNameAndAddressKindsAcceptOnlyValidText() {
        SingleTextInputDialog name = showKind(SingleTextInputDialog.KIND_UNIT_NAME);
        // The three-character "Ped" is refused while "Ped 1" is accepted; an address needs four
        // dotted parts, each no higher than 255.
        assertFalse(name.isValid("Ped"));
        assertTrue(name.isValid("Ped 1"));

        SingleTextInputDialog address = showKind(SingleTextInputDialog.KIND_IP_ADDRESS);
        assertTrue(address.isValid("192.168.1.10"));
        assertFalse(address.isValid("192.168.1.256"));
        assertFalse(address.isValid("192.168.1"));
    }

    private static SingleTextInputDialog showKind(int kind) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Every kind is shown with an empty initial text and the same title resource, so only the
        // kind differs between the dialogs.
        SingleTextInputDialog dialog = SingleTextInputDialog.newInstance(R.string.rename_pbs, kind, "");
        dialog.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
