// Stand-in for a plugin's result wrapper that answers through another result on the main thread
// (DispatchTask 5 is the posted success).
package securestorage;

import io.flutter.plugin.common.MethodChannel;

public class MainThreadResult implements MethodChannel.Result {
    public MethodChannel.Result delegate;

    @Override
    public void success(Object result) {
        // The delegate is answered straight away on the calling thread, unlike the plugin's
        // wrapper, which posts each answer to the main thread.
        delegate.success(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        delegate.error(code, message, details);
    }

    @Override
    public void notImplemented() {
        delegate.notImplemented();
    }
}
