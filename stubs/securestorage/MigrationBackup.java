// Stand-in for the secure storage plugin's backup helper: deletes a migration's backup entries
// once the data is re-encrypted.
package securestorage;

import android.content.SharedPreferences;

import java.util.Collection;

public final class MigrationBackup {
    public static void delete(SharedPreferences preferences, Collection<String> backupKeys, String algorithms, String keyPrefix) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : backupKeys) editor.remove(key);
        editor.apply();
    }
}
