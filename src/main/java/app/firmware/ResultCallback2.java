/*
 * Callback that receives the final result text once an operation finishes.
 */
package app.firmware;

public interface ResultCallback2 {
    void onResult(String description);
}
