/*
 * Provides AES-256-GCM keys held in the Android keystore: either one shared key (mode 0) or one
 * key per caller-supplied name (mode 1) under a common prefix. Every key lookup first passes
 * enforceUnlocked, which requires a background thread, an unlocked user and an unlocked device.
 * getOrCreateKey loads the keystore and returns the stored key or generates one; in mode 1 it
 * refuses creation once 64 prefixed keys exist. seal encrypts with that key and prefixes the
 * nonce, reset deletes the alias, and hasAlias only checks whether it exists.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.UserManager;
import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class KeystoreKeyProvider {
    /**
     * The one-argument constructor sets 0 and the named one sets 1; every switch routes any value
     * other than 0 to its default branch.
     */
    public final int mode;
    public final String alias;
    public final Context context;

    public KeystoreKeyProvider(Context context) {
        mode = 0;
        this.context = context;
        alias = "htu.saf-ledger.aes-gcm.v3";
    }

    public KeystoreKeyProvider(Context context, String alias) {
        mode = 1;
        this.context = context;
        // Named aliases share this prefix, so for example the name "a" gives
        // "htu.large-manifest.v1.a"; concat throws NullPointerException for a null name.
        this.alias = "htu.large-manifest.v1.".concat(alias);
    }

    public final void enforceUnlocked() {
        switch (mode) {
            case 0:
                // Reaches Check.fail on the main thread, when the user is not unlocked, or when
                // the device is locked; only a background call with both the user and the device
                // unlocked passes without it.
                if (!Equality.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    if (context.getSystemService(UserManager.class).isUserUnlocked()) {
                        if (context.getSystemService(KeyguardManager.class).isDeviceLocked()) {
                            Check.fail("Check failed.");
                        }
                    } else {
                        Check.fail("Check failed.");
                    }
                } else {
                    Check.fail("Check failed.");
                }
                return;
            default:
                // Same three conditions as mode 0.
                if (!Equality.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    if (this
                        .context
                        .getSystemService(UserManager.class)
                        .isUserUnlocked()) {
                        if (this
                            .context
                            .getSystemService(KeyguardManager.class)
                            .isDeviceLocked()) {
                            Check.fail("Check failed.");
                        }
                    } else {
                        Check.fail("Check failed.");
                    }
                } else {
                    Check.fail("Check failed.");
                }
                return;
        }
    }

    public final boolean hasAlias() {
        try {
            switch (mode) {
                case 0:
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // An AndroidKeyStore instance must be loaded, with a null parameter, before
                    // its aliases can be queried.
                    keyStore.load(null);
                    return keyStore.containsAlias(this.alias);
                default:
                    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                    store.load(null);
                    return store.containsAlias(this.alias);
            }
        } catch (Throwable thrown) {
            // Checked keystore and IO exceptions leave this method unchecked through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * An existing key is always returned. A missing key is generated only when createIfMissing is true;
     * otherwise Check.fail is called and result stays null.
     */
    public final SecretKey getOrCreateKey(boolean createIfMissing) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        switch (mode) {
            case 0:
                enforceUnlocked();
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                SecretKey result = null;
                if (keyStore.containsAlias(this.alias)) {
                    result = (SecretKey) keyStore.getKey(this.alias, null);
                } else if (createIfMissing) {
                    if (!this.alias.equals("htu.saf-ledger.aes-gcm.v3")) {
                        Enumeration<String> _aliases = keyStore.aliases();
                        int i = 0;
                        Iterator aliasIterator = java.util.Collections.list(_aliases).iterator();
                        while (aliasIterator.hasNext()) {
                            if (((String) aliasIterator.next()).startsWith("htu.manual-source.v1.")) {
                                i++;
                                if (i < 0)
                                    throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                        if (i >= 16) {
                            Check.fail("Check failed.");
                            return result;
                        }
                    }
                    // Purpose 3 is PURPOSE_ENCRYPT (1) plus PURPOSE_DECRYPT (2), so the same key
                    // both encrypts and decrypts.
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(this.alias, 3);
                    builder = builder.setKeySize(256);
                    builder = builder.setBlockModes("GCM");
                    builder = builder.setEncryptionPaddings("NoPadding");
                    // With randomized encryption required, the keystore generates each IV itself
                    // and rejects caller-supplied ones, which is why seal reads the IV back from
                    // the cipher.
                    builder = builder.setRandomizedEncryptionRequired(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        KeyGenSpecHelper.configureForApi28(builder);
                    }
                    KeyGenParameterSpec spec = builder.build();
                    // Generating through the AndroidKeyStore provider stores the key under alias
                    // at once, so later calls find it via containsAlias.
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    keyGenerator.init(spec);
                    result = keyGenerator.generateKey();
                } else {
                    Check.fail("Check failed.");
                }
                return result;
            default:
                enforceUnlocked();
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                SecretKey result2 = null;
                if (store.containsAlias(this.alias)) {
                    result2 = (SecretKey) store.getKey(this.alias, null);
                } else if (createIfMissing) {
                    Enumeration<String> _aliases = store.aliases();
                    int i = 0;
                    Iterator aliasIterator = java.util.Collections.list(_aliases).iterator();
                    while (aliasIterator.hasNext()) {
                        // Counts prefixed aliases across all names, not just this one. For
                        // example, with 63 existing keys i is 63 and a key is made, giving 64; the
                        // next new name sees 64 and reaches Check.fail with result2 still null.
                        if (((String) aliasIterator.next()).startsWith("htu.large-manifest.v1.")) {
                            i++;
                            // i turns negative only through int overflow.
                            if (i < 0)
                                throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                    if (i >= 64) {
                        Check.fail("Check failed.");
                    } else {
                        KeyGenParameterSpec.Builder builder2 = new KeyGenParameterSpec.Builder(this.alias, 3);
                        builder2 = builder2.setKeySize(256);
                        builder2 = builder2.setBlockModes("GCM");
                        builder2 = builder2.setEncryptionPaddings("NoPadding");
                        builder2 = builder2.setRandomizedEncryptionRequired(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            KeyGenSpecHelper.configureForApi28(builder2);
                        }
                        KeyGenParameterSpec spec = builder2.build();
                        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                        keyGenerator.init(spec);
                        result2 = keyGenerator.generateKey();
                    }
                } else {
                    Check.fail("Check failed.");
                }
                return result2;
        }
    }

    /** AES-GCM under this key (made on first use): the 12-byte nonce, then the ciphertext. */
    public final byte[] seal(byte[] aad, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Goes through getOrCreateKey, so sealing carries the same thread and lock checks and may
        // create the key.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
        // AAD must be given before doFinal; it is authenticated but not part of the output, so
        // decryption needs the same bytes.
        cipher.updateAAD(aad);
        byte[] sealed = cipher.doFinal(plain);
        SharedUtils.requireTrue(cipher.getIV().length == 12);
        // doFinal's output ends with the GCM tag (128 bits by default), so 10 plaintext bytes give
        // 12 + 10 + 16 = 38 bytes; a reader splits off the first 12 as the nonce.
        return ArrayHelpers.concat(cipher.getIV(), sealed);
    }

    /** Deletes the key, so whatever it encrypted can no longer be read. */
    public final void reset() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Only this alias is removed; other named keys remain, and an absent alias is not an
            // error.
            if (store.containsAlias(this.alias)) store.deleteEntry(this.alias);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked keystore exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call, and the erased cast throws the original
        // throwable unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
