// Stand-in for DataStore's actor onComplete hook.
package store;

public interface CompletionListener {
    void onComplete(Throwable cause);
}
