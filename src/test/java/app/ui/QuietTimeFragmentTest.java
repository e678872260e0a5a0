package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class QuietTimeFragmentTest {
    @Test
    public void convertsTimesToQuarterHourSlotsAndBack() {
        QuietTimeFragment fragment = new QuietTimeFragment();
        Calendar time = Calendar.getInstance();
        time.set(0, 1, 1, 13, 40);

        // Minutes round down to the quarter: 13:40 is slot 54, which reads back as 13:30.
        assertEquals(54, fragment.slotFromTime(time));
        Calendar back = fragment.timeFromSlot((byte) 54);
        assertEquals(13, back.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, back.get(Calendar.MINUTE));

        // A slot past 23:45 from the device reads as midnight.
        Calendar invalid = fragment.timeFromSlot((byte) 96);
        assertEquals(0, invalid.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, invalid.get(Calendar.MINUTE));
    }
}
