// Stand-in for the Android key store's RSA key pair that wraps the storage's AES key (the key store
// is a device service): each alias's key pair lives in this process until deleteKey.
package keystore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class KeyWrapper {
    /**
     * Key pairs live only in this map, so a key wrapped before the process restarts can never be
     * unwrapped after it. The device key store, unlike this stub, keeps key pairs across restarts
     * until they are deleted.
     */
    private static final Map<String, KeyPair> KEY_STORE = new ConcurrentHashMap<>();
    public final String alias;

    public KeyWrapper(String alias) {
        this.alias = alias;
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        KeyPair pair = KEY_STORE.get(alias);
        if (pair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEY_STORE.putIfAbsent(alias, generator.generateKeyPair());
            pair = KEY_STORE.get(alias);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, mode == Cipher.WRAP_MODE ? pair.getPublic() : pair.getPrivate());
        return cipher;
    }

    public byte[] wrap(Key key) throws GeneralSecurityException {
        return cipher(Cipher.WRAP_MODE).wrap(key);
    }

    public Key unwrap(byte[] wrapped) throws GeneralSecurityException {
        return cipher(Cipher.UNWRAP_MODE).unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    }

    public void deleteKey() {
        KEY_STORE.remove(alias);
    }
}
