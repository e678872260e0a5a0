/*
 * Callback that receives a single VideoInfo result.
 */
package app.ui;

import app.firmware.VideoInfo;

interface ResultCallback2 {
    void onResult(VideoInfo results);
}
