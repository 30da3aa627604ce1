/*
 * Tests the SecureStorageCipher roles used while moving stored values to a new algorithm: a
 * migration step run after authentication, and a data-migration reporter. Each test builds a
 * SecureStorage over the vault preferences with two seeded backup keys. ResultCallback records
 * every outcome, so results are read from reports and from the preferences file.
 */
package app.secure.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import securestorage.MigrationSession;
import securestorage.ResultCallback;
import securestorage.SecureStorage;
import securestorage.StorageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageMigrationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("vault", 0);
    /**
     * Holds the string ok for each success and the exception itself for each error, in call order.
     */
    private final List<Object> reports = new java.util.ArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess(Object result) {
            reports.add("ok");
        }

        @Override
        public void onError(Exception e) {
            reports.add(e);
        }
    };

    private SecureStorage storage(boolean resetOnError) throws Exception {
        StorageOptions options = new StorageOptions("vault", "vt", resetOnError);
        SecureStorage storage = new SecureStorage(context, options);
        // The backups are written after the SecureStorage constructor, so its start-up cannot
        // touch them. apply writes to disk later but updates the in-memory map at once, so the
        // tests see the values right away.
        preferences.edit().putString("vt_backup_a", "old-a").putString("vt_backup_b", "old-b").apply();
        return storage;
    }

    /**
     * The items are copied into a HashMap because Map.of is immutable. The session gets the new
     * algorithm name and the two backup keys that later asserts expect to be removed. The
     * storage's current cipher is passed along with an RSA encrypt cipher.
     */
    private SecureStorageCipher migration(SecureStorage storage, Map<String, Object> items, KeyPair pair) throws Exception {
        MigrationSession session = new MigrationSession(callback, storage, "AES_GCM/RSA", preferences,
                List.of("vt_backup_a", "vt_backup_b"));
        return new SecureStorageCipher(session, SecureStorageCipherTest.rsa(Cipher.ENCRYPT_MODE, pair),
                new HashMap<>(items), storage.storageCipher);
    }

    @Test
    public void secondAuthenticationReencryptsDropsBackupAndSwitchesCipher() throws Exception {
        SecureStorage storage = storage(false);
        SecureStorageCipher old = storage.storageCipher;
        // onSuccess runs the migration step synchronously, so its effects can be checked straight
        // after it.
        migration(storage, Map.of("vt_a", "one", "vt_b", "two"), SecureStorageCipherTest.keyPair()).onSuccess("authenticated");

        assertEquals(List.of("ok"), reports);
        // The storage now holds a cipher of kind 6, and the old instance reports kind 7
        // afterwards, so the switch also changes the old object.
        assertEquals(6, storage.storageCipher.kind);
        for (String[] item : new String[][] {{"vt_a", "one"}, {"vt_b", "two"}}) {
            // Stored values are Base64 with flag 0 (DEFAULT). They must open with the new cipher
            // to the original strings.
            byte[] sealed = Base64.decode(preferences.getString(item[0], null), 0);
            assertEquals(item[1], new String(storage.storageCipher.decrypt(sealed), UTF_8));
        }
        assertFalse(preferences.contains("vt_backup_a") || preferences.contains("vt_backup_b"));
        assertEquals("AES_GCM/RSA", preferences.getString("vt_algorithms", null));
        assertEquals(7, old.kind);
        // No preference name starting with AES is left once the switch completes.
        assertTrue(preferences.getAll().keySet().stream().noneMatch(k -> k.startsWith("AES")));
    }

    @Test
    public void failingStepKeepsOldCipherAndBackupAndCancelReports() throws Exception {
        SecureStorage storage = storage(false);
        SecureStorageCipher old = storage.storageCipher;
        // The Integer 42 where a string is expected makes the step fail with ClassCastException,
        // as asserted below.
        SecureStorageCipher migration = migration(storage, Map.of("vt_a", 42), SecureStorageCipherTest.keyPair());
        migration.onSuccess("authenticated");
        // After a failed step, the storage still holds the old cipher and the backup keys remain.
        assertSame(old, storage.storageCipher);
        assertTrue(reports.get(0) instanceof ClassCastException);
        assertTrue(preferences.contains("vt_backup_a"));

        Exception denied = new Exception("denied");
        // onError still reports after that failure. The report is at index 1 because index 0 holds
        // the ClassCastException, and it wraps the given exception as its cause.
        migration.onError(denied);
        Exception cancelled = (Exception) reports.get(1);
        assertTrue(cancelled.getMessage().startsWith("Migration cancelled"));
        assertSame(denied, cancelled.getCause());
    }

    @Test
    public void dataMigrationReportsAndResetsOnlyWithResetOnError() throws Exception {
        Exception failure = new Exception("bad");
        // This constructor takes storage, callback, null and a label. On success it reports ok
        // straight through.
        new SecureStorageCipher(storage(false), callback, null, "RSA->AES").onSuccess(null);
        // Each call to storage(false) seeds the backups again. With resetOnError false, the
        // failure is wrapped with the label in parentheses and the backups stay.
        new SecureStorageCipher(storage(false), callback, null, "RSA->AES").onError(failure);
        assertEquals("ok", reports.get(0));
        Exception wrapped = (Exception) reports.get(1);
        assertTrue(wrapped.getMessage().contains("(RSA->AES)"));
        assertSame(failure, wrapped.getCause());
        assertTrue(preferences.contains("vt_backup_a"));

        // With resetOnError true, the same failure is reported as ok and the whole preferences
        // file is emptied, backups included.
        new SecureStorageCipher(storage(true), callback, null, "RSA->AES").onError(failure);
        assertEquals("ok", reports.get(2));
        assertTrue(preferences.getAll().isEmpty());
    }
}
