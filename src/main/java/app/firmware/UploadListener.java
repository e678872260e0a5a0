package app.firmware;

import app.model.CompassDirection;

/**
 * Callback for status changes and progress percentage during an upload.
 */
public interface UploadListener {
    void onStatusChanged(int statusCode, CompassDirection statusType);
    void onProgress2(int percent);
}
