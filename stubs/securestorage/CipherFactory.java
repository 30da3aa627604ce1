// Stand-in for the secure storage plugin's cipher factory: makes this project's ciphers, a kind 6
// one when a Cipher is given (it encrypts the key), else a kind 7 one wrapped by the key store.
package securestorage;

import android.content.Context;

import app.secure.storage.SecureStorageCipher;

import javax.crypto.Cipher;

import keystore.KeyWrapper;

public final class CipherFactory {
    private final StorageOptions options;

    public CipherFactory(StorageOptions options) {
        this.options = options;
    }

    public SecureStorageCipher createCipher(Context context, Cipher cipher) throws Exception {
        return cipher != null ? new SecureStorageCipher(context, cipher, options)
                : new SecureStorageCipher(context, keyCipher(context), options);
    }

    public boolean usesKeyStore() {
        return true;
    }

    public KeyWrapper keyCipher(Context context) {
        return new KeyWrapper(context.getPackageName() + "." + options.keyPrefix());
    }
}
