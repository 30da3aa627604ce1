// Stand-in for the secure storage plugin's pending migration: who to tell, the storage, the new
// algorithm marker, the preferences and the keys of the backup entries.
package securestorage;

import android.content.SharedPreferences;

import java.util.Collection;

public record MigrationSession(ResultCallback callback, SecureStorage storage, String algorithms,
        SharedPreferences preferences, Collection<String> backupKeys) {
}
