/*
 * Hosts AutoLoginFragment in a plain AppCompatActivity. It checks that the enable switch can only
 * be used with an acceptable password, and that pausing the activity writes the switch state and
 * the password to the activity's private preferences.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.weldelio.eng.polarafieldservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginFragmentTest {
    @Test
    public void invalidPasswordLocksTheSwitchOffAndPauseSavesTheSetting() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        AutoLoginFragment fragment = AutoLoginFragment.newInstance();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EditText password = fragment.getView().findViewById(R.id.text_password);
        SwitchCompat enable = fragment.getView().findViewById(R.id.switch_enable);

        // Three characters, and a password containing the non-ASCII "ä", both leave the switch
        // disabled; four plain letters enable it.
        password.setText("abc");
        assertFalse(enable.isEnabled());
        password.setText("pässwort");
        assertFalse(enable.isEnabled());
        password.setText("abcd");
        assertTrue(enable.isEnabled());
        enable.setChecked(true);

        // The settings are only written on pause, so the preferences are read after
        // controller.pause().
        controller.pause();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean(activity.getString(R.string.pkey_auto_login_enabled), false));
        assertEquals("abcd", preferences.getString(activity.getString(R.string.pkey_auto_login_password), ""));
    }
}
