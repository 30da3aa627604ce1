// Stand-in for DataStore's actor completion hook: when the scope's job ends it reports the cause
// and closes the actor's message queue.
package store;

import app.secure.storage.SecureStorageCipher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.SendChannel;

public final class ActorCompletion implements Function1<Throwable, Unit> {
    private final CompletionListener listener;
    private final SecureStorageCipher actor;

    public ActorCompletion(CompletionListener listener, SecureStorageCipher actor) {
        this.listener = listener;
        this.actor = actor;
    }

    @Override
    public Unit invoke(Throwable cause) {
        listener.onComplete(cause);
        ((SendChannel<?>) actor.secureRandom).close(cause);
        return Unit.INSTANCE;
    }
}
