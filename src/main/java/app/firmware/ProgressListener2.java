/*
 * Callback that receives an integer progress value each time work advances.
 */
package app.firmware;

public interface ProgressListener2 {
    void onProgress(int progress);
}
