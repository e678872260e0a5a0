/*
 * Measures elapsed time with the monotonic System.nanoTime clock; timing starts at construction,
 * and start() restarts it.
 */
package app.timing;

/**
 * Measures whole seconds since start().
 */
public class Stopwatch {

    private long startNanos = System.nanoTime();

    public void start() {
        startNanos = System.nanoTime();
    }

    public long getElapsed() {
        // Division truncates, so 1.9 s reads as 1.
        return (System.nanoTime() - startNanos) / 1_000_000_000L;
    }
}
