// Stand-in for the secure storage plugin's storage: values encrypted by its current cipher, in
// Base64 under their keys in the options' preferences.
package securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.secure.storage.SecureStorageCipher;
import common.Holder;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SecureStorage {
    public final Context context;
    public final StorageOptions options;
    public final CipherFactory cipherFactory;
    public SecureStorageCipher storageCipher;

    public SecureStorage(Context context, StorageOptions options) throws Exception {
        this.context = context;
        this.options = options;
        this.cipherFactory = new CipherFactory(options);
        this.storageCipher = cipherFactory.createCipher(context, null);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(options.preferencesName(), Context.MODE_PRIVATE);
    }

    public void saveAlgorithms(String algorithms) {
        preferences().edit().putString(options.keyPrefix() + "_algorithms", algorithms).apply();
    }

    public void deleteAll(Holder call, ResultCallback callback) {
        preferences().edit().clear().apply();
        callback.onSuccess(null);
    }

    public static void encryptAll(Map<?, ?> items, SharedPreferences preferences, SecureStorageCipher cipher)
            throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<?, ?> item : items.entrySet()) {
            byte[] value = ((String) item.getValue()).getBytes(StandardCharsets.UTF_8);
            editor.putString((String) item.getKey(), Base64.encodeToString(cipher.encrypt(value), Base64.DEFAULT));
        }
        editor.apply();
    }
}
