// Stand-in for Flutter's MethodCall: `g` the method name (BackgroundTask reads a method channel
// there), `h_3` the arguments.
package N;

import java.util.Map;

public final class P_2 {
    public final Object g;
    public final Object h_3;

    public P_2(Object method, Object arguments) {
        this.g = method;
        this.h_3 = arguments;
    }

    /** The argument under [key]; null without arguments; arguments that are no map throw. */
    public Object D(String key) {
        return h_3 == null ? null : ((Map<?, ?>) h_3).get(key);
    }
}
