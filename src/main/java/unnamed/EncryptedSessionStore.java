/*
 * Keeps one per-origin JSON state object, holding an optional session, an optional saved login and
 * up to 16 trusted-device entries, encrypted on disk with an AES-GCM key from the Android
 * keystore. The constructor validates the origin and derives from it the file name, key alias and
 * authenticated data. handleRequest dispatches each method call: it reads and decrypts the state
 * through readState, edits the JSONObject in place, and saves it through writeState. writeState
 * encrypts, writes atomically and reads the file back. Both directions pass through validateJson,
 * so only a state of the expected shape is written or returned.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.UserManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.io.CloseableKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class EncryptedSessionStore {
    public final Context context;
    public final File file;
    public final AtomicFile atomicFile;
    public final String keyAlias;
    public final byte[] associatedData;
    /**
     * Caps the stored file at 65536 bytes; writeState derives its plaintext limit from this and
     * readState stops reading past it.
     */
    public final int maxSize = 65536;

    /**
     * Any failure, including the checked URISyntaxException and NoSuchAlgorithmException, is
     * passed out unchanged through rethrow.
     */
    public EncryptedSessionStore(Context context, String origin) {
        try {
            this.context = context;
            int length = origin.length();
            if (length < 1 || length > 2048) {
                Check.fail("Check failed.");
                throw null;
            }
            // An origin must be exactly scheme, host and optional port; an origin with a trailing
            // slash has raw path "/" and fails the empty-path check below.
            URI uri = new URI(origin);
            if (!ObjectEquality.equal(uri.getScheme(), "https")) {
                Check.fail("Check failed.");
                throw null;
            }
            if (uri.getHost() == null || uri.getHost().length() == 0) {
                Check.fail("Check failed.");
                throw null;
            }
            if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                Check.fail("Check failed.");
                throw null;
            }
            if (!uri.getRawPath().isEmpty()) {
                Check.fail("Check failed.");
                throw null;
            }
            // getPort returns -1 when no port is written, so only an explicit port is
            // range-checked.
            if (uri.getPort() != -1) {
                int port = uri.getPort();
                if (port < 1 || port > 65535) {
                    Check.fail("Check failed.");
                    throw null;
                }
            }
            // The SHA-256 digest of the UTF-8 origin, formatted by ArrayHelpers.joinToString, is
            // shared by the file name and the key alias, so each origin gets its own file and its
            // own key.
            String origin32 = ArrayHelpers.joinToString(MessageDigest.getInstance("SHA-256").digest(origin.getBytes(Charsets.UTF_8)), "", new JoinTransform(5), 30);
            // getNoBackupFilesDir keeps the file out of Android automatic backup.
            this.file = new File(context.getNoBackupFilesDir(), StringConcat.concat("secure_session_v1_", origin32, ".bin"));
            this.atomicFile = new AtomicFile(this.file);
            this.keyAlias = "htu.secure-session.aes-gcm.v1." + origin32;
            // Binding the package name and the full origin into the GCM authenticated data means
            // ciphertext copied under another origin's name fails authentication on decrypt.
            this.associatedData = (context.getPackageName() + ":secure-session:v1:" + origin).getBytes(Charsets.UTF_8);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Fails the check when the user's storage is not yet unlocked or the keyguard currently shows
     * the device as locked.
     */
    public void requireUnlocked() {
        if (!context.getSystemService(UserManager.class).isUserUnlocked()) {
            Check.fail("Check failed.");
            return;
        }
        if (context.getSystemService(KeyguardManager.class).isDeviceLocked()) {
            Check.fail("Check failed.");
        }
    }

    /**
     * Returns the existing key for this origin's alias; a new key is made only when canCreate is
     * true and fewer than 16 session keys exist.
     */
    public javax.crypto.SecretKey getOrCreateKey(boolean canCreate) throws java.io.IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider needs load(null) before any alias lookup.
        store.load((java.security.KeyStore.LoadStoreParameter) (null));
        if (store.containsAlias(keyAlias)) {
            return (javax.crypto.SecretKey) store.getKey(keyAlias, null);
        }
        // Reads pass false so a missing key fails instead of creating a fresh key that could never
        // decrypt the existing file.
        if (!canCreate) {
            Check.fail("Check failed.");
            return null;
        }
        // At most 16 session keys may exist in the keystore at once.
        int count = 0;
        // Counts every alias with the session prefix, whatever the origin; the overflow test only
        // throws if the count wraps past Integer.MAX_VALUE.
        for (Iterator iterator = SequencesKt.asSequence(new EnumerationAdapter(store.aliases())).iterator(); iterator.hasNext(); ) {
            String alias = (String) iterator.next();
            if (alias.startsWith("htu.secure-session.aes-gcm.v1.") && ++count < 0) {
                throw new ArithmeticException("Count overflow has happened.");
            }
        }
        if (count >= 16) {
            Check.fail("Check failed.");
            return null;
        }
        // Randomized encryption being required means the keystore picks the GCM IV at init, which
        // writeState then reads back with getIV.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * Validates, encrypts and atomically replaces the file, then reads it back and compares before
     * returning.
     */
    public void writeState(JSONObject json) throws java.io.IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AtomicFile file = atomicFile;
        validateJson(json);
        byte[] plain = json.toString().getBytes(Charsets.UTF_8);
        try {
            // Header (4) plus IV (12) plus GCM tag (16) add 32 bytes, so a plaintext of at most
            // 65504 bytes yields a file of at most 65536, which readState accepts.
            if (!(plain.length <= (maxSize - 32))) {
                throw new IllegalStateException("Check failed.");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                // If the keystore reports the key needs user authentication, the entry is deleted
                // and a new key generated; the old file then no longer decrypts and is replaced by
                // this write.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
            } catch (android.security.keystore.UserNotAuthenticatedException e) {
                // Replace the unusable key with a new one.
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load((java.security.KeyStore.LoadStoreParameter) (null));
                store.deleteEntry(keyAlias);
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
            }
            // AAD must be supplied before doFinal and must match the bytes readState passes.
            cipher.updateAAD(associatedData);
            // readState takes exactly bytes 4 to 16 as the IV, so any other IV length would
            // produce an unreadable file.
            if (!(cipher.getIV().length == 12)) {
                throw new IllegalStateException("Check failed.");
            }
            // Layout: "HTU" 0x01, 12-byte IV, ciphertext with tag.
            byte[] output = ArrayHelpers.concat(ArrayHelpers.concat(new byte[]{'H', 'T', 'U', 1}, cipher.getIV()), cipher.doFinal(plain));
            // The lock state is checked again just before touching the file, after the possibly
            // slow key and cipher work.
            requireUnlocked();
            FileOutputStream out = file.startWrite();
            try {
                out.write(output);
                // Syncing the descriptor flushes the bytes to storage before finishWrite commits
                // them.
                out.getFD().sync();
                file.finishWrite(out);
                // Read back to make sure the stored state matches.
                if (!ObjectEquality.equal(readState().toString(), json.toString())) {
                    throw new IllegalStateException("Check failed.");
                }
            } catch (Exception e) {
                // Any failure in this block, including a read-back mismatch, goes to failWrite and
                // is rethrown to the caller.
                file.failWrite(out);
                throw e;
            }
        } finally {
            // Clears the plaintext byte copy whether encryption succeeded or threw.
            java.util.Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Reads the whole file, checks the header, decrypts with the existing key and validates the
     * parsed JSON.
     */
    public JSONObject readState() throws java.io.IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        FileInputStream stream;
        try {
            stream = atomicFile.openRead();
        } catch (FileNotFoundException e) {
            // A missing file is only treated as empty when neither the file nor its ".bak" sibling
            // exists; otherwise the open error is passed on.
            if (file.exists() || new File(file.getPath() + ".bak").exists()) {
                throw e;
            }
            // The default state has version 1, a null session and no trusted entries, which passes
            // validateJson.
            return new JSONObject().put("version", 1).put("session", JSONObject.NULL).put("trusted", new JSONObject());
        }
        byte[] stored;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            while (true) {
                int n = stream.read(data);
                if (n < 0) {
                    break;
                }
                // The size check runs before each append, so a file longer than 65536 bytes fails
                // as soon as a chunk would cross the limit.
                if (output.size() + n > maxSize) {
                    throw new IllegalStateException("Check failed.");
                }
                output.write(data, 0, n);
            }
            stored = output.toByteArray();
        } catch (Throwable e) {
            // closeFinally closes the stream while keeping the original exception as the one
            // rethrown.
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        stream.close();
        // 32 bytes is the smallest valid file: 4-byte header, 12-byte IV and 16-byte tag around an
        // empty ciphertext.
        if (!(stored.length >= 32)) {
            Check.fail("Check failed.");
            return null;
        }
        // The first four bytes must be "HTU" followed by format byte 1, as written by writeState.
        if (!Arrays.equals(ArrayHelpers.copyRange(stored, 0, 4), new byte[]{'H', 'T', 'U', 1})) {
            Check.fail("Check failed.");
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the 16 bytes counted in the size rules; doFinal below
        // verifies the tag and throws on any mismatch.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(false), new GCMParameterSpec(128, ArrayHelpers.copyRange(stored, 4, 16)));
        cipher.updateAAD(associatedData);
        byte[] plain = cipher.doFinal(stored, 16, stored.length - 16);
        try {
            // The decoder reports malformed or unmappable bytes as errors.
            JSONObject json = new JSONObject(Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString());
            // The decrypted state must have the same shape writeState requires.
            validateJson(json);
            return json;
        } finally {
            java.util.Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Accepts a string of 1 to 320 chars that already equals its trimmed, Locale.ROOT lower-cased
     * form and contains '@'; for example "A@b" and " a@b" both fail.
     */
    public static String requireEmail(Object value) {
        String email = requireString(320, value);
        if (!email.equals(StringsKt.trim(email).toString().toLowerCase(Locale.ROOT)) || email.indexOf('@') < 0) {
            Check.fail("Check failed.");
            return null;
        }
        return email;
    }

    /**
     * Requires a non-empty String whose length in UTF-16 chars is at most maxLength.
     */
    public static String requireString(int maxLength, Object value) {
        if (!(value instanceof String) || ((String) value).length() <= 0 || ((String) value).length() > maxLength) {
            Check.fail("Check failed.");
            return null;
        }
        for (int i = 0; i < ((String) value).length(); ++i) {
            int c = ((String) value).charAt(i);
            // Rejects control chars below 32 and DEL (127); chars above 127 are accepted.
            if (c < 32 || c == 127) {
                Check.fail("Check failed.");
                return null;
            }
        }
        return (String) value;
    }

    /**
     * The top-level keys must be exactly version, session and trusted, with login as the only
     * optional fourth key.
     */
    public static void validateJson(JSONObject json) throws JSONException {
        Set<String> topLevelKeys = SequencesKt.toSet(SequencesKt.asSequence(json.keys()));
        if (!(topLevelKeys.equals(ArrayHelpers.setOf(new String[]{"version", "session", "trusted"})) || topLevelKeys.equals(ArrayHelpers.setOf(new String[]{"version", "session", "trusted", "login"})))) {
            Check.fail("Check failed.");
            return;
        }
        // Only an Integer 1 passes; a version parsed as a Long or Double fails even when
        // numerically 1.
        if (!(json.get("version") instanceof Integer) || json.getInt("version") != 1) {
            Check.fail("Check failed.");
            return;
        }
        // A null session is allowed; a non-null one needs exactly token and accountEmail.
        if (!json.isNull("session")) {
            JSONObject session = json.getJSONObject("session");
            if (!SequencesKt.toSet(SequencesKt.asSequence(session.keys())).equals(ArrayHelpers.setOf(new String[]{"token", "accountEmail"}))) {
                Check.fail("Check failed.");
                return;
            }
            requireString(4096, session.get("token"));
            requireEmail(session.get("accountEmail"));
        }
        // trusted may hold at most 16 entries, each keyed by a valid email and mapped to a string
        // of up to 1024 chars.
        JSONObject trusted = json.getJSONObject("trusted");
        if (trusted.length() > 16) {
            Check.fail("Check failed.");
            return;
        }
        Iterator<String> emails = trusted.keys();
        while (emails.hasNext()) {
            String email = emails.next();
            requireEmail(email);
            requireString(1024, trusted.get(email));
        }
        // login may be absent or null; otherwise it needs exactly email and a password of up to
        // 256 chars.
        if (topLevelKeys.contains("login") && !json.isNull("login")) {
            JSONObject login = json.getJSONObject("login");
            if (!SequencesKt.toSet(SequencesKt.asSequence(login.keys())).equals(ArrayHelpers.setOf(new String[]{"email", "password"}))) {
                Check.fail("Check failed.");
                return;
            }
            requireEmail(login.get("email"));
            requireString(256, login.get("password"));
        }
    }

    /**
     * Every method first needs an unlocked device, and each argument map must have exactly the
     * listed key set, origin included.
     */
    public Serializable handleRequest(MethodCall request) throws java.io.IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Object argumentsObject = request.arguments;
        requireUnlocked();

        String method = (String) request.method;
        // eraseAll runs before readState, so it still works when the file is missing, corrupt or
        // no longer decrypts.
        if (method.equals("eraseAll")) {
            if (!ObjectEquality.equal(((Map<?, ?>) argumentsObject).keySet(), SharedUtils.singletonSet("origin"))) {
                Check.fail("Check failed.");
                return null;
            }
            atomicFile.delete();
            // The delete is checked by confirming that no base, ".bak" or ".new" file remains
            // before the key is removed.
            if (file.exists() || new File(file.getPath() + ".bak").exists() || new File(file.getPath() + ".new").exists()) {
                Check.fail("Check failed.");
                return null;
            }
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load((java.security.KeyStore.LoadStoreParameter) (null));
            // The key is deleted only after the files are gone, so no encrypted file is left whose
            // key no longer exists.
            store.deleteEntry(keyAlias);
            return null;
        }

        // Every remaining method starts from the freshly decrypted state; trusted is the same
        // object held inside it, so edits to trusted change state too.
        JSONObject state = readState();
        JSONObject trusted = state.getJSONObject("trusted");

        switch (method) {
            case "readSession": {
                if (!ObjectEquality.equal(((Map<?, ?>) argumentsObject).keySet(), SharedUtils.singletonSet("origin"))) {
                    Check.fail("Check failed.");
                    return null;
                }
                if (state.isNull("session")) {
                    return null;
                }
                JSONObject session = state.getJSONObject("session");
                // The lock state is checked again after decryption and just before the secrets are
                // returned.
                requireUnlocked();
                return (Serializable) Capacity.mapOf(new NameValue[]{
                        new NameValue("token", session.getString("token")),
                        new NameValue("accountEmail", session.getString("accountEmail"))
                });
            }

            case "readLogin": {
                if (!ObjectEquality.equal(((Map<?, ?>) argumentsObject).keySet(), SharedUtils.singletonSet("origin"))) {
                    Check.fail("Check failed.");
                    return null;
                }
                // login is optional in the stored state, so both a missing key and an explicit
                // null mean nothing is saved.
                if (!state.has("login") || state.isNull("login")) {
                    return null;
                }
                JSONObject login = state.getJSONObject("login");
                requireUnlocked();
                return (Serializable) Capacity.mapOf(new NameValue[]{
                        new NameValue("email", login.getString("email")),
                        new NameValue("password", login.getString("password"))
                });
            }

            case "saveSession": {
                Map<?, ?> arguments = (Map<?, ?>) argumentsObject;
                // trustedDeviceId is optional; when given, it is stored under the same account
                // email as the session.
                if (!(ObjectEquality.equal(arguments.keySet(), ArrayHelpers.setOf(new String[]{"origin", "token", "accountEmail"}))
                        || ObjectEquality.equal(arguments.keySet(), ArrayHelpers.setOf(new String[]{"origin", "token", "accountEmail", "trustedDeviceId"})))) {
                    Check.fail("Check failed.");
                    return null;
                }
                // The email is validated once and reused as both the session field and the
                // trusted-map key.
                String accountEmail = requireEmail(arguments.get("accountEmail"));
                state.put("session", new JSONObject()
                        .put("token", requireString(4096, arguments.get("token")))
                        .put("accountEmail", accountEmail)
                );

                if (arguments.containsKey("trustedDeviceId")) {
                    trusted.put(accountEmail, requireString(1024, arguments.get("trustedDeviceId")));
                }
                // writeState validates the whole state, so a 17th trusted entry fails there before
                // anything is written.
                writeState(state);
                return null;
            }

            case "clearSession": {
                if (!ObjectEquality.equal(((Map<?, ?>) argumentsObject).keySet(), SharedUtils.singletonSet("origin"))) {
                    Check.fail("Check failed.");
                    return null;
                }
                // The session key is kept with a null value because validateJson requires it to be
                // present.
                state.put("session", JSONObject.NULL);
                writeState(state);
                return null;
            }

            case "saveLogin": {
                Map<?, ?> arguments = (Map<?, ?>) argumentsObject;
                if (!ObjectEquality.equal(arguments.keySet(), ArrayHelpers.setOf(new String[]{"origin", "email", "password"}))) {
                    Check.fail("Check failed.");
                    return null;
                }
                state.put("login", new JSONObject().put("email", requireEmail(arguments.get("email"))).put("password", requireString(256, arguments.get("password"))));
                writeState(state);
                return null;
            }

            case "clearLogin": {
                if (!ObjectEquality.equal(((Map<?, ?>) argumentsObject).keySet(), SharedUtils.singletonSet("origin"))) {
                    Check.fail("Check failed.");
                    return null;
                }
                // Setting login to null adds the key when it was absent, which the four-key form
                // of validateJson allows.
                state.put("login", JSONObject.NULL);
                writeState(state);
                return null;
            }

            case "readTrustedDevice": {
                Map<?, ?> arguments = (Map<?, ?>) argumentsObject;
                if (!ObjectEquality.equal(arguments.keySet(), ArrayHelpers.setOf(new String[]{"origin", "accountEmail"}))) {
                    Check.fail("Check failed.");
                    return null;
                }
                String accountEmail = requireEmail(arguments.get("accountEmail"));
                requireUnlocked();
                // Returns the stored device id string, or null when this email has no entry.
                return trusted.has(accountEmail) ? trusted.getString(accountEmail) : null;
            }

            case "forgetTrustedDevice": {
                Map<?, ?> arguments = (Map<?, ?>) argumentsObject;
                if (!ObjectEquality.equal(arguments.keySet(), ArrayHelpers.setOf(new String[]{"origin", "accountEmail"}))) {
                    Check.fail("Check failed.");
                    return null;
                }
                // Removing an email that has no entry changes nothing, but the state is still
                // rewritten.
                trusted.remove(requireEmail(arguments.get("accountEmail")));
                writeState(state);
                return null;
            }

            case "bindSourceOwner": {
                Map<?, ?> arguments = (Map<?, ?>) argumentsObject;
                if (!ObjectEquality.equal(arguments.keySet(), ArrayHelpers.setOf(new String[]{"origin", "accountId", "accountEmail", "token"}))) {
                    Check.fail("Check failed.");
                    return null;
                }
                // getJSONObject throws a JSONException when the session is null, so this method
                // needs an active session.
                JSONObject session = state.getJSONObject("session");
                // Both the email and the token passed in must equal the stored session values; the
                // method changes no state.
                if (!requireEmail(arguments.get("accountEmail")).equals(session.getString("accountEmail"))) {
                    Check.fail("Check failed.");
                    return null;
                }
                if (!requireString(4096, arguments.get("token")).equals(session.getString("token"))) {
                    Check.fail("Check failed.");
                    return null;
                }
                requireUnlocked();
                return null;
            }

            // Any other method name fails with "Unsupported operation".
            default:
                Check.fail("Unsupported operation");
                return null;
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged, and the
        // RuntimeException return type lets callers write throw rethrow(thrown).
        throw (T) thrown;
    }
}
