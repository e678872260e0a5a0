/*
 * Checks how IntersectionViewModel edits its collection. applyChanges replaces the vehicle phase
 * of the edited ring and origin only when forceRefresh is set, and removes that phase when the
 * original items are null. saveEntry with deleting set removes the selected street.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model.CompassDirection;
import app.model.Movement;
import app.model.Street;

@RunWith(RobolectricTestRunner.class)
public class IntersectionViewModelTest {
    @Test
    public void finishingAVehiclePhaseReplacesOnlyTheEditedRingAndOrigin() {
        IntersectionViewModel model = new IntersectionViewModel();
        Movement otherOrigin = new Movement(CompassDirection.south, CompassDirection.north, 2);
        Movement edited = new Movement(CompassDirection.north, CompassDirection.south, 2);
        model.getCollection().setVehiclePhases(new Movement[]{otherOrigin, edited});
        // Slot 2 and north name the ring and origin being edited; they match edited, while
        // otherOrigin differs in its south origin and must survive every step.
        model.setSlotDirection(2, CompassDirection.north);
        ArrayList<Movement> selection = new ArrayList<>();
        selection.add(new Movement(CompassDirection.north, CompassDirection.east, 2));
        model.setOriginalItems(selection);

        model.setForceRefresh(false); // the edit screen still had an unset field
        // With forceRefresh false, applyChanges leaves the phases as they were.
        model.applyChanges();
        assertArrayEquals(new Movement[]{otherOrigin, edited}, model.getCollection().getVehiclePhases());

        model.setForceRefresh(true);
        model.applyChanges();
        // The new movement takes edited's place in the array, so otherOrigin stays first.
        assertArrayEquals(new Movement[]{otherOrigin, selection.get(0)}, model.getCollection().getVehiclePhases());

        model.setForceRefresh(false);
        model.setOriginalItems(null); // "Delete Vehicle Phase"
        model.applyChanges();
        assertArrayEquals(new Movement[]{otherOrigin}, model.getCollection().getVehiclePhases());
    }

    @Test
    public void deletingAStreetKeepsTheOthersInOrder() {
        IntersectionViewModel model = new IntersectionViewModel();
        Street[] streets = {new Street(), new Street(), new Street(), new Street()};
        model.getCollection().setStreets(streets);
        // Entry 1 is the second street; after removal the rest close the gap in their original
        // order.
        model.selectEntry(1);
        model.setDeleting(true);
        model.saveEntry();
        assertArrayEquals(new Street[]{streets[0], streets[2], streets[3]}, model.getCollection().getStreets());
    }
}
