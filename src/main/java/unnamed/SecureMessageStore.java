package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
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
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.io.CloseableKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecureMessageStore {
  private static final int VERSION = 1;
  private static final int MAX_FILE_BYTES = 65_536;
  private static final int MAX_MESSAGE_CHARS = 4_000;
  private static final long MAX_SERVER_ID = 9_007_199_254_740_991L;
  private static final long MAX_FILE_ID = 2_147_483_647L;

  // File layout: magic (4 bytes), GCM IV (12 bytes), ciphertext with tag.
  public static final byte[] MAGIC = new byte[] { 'H', 'T', 'M', 1 };

  public static final Set<String> VALID_ROLES = ArrayHelpers.setOf(new String[] { "user", "admin", "super_admin" });
  public static final Set<String> RECORD_KEYS = ArrayHelpers.setOf(new String[] {
    "version", "origin", "accountId", "originalSenderRole", "fileId", "message", "isInternal", "key"
  });
  public static final LinkedHashSet<String> ALLOWED_KEYS;
  static {
    Collection<String> extraKeys = ArrayHelpers.setOf(new String[] { "state", "receipt" });
    int extraSize = extraKeys.size();
    LinkedHashSet<String> keys = new LinkedHashSet<>(Capacity.mapCapacity(RECORD_KEYS.size() + extraSize));
    keys.addAll(RECORD_KEYS);
    keys.addAll(extraKeys);
    ALLOWED_KEYS = keys;
  }
  public static final Set<String> RECEIPT_KEYS = ArrayHelpers.setOf(new String[] {
    "id", "fileId", "senderId", "senderRole", "message", "isInternal", "createdAt"
  });
  public static final KeyPatterns KEY_VALIDATOR = new KeyPatterns();

  public final Context context;
  public final String origin;
  public final String accountId;
  public final File file;
  public final AtomicFile atomicFile;
  public final String keyAlias;
  public final byte[] associatedData;

  public SecureMessageStore(Context context, String origin, String accountId) {
    try {
      this.context = context;
      this.origin = (String) origin;
      this.accountId = (String) accountId;
      if (!(origin.length() >= 1 && origin.length() < 2049)) {
        Checks.fail("Check failed.");
        throw null;
      }
      URI parsed = new URI(origin);
      String host = parsed.getHost();
      if (host == null) {
        Checks.fail("Required value was null.");
        throw null;
      }
      if (!(Equality.equal(parsed.getScheme(), "https") && host.length() > 0 && !host.endsWith(".") &&
        parsed.getRawUserInfo() == null && parsed.getRawPath().length() == 0 &&
        parsed.getRawQuery() == null && parsed.getRawFragment() == null)) {
        Checks.fail("Check failed.");
        throw null;
      }
      if (parsed.getPort() != -1 && !(1 <= parsed.getPort() && parsed.getPort() < 0x10000)) {
        Checks.fail("Check failed.");
        throw null;
      }
      int port = (parsed.getPort() == -1 || parsed.getPort() == 443) ? -1 : parsed.getPort();
      String normalizedHost = host.toLowerCase(Locale.ROOT);
      StringBuilder originBuilder = new StringBuilder();
      originBuilder.append("https://");
      originBuilder.append(normalizedHost);
      if (port != -1) {
        originBuilder.append(":");
        originBuilder.append(port);
      }
      if (!origin.equals(originBuilder.toString())) {
        Checks.fail("Check failed.");
        throw null;
      }
      Pattern accountPattern = Pattern.compile("^[1-9][0-9]{0,9}$");
      if (!accountPattern.matcher(accountId).matches() || Long.parseLong(accountId) > 2_147_483_647L) {
        Checks.fail("Check failed.");
        throw null;
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] digestBytes = digest.digest((origin + "\u0000" + accountId).getBytes(Charsets.UTF_8));
      String identity = ArrayHelpers.joinToString(digestBytes, "", new JoinTransform(3), 30);
      this.file = new File(context.getNoBackupFilesDir(), "secure_messages_v1_" + identity + ".bin");
      this.atomicFile = new AtomicFile(file);
      this.keyAlias = "htu.secure-messages.aes-gcm.v1." + identity;
      this.associatedData = (context.getPackageName() + ":secure-messages:v1:" + origin + "\u0000" + accountId)
        .getBytes(Charsets.UTF_8);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final void requireUserUnlocked() {
    UserManager users = context.getSystemService(UserManager.class);
    if (!users.isUserUnlocked()) {
      Checks.fail("Check failed.");
      return;
    }
    if (context.getSystemService(KeyguardManager.class).isDeviceLocked()) {
      Checks.fail("Check failed.");
    }
  }

  public final SecretKey getOrCreateKey(boolean writable) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(keyAlias)) {
      return (SecretKey) keyStore.getKey(keyAlias, null);
    }
    if (!writable) {
      Checks.fail("Check failed.");
      return null;
    }
    int count = 0;
    Enumeration<String> aliases = keyStore.aliases();
    for (Iterator iterator = SequencesKt.asSequence(new EnumerationAdapter(aliases)).iterator(); iterator.hasNext(); ) {
      String alias = (String) iterator.next();
      if (alias.startsWith("htu.secure-messages.aes-gcm.v1.") && ++count < 0) {
        throw new ArithmeticException("Count overflow has happened.");
      }
    }
    // Caps the number of store keys kept in the Android keystore.
    if (count >= 64) {
      Checks.fail("Check failed.");
      return null;
    }
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
      keyAlias,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setKeySize(256)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true);
    if (Build.VERSION.SDK_INT >= 28) {
      KeyGenSpecHelper.configureForApi28(builder);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(builder.build());
    return generator.generateKey();
  }

  public final String handleCall(MethodCall call) throws ErrnoException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    requireUserUnlocked();
    ReadResult current = readRecords();
    JSONObject currentRecord = current.record;
    Map arguments = (Map) call.arguments;
    if (call.method.equals("readPending")) {
      requireUserUnlocked();
      if (currentRecord != null) {
        return JsonHelpers.canonicalize(currentRecord);
      }
      return null;
    }
    String expected = (String) arguments.get("expected");
    JSONObject expectedRecord = expected != null ? JsonHelpers.parseObject(expected) : null;
    if (expectedRecord != null) validateRecord(expectedRecord);
    String next = (String) arguments.get("next");
    JSONObject nextRecord = next != null ? JsonHelpers.parseObject(next) : null;
    if (nextRecord != null) validateRecord(nextRecord);
    // Compare-and-swap: the stored record must match what the caller expects.
    if (!Equality.equal(JsonHelpers.canonicalize(currentRecord), JsonHelpers.canonicalize(expectedRecord))) {
      Checks.fail("Check failed.");
      return null;
    }
    String state = currentRecord != null ? currentRecord.getString("state") : null;
    if (state == null) {
      if (nextRecord == null || !Equality.equal(nextRecord.getString("state"), "pending")) {
        Checks.fail("Check failed.");
        return null;
      }
    } else if (state.equals("pending")) {
      if (currentRecord == null) {
        Checks.fail("Required value was null.");
        return null;
      }
      if (nextRecord == null || !ArrayHelpers.setOf(new String[] { "confirmed", "conflict" }).contains(nextRecord.getString("state"))) {
        Checks.fail("Check failed.");
        return null;
      }
      for (String key : RECORD_KEYS) {
        if (!Equality.equal(JsonHelpers.canonicalize(currentRecord.get(key)), JsonHelpers.canonicalize(nextRecord.get(key)))) {
          Checks.fail("Check failed.");
          return null;
        }
      }
    } else if (state.equals("confirmed") || state.equals("conflict")) {
      if (nextRecord != null) {
        Checks.fail("Check failed.");
        return null;
      }
    } else {
      Checks.fail("Unavailable");
      return null;
    }
    boolean create = current.missing;
    AtomicFile target = atomicFile;
    if (nextRecord != null) validateRecord(nextRecord);
    JSONObject envelope = new JSONObject();
    envelope.put("version", VERSION);
    envelope.put("record", nextRecord != null ? nextRecord : JSONObject.NULL);
    byte[] plaintext = JsonHelpers.canonicalize(envelope).getBytes(Charsets.UTF_8);
    try {
      if (plaintext.length > MAX_FILE_BYTES - 32) {
        throw new IllegalStateException("Check failed.");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(create));
      cipher.updateAAD(associatedData);
      if (cipher.getIV().length != 12) {
        throw new IllegalStateException("Check failed.");
      }
      byte[] header = ArrayHelpers.concat(MAGIC, cipher.getIV());
      byte[] encryptedBytes = ArrayHelpers.concat(header, cipher.doFinal(plaintext));
      requireUserUnlocked();
      FileOutputStream out = target.startWrite();
      try {
        out.write(encryptedBytes);
        out.getFD().sync();
        target.finishWrite(out);
      } catch (Exception writeFailed) {
        target.failWrite(out);
        throw writeFailed;
      }
      fsyncParentDirectory();
      ReadResult readBack = readRecords();
      if (readBack.missing || !Equality.equal(JsonHelpers.canonicalize(readBack.record), JsonHelpers.canonicalize(nextRecord))) {
        throw new IllegalStateException("Check failed.");
      }
      requireUserUnlocked();
      return null;
    } finally {
      Arrays.fill(plaintext, 0, plaintext.length, (byte) 0);
    }
  }

  // Makes the atomic rename durable.
  private void fsyncParentDirectory() throws ErrnoException {
    File parent = file.getParentFile();
    if (parent == null) {
      throw new IllegalStateException("Required value was null.");
    }
    if (!parent.isDirectory()) {
      throw new IllegalStateException("Check failed.");
    }
    FileDescriptor descriptor = Os.open(parent.getPath(), OsConstants.O_RDONLY, 0);
    try { Os.fsync(descriptor); } finally { Os.close(descriptor); }
  }

  public final ReadResult readRecords() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    byte[] bytes;
    FileInputStream input;
    try {
      input = atomicFile.openRead();
    } catch (FileNotFoundException missing) {
      File base = file;
      File parent = base.getParentFile();
      String[] names = parent != null ? parent.list() : null;
      if (names == null) {
        Checks.fail("Required value was null.");
        return null;
      }
      for (String name : names) {
        if (Equality.equal(name, base.getName()) || Equality.equal(name, base.getName() + ".bak") || Equality.equal(name, base.getName() + ".new")) {
          throw missing;
        }
      }
      // Neither a file nor a key exists yet: nothing has been stored.
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      if (!keyStore.containsAlias(keyAlias)) return new ReadResult(null, true);
      throw missing;
    }
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) >= 0) {
        if (output.size() + read > MAX_FILE_BYTES) {
          throw new IllegalStateException("Check failed.");
        }
        output.write(buffer, 0, read);
      }
      bytes = output.toByteArray();
    } catch (Throwable readFailed) {
      CloseableKt.closeFinally(input, readFailed);
      throw readFailed;
    }
    input.close();
    JSONObject parsed;
    if (!(bytes.length >= 32 && Arrays.equals(ArrayHelpers.copyRange(bytes, 0, 4), MAGIC))) {
      Checks.fail("Check failed.");
      return null;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(false), new GCMParameterSpec(128, ArrayHelpers.copyRange(bytes, 4, 16)));
    cipher.updateAAD(associatedData);
    byte[] plaintext = cipher.doFinal(bytes, 16, bytes.length - 16);
    try {
      Charset charset = Charsets.UTF_8;
      CharsetDecoder decoder = charset.newDecoder();
      CodingErrorAction action = CodingErrorAction.REPORT;
      String text = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(plaintext)).toString();
      parsed = JsonHelpers.parseObject(text);
      JsonHelpers.requireOnlyKeys(parsed, ArrayHelpers.setOf(new String[] { "version", "record" }));
      if (JsonHelpers.requireLong(parsed.get("version"), VERSION) != VERSION) {
        throw new IllegalStateException("Check failed.");
      }
      if (!parsed.isNull("record")) {
        parsed = parsed.getJSONObject("record");
        validateRecord(parsed);
      } else parsed = null;
    } finally {
      Arrays.fill(plaintext, 0, plaintext.length, (byte) 0);
    }
    return new ReadResult(parsed, false);
  }

  public final void validateRecord(JSONObject record) throws JSONException {
    JsonHelpers.requireOnlyKeys(record, ALLOWED_KEYS);
    if (JsonHelpers.requireLong(record.get("version"), VERSION) != VERSION) {
      Checks.fail("Check failed.");
      return;
    }
    if (!(Equality.equal(record.get("origin"), origin) && Equality.equal(record.get("accountId"), accountId))) {
      Checks.fail("Check failed.");
      return;
    }
    if (!(record.get("originalSenderRole") instanceof String && VALID_ROLES.contains(record.getString("originalSenderRole")))) {
      Checks.fail("Check failed.");
      return;
    }
    JsonHelpers.requireLong(record.get("fileId"), MAX_FILE_ID);
    Object message = record.get("message");
    if (!(message instanceof String && ((String) message).length() >= 1 && ((String) message).length() < MAX_MESSAGE_CHARS + 1)) {
      Checks.fail("Check failed.");
      return;
    }
    String text = (String) message;
    for (int i = 0; i < text.length(); i += 1) {
      char ch = text.charAt(i);
      if ((ch < 32 && ch != '\n' && ch != '\t') || ch == '\u007f') {
        Checks.fail("Check failed.");
        return;
      }
    }
    String joined = CollectionUtil.joinToString(SequenceSplitter.split(text, String.valueOf('\n')), "\n", null, null, new JoinTransform(4), 30);
    // Trims leading and trailing whitespace.
    int start = 0;
    int end = joined.length() - 1;
    boolean startFound = false;
    while (start <= end) {
      boolean whitespace = CharsKt.isWhitespace(joined.charAt(!startFound ? start : end));
      if (!startFound) {
        if (!whitespace) {
          startFound = true;
        } else {
          start++;
        }
      } else {
        if (!whitespace) break;
        end--;
      }
    }
    String normalized = joined.subSequence(start, end + 1).toString();
    if (!Equality.equal(normalized, message)) {
      Checks.fail("Check failed.");
      return;
    }
    // Rejects unpaired surrogates.
    for (int i = 0; i < text.length(); i += 1) {
      char ch = text.charAt(i);
      if (Character.isHighSurrogate(ch)) {
        i += 1;
        if (i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) {
          Checks.fail("Check failed.");
          return;
        }
      } else if (Character.isLowSurrogate(ch)) {
        Checks.fail("Check failed.");
        return;
      }
    }
    if (!(record.get("isInternal") instanceof Boolean)) {
      Checks.fail("Check failed.");
      return;
    }
    Object keyValue = record.get("key");
    if (!(keyValue instanceof String && KEY_VALIDATOR.keyPattern.matcher((CharSequence) keyValue).matches())) {
      Checks.fail("Check failed.");
      return;
    }
    Object stateValue = record.get("state");
    if (!(stateValue instanceof String && ArrayHelpers.setOf(new String[] { "pending", "conflict", "confirmed" }).contains(stateValue))) {
      Checks.fail("Check failed.");
      return;
    }
    if (!stateValue.equals("confirmed")) {
      if (record.isNull("receipt")) {
        return;
      }
      Checks.fail("Check failed.");
      return;
    }
    JSONObject receipt = record.getJSONObject("receipt");
    JsonHelpers.requireOnlyKeys(receipt, RECEIPT_KEYS);
    JsonHelpers.requireLong(receipt.get("id"), MAX_SERVER_ID);
    if (JsonHelpers.requireLong(receipt.get("fileId"), MAX_FILE_ID) != JsonHelpers.requireLong(record.get("fileId"), MAX_FILE_ID)) {
      Checks.fail("Check failed.");
      return;
    }
    if (!Equality.equal(receipt.get("senderId"), accountId)) {
      Checks.fail("Check failed.");
      return;
    }
    if (!(receipt.get("senderRole") instanceof String && VALID_ROLES.contains(receipt.getString("senderRole")))) {
      Checks.fail("Check failed.");
      return;
    }
    if (!Equality.equal(receipt.get("message"), record.get("message"))) {
      Checks.fail("Check failed.");
      return;
    }
    if (!(receipt.get("isInternal") instanceof Boolean && Equality.equal(receipt.get("isInternal"), record.get("isInternal")))) {
      Checks.fail("Check failed.");
      return;
    }
    Object createdAt = receipt.get("createdAt");
    if (!(createdAt instanceof String && ((String) createdAt).length() <= 64)) {
      Checks.fail("Check failed.");
      return;
    }
    Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.\\d{3}(?:\\d{3})?Z$");
    CharSequence createdAtText = (CharSequence) createdAt;
    Matcher matcher = pattern.matcher(createdAtText);
    RegexMatch match = matcher.matches() ? new RegexMatch(matcher, createdAtText) : null;
    if (match == null) {
      Checks.fail("Required value was null.");
      return;
    }
    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
    calendar.setGregorianChange(new Date(Long.MIN_VALUE));
    calendar.setLenient(false);
    calendar.clear();
    int year = Integer.parseInt((String) ((List) match.groupValues()).get(1));
    int month = Integer.parseInt((String) ((List) match.groupValues()).get(2));
    int day = Integer.parseInt((String) ((List) match.groupValues()).get(3));
    int hour = Integer.parseInt((String) ((List) match.groupValues()).get(4));
    int minute = Integer.parseInt((String) ((List) match.groupValues()).get(5));
    int second = Integer.parseInt((String) ((List) match.groupValues()).get(6));
    calendar.set(year, month - 1, day, hour, minute, second);
    // A non-lenient calendar throws here for out-of-range date fields.
    calendar.getTimeInMillis();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
