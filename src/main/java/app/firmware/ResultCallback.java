/*
 * Callback that delivers an IntersectionInfo together with an error string.
 */
package app.firmware;

import app.model.IntersectionInfo;

public interface ResultCallback {
    void onResult(IntersectionInfo sender, String errorString);
}
