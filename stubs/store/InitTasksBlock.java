// Stand-in for DataStore's init block: runs the init tasks (Runnables), then reads the data.
package store;

import app.secure.storage.SecureStorageCipher;

import java.io.IOException;
import java.util.List;

import kotlin.coroutines.Continuation;

public final class InitTasksBlock {
    private final PersistentStore store;
    private final SecureStorageCipher owner;

    public InitTasksBlock(PersistentStore store, SecureStorageCipher owner, Continuation<?> completion) {
        this.store = store;
        this.owner = owner;
    }

    public Object invoke() throws IOException {
        for (Object task : (List<?>) owner.secureRandom) ((Runnable) task).run();
        return PersistentStore.readData(store, true);
    }
}
