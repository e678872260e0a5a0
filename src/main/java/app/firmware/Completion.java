/*
 * A callback with one required method; the deletion hook forwards to it.
 */
package app.firmware;

public interface Completion {
    void intInfoVehiclePhaseDone();

    default void onVehiclePhaseDeleted() { intInfoVehiclePhaseDone(); }
}
