/*
 * Checks PhaseSetupFragment.isValidName on length and characters. "Ped" has three characters and
 * "Sixteen chars 16" has sixteen, both out of range, while "Main St (N)-1", with parentheses and a
 * hyphen, passes.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhaseSetupFragmentTest {
    @Test
    public void unitNamesNeedFourToFifteenListedCharacters() {
        assertTrue(PhaseSetupFragment.isValidName("Main St (N)-1"));
        assertFalse(PhaseSetupFragment.isValidName("Ped"));
        assertFalse(PhaseSetupFragment.isValidName("Sixteen chars 16"));
        // Only comma, space, hyphen and dot are allowed between ',' and '.', not the range.
        assertFalse(PhaseSetupFragment.isValidName("Ped$1"));
        assertFalse(PhaseSetupFragment.isValidName("Ped+1"));
    }
}
