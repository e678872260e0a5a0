package app.firmware;

/**
 * onProgress receives an int progress value; onFinished takes no arguments.
 */
public interface ProgressListener {
    void onFinished();

    void onProgress(int i);
}
