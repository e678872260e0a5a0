package app.ui;

import app.firmware.ManualInfo;

/**
 * Single-method callback that delivers one ManualInfo result to the caller.
 */
interface ResultCallback {
    void onResult(final ManualInfo info);
}
