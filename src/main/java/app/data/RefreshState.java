/*
 * Holds one pending task that refresh runs; calling refresh while pending is null throws
 * NullPointerException.
 */
package app.data;

/** Work waiting for a refresh; refresh runs it. */
public class RefreshState {
    public Runnable pending;

    public void refresh() {
        pending.run();
    }
}
