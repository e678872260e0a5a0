/*
 * Checks Version parsing, comparison and formatting: surrounding blanks are trimmed, an empty
 * string yields ZERO, which prints as "--", a single number prints with two decimals, and
 * malformed input throws IllegalArgumentException.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Test
    public void parsesAndRanksFirmwareVersions() {
        Version installed = Version.parse(" 2.4 ");
        // compareWith names the argument's standing: 2.4.1 is Newer than the installed 2.4, and
        // 1.9.7 is Older.
        assertEquals(Version.Comparison.Newer, installed.compareWith(Version.parse("2.4.1")));
        assertEquals(Version.Comparison.Older, installed.compareWith(new Version(1, 9, 7)));
        assertEquals(Version.ZERO, Version.parse(""));
        assertEquals("--", Version.ZERO.toString());
        assertEquals("1.00", Version.parse("1").toString());
        assertThrows(IllegalArgumentException.class, () -> Version.parse("2..1"));
        assertThrows(IllegalArgumentException.class, () -> new Version(1, 0, "rc 1"));
    }
}
