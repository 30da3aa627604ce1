// Stand-in for the secure storage plugin's result callback (the plugin is not served here).
package securestorage;

public interface ResultCallback {
    void onSuccess(Object result);

    void onError(Exception e);
}
