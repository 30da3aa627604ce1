// Stand-in for the atomic counter of DataStore's actor (remaining messages).
package base;

import java.util.concurrent.atomic.AtomicInteger;

public final class MessageCounter extends AtomicInteger {
    public MessageCounter(int value) {
        super(value);
    }
}
