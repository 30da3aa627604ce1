// Stand-in for a callback that the code finishes (TaskRunnable 4).
package callback;

public interface ResultCallback2 {
    void finish();
}
