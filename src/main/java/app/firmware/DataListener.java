/*
 * Callback interface that receives a StatusCode together with a raw byte array.
 */
package app.firmware;

import app.ble.StatusCode;

public interface DataListener {
    void onData(StatusCode statusCode, byte[] data);
}
