/*
 * Robolectric tests of SecureStorageCipher sealing and opening data with two key sources: a
 * KeyWrapper alias and an RSA Cipher. They check the sealed layout, check that a fresh IV is used
 * per call, and check that a second instance over the same preferences can open data. They also
 * check that any changed byte is rejected and that deleteKey removes only the entry of its own
 * instance.
 */
package app.secure.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

import keystore.KeyWrapper;
import securestorage.StorageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageCipherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StorageOptions options = new StorageOptions("vault", "vt", false);
    /**
     * This is the same vault file the cipher stores its key entries in, read directly so the tests
     * can count those entries.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("vault", 0);

    /**
     * PKCS#1 v1.5 RSA. Encrypt mode gets the public key and every other mode gets the private key,
     * so the two halves of one pair can seal and open each other's data.
     */
    static Cipher rsa(int mode, KeyPair pair) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate());
        return cipher;
    }

    /**
     * Each call makes a new pair, so data shared between two instances must come from one pair.
     */
    static KeyPair keyPair() throws Exception {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Test
    public void keyWrapperKindSealsWithFreshIvAndSecondInstanceOpens() throws Exception {
        SecureStorageCipher first = new SecureStorageCipher(context, new KeyWrapper("wrap"), options);
        byte[] sealed = first.encrypt("secret".getBytes(UTF_8));
        // 12-byte IV + 6-byte "secret" + 16-byte tag = 34 bytes. The ciphertext is exactly as long
        // as the plaintext.
        assertEquals(12 + 6 + 16, sealed.length);
        // Only the first 12 bytes are compared. Their differing shows that each encrypt draws a
        // new IV even for identical text.
        assertFalse(Arrays.equals(Arrays.copyOf(sealed, 12), Arrays.copyOf(first.encrypt("secret".getBytes(UTF_8)), 12)));

        // A new instance with the same alias finds the stored key and opens the first instance's
        // output.
        SecureStorageCipher second = new SecureStorageCipher(context, new KeyWrapper("wrap"), options);
        assertEquals("secret", new String(second.decrypt(sealed), UTF_8));
    }

    @Test
    public void cipherKindOpensAcrossInstancesAndDeleteKeyRemovesOnlyItsEntry() throws Exception {
        KeyPair pair = keyPair();
        SecureStorageCipher first = new SecureStorageCipher(context, rsa(Cipher.ENCRYPT_MODE, pair), options);
        byte[] sealed = first.encrypt("secret".getBytes(UTF_8));
        assertEquals(12 + 6 + 16, sealed.length);
        SecureStorageCipher second = new SecureStorageCipher(context, rsa(Cipher.DECRYPT_MODE, pair), options);
        assertEquals("secret", new String(second.decrypt(sealed), UTF_8));

        // The RSA instances share one stored entry and the KeyWrapper instance adds a second,
        // which gives the count of 2.
        SecureStorageCipher wrapped = new SecureStorageCipher(context, new KeyWrapper("other"), options);
        assertEquals(2, preferences.getAll().size());
        second.deleteKey(context);
        assertEquals(1, preferences.getAll().size());
        // The one entry left belongs to the KeyWrapper instance, and its name starts with AES.
        assertTrue(preferences.getAll().keySet().iterator().next().startsWith("AES"));
        wrapped.deleteKey(context);
        assertEquals(0, preferences.getAll().size());
    }

    @Test
    public void changedByteFailsDecrypt() throws Exception {
        SecureStorageCipher cipher = new SecureStorageCipher(context, new KeyWrapper("wrap"), options);
        byte[] sealed = cipher.encrypt("secret".getBytes(UTF_8));
        // Flips one bit in the IV (index 3), one in the ciphertext (index 14) and one in the last
        // tag byte. Each must fail the tag check instead of returning altered text.
        for (int index : new int[] {3, 14, sealed.length - 1}) {
            byte[] changed = sealed.clone();
            changed[index] ^= 1;
            assertThrows(AEADBadTagException.class, () -> cipher.decrypt(changed));
        }
    }
}
