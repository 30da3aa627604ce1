// Stand-in for the secure storage plugin's backup helper (under the compiler's short name):
// deletes a migration's backup entries once the data is re-encrypted.
package androidx.datastore.preferences.protobuf;

import android.content.SharedPreferences;

import java.util.Collection;

public final class k0_2 {
    public static void r(SharedPreferences preferences, Collection<String> backupKeys, String algorithms, String keyPrefix) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : backupKeys) editor.remove(key);
        editor.apply();
    }
}
