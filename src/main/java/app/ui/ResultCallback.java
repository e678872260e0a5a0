/*
 * Callback interface that receives a single Session through onResult.
 */
package app.ui;

import app.firmware.Session;

interface ResultCallback {
    void onResult(final Session info);
}
