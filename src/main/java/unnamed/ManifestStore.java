package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/** One source's large manifest: its checkpoint (AES-GCM under its own keystore key, in a kind 1 LedgerStore) and its digest file. */
public final class ManifestStore {
  public final StoreConfig config;
  public final StoreCallback range;
  public final LedgerStore store;
  public final DigestFile digests;
  public final KeystoreKeyProvider keys;
  public final byte[] aad;

  public ManifestStore(StoreConfig config, StoreCallback range, LedgerStore store, DigestFile digests, KeystoreKeyProvider keys, String packageName) {
    this.config = config;
    this.range = range;
    this.store = store;
    this.digests = digests;
    this.keys = keys;
    this.aad = (packageName + ":large-manifest:v1:" + config.sourceId).getBytes(StandardCharsets.UTF_8);
  }

  /** The saved checkpoint, or null when none is saved or its key is gone. Call under the store's lock. */
  public LargeManifestState load() throws Exception {
    byte[] sealed = store.readFile();
    if (sealed == null || !keys.hasAlias()) return null;
    SharedUtils.requireTrue(sealed.length > 28);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, keys.getOrCreateKey(false), new GCMParameterSpec(128, sealed, 0, 12));
    cipher.updateAAD(aad);
    byte[] plain = cipher.doFinal(sealed, 12, sealed.length - 12);
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
      StoreCallback savedRange = new StoreCallback(in.readLong());
      return new LargeManifestState(config, savedRange, in.readUTF(), in.readLong(), in.readUTF(), ManifestState.valueOf(in.readUTF()));
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  /** Saves the checkpoint. Call under the store's lock. */
  public void save(LargeManifestState state) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeLong(state.range.size);
    out.writeUTF(state.name);
    out.writeLong(state.offset);
    out.writeUTF(state.key);
    out.writeUTF(state.state.name());
    byte[] plain = bytes.toByteArray();
    store.writeAtomically(keys.seal(aad, plain));
    Arrays.fill(plain, (byte) 0);
  }
}
