// Stand-in for DataStore's file-backed store: its data is one file's text, its coordinator's lock
// serialises the init work, and its cache holds the last state read.
package store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class PersistentStore {
    public final File file;
    public final Cache cache = new Cache();
    private final Coordinator coordinator = new Coordinator();

    public PersistentStore(File file) {
        this.file = file;
    }

    public Coordinator coordinator() {
        return coordinator;
    }

    /** The file's text, or null when there is none; [locked] tells that the lock is held. */
    public static StoreState readData(PersistentStore store, boolean locked) throws IOException {
        return new StoreState(store.file.exists() ? Files.readString(store.file.toPath()) : null);
    }

    public static final class Coordinator {
        public synchronized Object lock(InitTasksBlock block) throws IOException {
            return block.invoke();
        }
    }

    public static final class Cache {
        public volatile StoreState current;

        public void update(StoreState state) {
            current = state;
        }
    }
}
