package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTimeSettingsFragmentTest {
    @Test
    public void namesTheTimeZoneOfAnSntpOffset() {
        Context context = RuntimeEnvironment.getApplication();

        // -7 hours is listed twice; the DST flag picks the entry.
        assertEquals("(GMT-07:00) Arizona", DateTimeSettingsFragment.getTimeZoneName(context, -7f, false));
        assertEquals("(GMT-07:00) Mountain Time (US and Canada)", DateTimeSettingsFragment.getTimeZoneName(context, -7f, true));
        // No entry without DST at +5:45, so the offset alone decides.
        assertEquals("(GMT+05:45) Kathmandu", DateTimeSettingsFragment.getTimeZoneName(context, 5.75f, false));
        assertEquals("", DateTimeSettingsFragment.getTimeZoneName(context, 13f, true));
    }
}
