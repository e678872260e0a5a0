/*
 * Callback interface whose two default methods just forward to the two abstract ones, so an
 * implementer supplies only intInfoSetVehiclePhase and intInfoSetStreet.
 */
package app.firmware;

import app.model.CompassDirection;

public interface UploadListener {
    void intInfoSetVehiclePhase(int statusCode, CompassDirection statusType);
    void intInfoSetStreet(int percent);

    default void onStatusChanged(int statusCode, CompassDirection statusType) { intInfoSetVehiclePhase(statusCode, statusType); }
    default void onStreetSelected(int street) { intInfoSetStreet(street); }
}
