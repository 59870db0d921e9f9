package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Baseline-profile transcoding: read the APK's profile and metadata, write the device's format. */
@RunWith(RobolectricTestRunner.class)
public class FProfileTest {
  static DexProfileData dex(String name, int[] classes, int... methodFlagPairs) {
    TreeMap<Integer, Integer> methods = new TreeMap<>();
    int hot = 0;
    for (int i = 0; i < methodFlagPairs.length; i += 2) {
      methods.put(methodFlagPairs[i], methodFlagPairs[i + 1]);
      if ((methodFlagPairs[i + 1] & 1) != 0) hot++;
    }
    return new DexProfileData("base.apk", name, 0x1234L, classes.length, 4 * hot, 10, classes, methods);
  }

  static DexProfileData[] sample() {
    return new DexProfileData[] {dex("classes.dex", new int[] {2, 7}, 3, 1, 5, 3, 9, 6), dex("classes2.dex", new int[] {1}, 0, 5)};
  }

  static FileInputStream file(byte[]... parts) throws Exception {
    File f = File.createTempFile("prof", ".bin");
    f.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(f)) {
      for (byte[] p : parts) out.write(p);
    }
    return new FileInputStream(f);
  }

  static byte[] deflate(byte[] body) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (DeflaterOutputStream d = new DeflaterOutputStream(bos, new Deflater())) {
      d.write(body);
    }
    return bos.toByteArray();
  }

  /** v002 metadata: per dex a hash, its key, a type-id count and delta-encoded class indices. */
  static byte[] metadataV2(String[] keys, int[][] classes) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < keys.length; i++) {
      ProfileUtils.writeShort(body, 0);
      ProfileUtils.writeShort(body, keys[i].length());
      body.write(keys[i].getBytes("UTF-8"));
      ProfileUtils.writeUnsigned(body, 100 + i, 4);
      ProfileUtils.writeShort(body, classes[i].length);
      int prev = 0;
      for (int c : classes[i]) {
        ProfileUtils.writeShort(body, c - prev);
        prev = c;
      }
    }
    byte[] raw = body.toByteArray();
    byte[] packed = deflate(raw);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ProfileUtils.writeShort(out, keys.length);
    ProfileUtils.writeUnsigned(out, raw.length, 4);
    ProfileUtils.writeUnsigned(out, packed.length, 4);
    out.write(packed);
    return out.toByteArray();
  }

  @Test
  public void apkProfileAndMetadataBecomeTheDeviceProfile() throws Exception {
    // The APK's profile keys its dex files by bare name (no apk name).
    DexProfileData[] asset = sample();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (int i = 0; i < 2; i++) asset[i] = new DexProfileData("", asset[i].dexName, 0x1234L, asset[i].classSetSize, asset[i].hotMethodRegionSize, 10, asset[i].classes, asset[i].methods);
    assertTrue(ProfileUtils.writeProfile(bos, ProfileConstants.COMPRESSED_FORMAT, asset));
    DexProfileData[] read = ProfileUtils.readProfileFromStream(file(bos.toByteArray()), ProfileConstants.COMPRESSED_FORMAT, "base.apk");
    assertEquals("classes2.dex", read[1].dexName);
    assertEquals(sample()[0].methods, read[0].methods);
    assertEquals(sample()[1].methods, read[1].methods);
    assertArrayEquals(new int[] {2, 7}, read[0].classes);

    byte[] meta = metadataV2(new String[] {"classes.dex", "base.apk!classes2.dex"}, new int[][] {{4, 6, 9}, {}});
    ProfileUtils.readVersionedMetadata(file(meta), ProfileConstants.METADATA_V2, ProfileConstants.PLAIN_FORMAT, read);
    assertEquals(101, read[1].typeIdCount);
    assertArrayEquals("class lists are taken for 001", new int[] {4, 6, 9}, read[0].classes);
    DexProfileData[] block = ProfileUtils.readProfileFromStream(file(bos.toByteArray()), ProfileConstants.COMPRESSED_FORMAT, "base.apk");
    ProfileUtils.readVersionedMetadata(file(meta), ProfileConstants.METADATA_V2, ProfileConstants.BLOCK_FORMAT, block);
    assertEquals(100, block[0].typeIdCount);
    assertArrayEquals(new int[] {2, 7}, block[0].classes);

    // Written for the device, the keys carry the apk name.
    bos.reset();
    assertTrue(ProfileUtils.writeProfile(bos, ProfileConstants.COMPRESSED_FORMAT, read));
    DexProfileData[] device = ProfileUtils.readProfileFromStream(file(bos.toByteArray()), ProfileConstants.COMPRESSED_FORMAT, "base.apk");
    assertEquals("base.apk", device[0].dexName);
    assertEquals("base.apk!classes2.dex", device[1].dexName);
    assertEquals(read[1].methods, device[1].methods);
    assertArrayEquals(new int[] {4, 6, 9}, device[0].classes);
  }

  @Test
  public void blockFormatWritesThreeSectionsAfterTheirHeaders() throws Exception {
    DexProfileData[] data = sample();
    data[0].typeIdCount = 50;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    assertTrue(ProfileUtils.writeProfile(bos, ProfileConstants.BLOCK_FORMAT, data));
    ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray());
    assertEquals(3, ProfileUtils.readUnsignedLE(in, 4));
    long[] types = new long[3];
    long offset = 60;
    for (int i = 0; i < 3; i++) {
      types[i] = ProfileUtils.readUnsignedLE(in, 4);
      assertEquals(offset, ProfileUtils.readUnsignedLE(in, 4));
      offset += ProfileUtils.readUnsignedLE(in, 4);
      ProfileUtils.readUnsignedLE(in, 4);
    }
    assertArrayEquals(new long[] {0, 2, 3}, types);
    // The 8 header bytes (magic, version) the caller writes first are not part of this output.
    assertEquals(offset - 8, bos.size());
    // The raw dex section: count, then checksum and type-id count of the first dex.
    assertEquals(2, ProfileUtils.readUnsignedLE(in, 2));
    ProfileUtils.readUnsignedLE(in, 4);
    assertEquals(50, ProfileUtils.readUnsignedLE(in, 4));
  }

  @Test
  public void olderFormatsAndUnknownVersion() throws Exception {
    for (byte[] v : new byte[][] {ProfileConstants.INTERLEAVED_FORMAT, ProfileConstants.FLAGGED_FORMAT, ProfileConstants.PLAIN_FORMAT}) {
      assertTrue(ProfileUtils.writeProfile(new ByteArrayOutputStream(), v, sample()));
    }
    assertEquals("base.apk:classes2.dex", ProfileUtils.profileKey("base.apk", "classes2.dex", ProfileConstants.PLAIN_FORMAT));
    assertFalse(ProfileUtils.writeProfile(new ByteArrayOutputStream(), new byte[] {'0', '9', '9', 0}, sample()));
  }

  static String failure(ThrowingRunnable r) {
    try {
      r.run();
    } catch (Exception e) {
      return e.getMessage();
    }
    return "no failure";
  }

  interface ThrowingRunnable {
    void run() throws Exception;
  }

  @Test
  public void malformedInputIsRefused() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ProfileUtils.writeProfile(bos, ProfileConstants.COMPRESSED_FORMAT, sample());
    byte[] profile = bos.toByteArray();
    assertEquals("Unsupported version", failure(() -> ProfileUtils.readProfileFromStream(file(profile), ProfileConstants.INTERLEAVED_FORMAT, "base.apk")));
    assertTrue(failure(() -> ProfileUtils.readProfileFromStream(file(profile, new byte[] {7}), ProfileConstants.COMPRESSED_FORMAT, "base.apk")).startsWith("Didn't read enough bytes"));
    byte[] meta = metadataV2(new String[] {"base.apk"}, new int[][] {{1}});
    assertEquals("Mismatched number of dex files found in metadata", failure(() -> ProfileUtils.readVersionedMetadata(file(meta), ProfileConstants.METADATA_V2, ProfileConstants.PLAIN_FORMAT, sample())));
    assertTrue(failure(() -> ProfileUtils.readVersionedMetadata(file(meta), ProfileConstants.METADATA_V1, ProfileConstants.BLOCK_FORMAT, sample())).startsWith("Requires new Baseline Profile Metadata"));
  }
}
