/*
 * Robolectric tests of ProfileUtils, which reads an APK's baseline profile and metadata and writes
 * the profile in the device's format. Helpers build DexProfileData from method and flag pairs,
 * write bytes to temporary files for readers that take a FileInputStream, and hand-build deflated
 * v002 metadata. The tests round-trip a compressed profile and merge metadata into it. They check
 * that rewritten keys carry the apk name and lay out the block format's section table. They also
 * check plain keys, refusal of an unknown version and the error message for each kind of malformed
 * input.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProfileConstants.*;
import static unnamed.ProfileUtils.*;

import java.io.*;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Baseline-profile transcoding: read the APK's profile and metadata, write the device's format. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
  /**
   * methodFlagPairs alternates a method index and its flags; the fifth argument is four times the
   * number of pairs with flag bit 0 set, so pairs (3,1), (5,3), (9,6) count two and pass 8.
   */
  static DexProfileData dex(String name, int[] classes, int... methodFlagPairs) {
    TreeMap<Integer, Integer> methods = new TreeMap<>();
    int hot = 0;
    for (int i = 0; i < methodFlagPairs.length; i += 2) {
      methods.put(methodFlagPairs[i], methodFlagPairs[i + 1]);
      if ((methodFlagPairs[i + 1] & 1) != 0) hot++;
    }
    // The APK's profile keys its dex files by bare name (no apk name).
    return new DexProfileData("", name, 0x1234L, classes.length, 4 * hot, 10, classes, methods);
  }

  static DexProfileData[] sample() {
    return new DexProfileData[] {dex("classes.dex", new int[] {2, 7}, 3, 1, 5, 3, 9, 6), dex("classes2.dex", new int[] {1}, 0, 5)};
  }

  /**
   * The file is deleted when the JVM exits, and the returned stream reads it from the start.
   */
  static FileInputStream file(byte[]... parts) throws Exception {
    File f = File.createTempFile("prof", ".bin");
    f.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(f)) {
      for (byte[] p : parts) out.write(p);
    }
    return new FileInputStream(f);
  }

  /** v002 metadata: per dex a hash, its key, a type-id count and delta-encoded class indices. */
  static byte[] metadataV2(String[] keys, int[][] classes) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < keys.length; i++) {
      // Per dex: a 2-byte zero, the key length and its UTF-8 bytes, a 4-byte type-id count of 100
      // plus the index, the class count, and then each class as its gap from the one before, so
      // {4, 6, 9} is written as 4, 2, 3.
      writeShort(body, 0);
      writeShort(body, keys[i].length());
      body.write(keys[i].getBytes("UTF-8"));
      writeUnsigned(body, 100 + i, 4);
      writeShort(body, classes[i].length);
      int prev = 0;
      for (int c : classes[i]) {
        writeShort(body, c - prev);
        prev = c;
      }
    }
    byte[] raw = body.toByteArray();
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    try (DeflaterOutputStream d = new DeflaterOutputStream(packed, new Deflater())) {
      d.write(raw);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The header gives the dex count and the body's sizes before and after deflating, followed by
    // the deflated body.
    writeShort(out, keys.length);
    writeUnsigned(out, raw.length, 4);
    writeUnsigned(out, packed.size(), 4);
    packed.writeTo(out);
    return out.toByteArray();
  }

  @Test
  public void apkProfileAndMetadataBecomeTheDeviceProfile() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    assertTrue(writeProfile(bos, COMPRESSED_FORMAT, sample()));
    DexProfileData[] read = readProfileFromStream(file(bos.toByteArray()), COMPRESSED_FORMAT, "base.apk");
    assertEquals("classes2.dex", read[1].dexName);
    assertEquals(sample()[0].methods, read[0].methods);
    assertArrayEquals(new int[] {2, 7}, read[0].classes);

    byte[] meta = metadataV2(new String[] {"classes.dex", "base.apk!classes2.dex"}, new int[][] {{4, 6, 9}, {}});
    // In the plain format, metadata entries are matched to the profile by key; read[1] gets
    // type-id count 101 and read[0] takes the metadata's class list.
    readVersionedMetadata(file(meta), METADATA_V2, PLAIN_FORMAT, read);
    assertEquals(101, read[1].typeIdCount);
    assertArrayEquals("class lists are taken for 001", new int[] {4, 6, 9}, read[0].classes);
    DexProfileData[] block = readProfileFromStream(file(bos.toByteArray()), COMPRESSED_FORMAT, "base.apk");
    // In the block format, the type-id count is still taken but the class list read from the
    // profile stays.
    readVersionedMetadata(file(meta), METADATA_V2, BLOCK_FORMAT, block);
    assertEquals(100, block[0].typeIdCount);
    assertArrayEquals(new int[] {2, 7}, block[0].classes);

    // Written for the device, the keys carry the apk name.
    bos.reset();
    assertTrue(writeProfile(bos, COMPRESSED_FORMAT, read));
    DexProfileData[] device = readProfileFromStream(file(bos.toByteArray()), COMPRESSED_FORMAT, "base.apk");
    // On rewrite, the first dex key becomes the bare apk name and the second becomes apk!name.
    assertEquals("base.apk", device[0].dexName);
    assertEquals("base.apk!classes2.dex", device[1].dexName);
    assertArrayEquals(new int[] {4, 6, 9}, device[0].classes);
  }

  @Test
  public void blockFormatWritesThreeSectionsAfterTheirHeaders() throws Exception {
    DexProfileData[] data = sample();
    data[0].typeIdCount = 50;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    assertTrue(writeProfile(bos, BLOCK_FORMAT, data));
    ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray());
    assertEquals(3, readUnsignedLE(in, 4));
    long[] types = new long[3];
    // The first section starts at 60: the 8 header bytes, a 4-byte section count and three 16-byte
    // entries, each giving type, offset, size and a fourth 4-byte field.
    long offset = 60;
    for (int i = 0; i < 3; i++) {
      types[i] = readUnsignedLE(in, 4);
      assertEquals(offset, readUnsignedLE(in, 4));
      offset += readUnsignedLE(in, 4);
      readUnsignedLE(in, 4);
    }
    assertArrayEquals(new long[] {0, 2, 3}, types);
    // The 8 header bytes (magic, version) the caller writes first are not part of this output.
    assertEquals(offset - 8, bos.size());
    // The raw dex section: count, then checksum and type-id count of the first dex.
    assertEquals(2, readUnsignedLE(in, 2));
    readUnsignedLE(in, 4);
    assertEquals(50, readUnsignedLE(in, 4));
  }

  @Test
  public void plainKeyAndUnknownVersion() throws Exception {
    // The plain format joins the apk and dex names with a colon.
    assertEquals("base.apk:classes2.dex", profileKey("base.apk", "classes2.dex", PLAIN_FORMAT));
    // An unknown version makes writeProfile return false instead of writing.
    assertFalse(writeProfile(new ByteArrayOutputStream(), new byte[] {'0', '9', '9', 0}, sample()));
  }

  static String failure(org.junit.function.ThrowingRunnable r) {
    return assertThrows(Exception.class, r).getMessage();
  }

  @Test
  public void malformedInputIsRefused() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    writeProfile(bos, COMPRESSED_FORMAT, sample());
    byte[] profile = bos.toByteArray();
    // Reading with a version the reader does not accept fails with "Unsupported version", and one
    // extra trailing byte fails the compressed read.
    assertEquals("Unsupported version", failure(() -> readProfileFromStream(file(profile), INTERLEAVED_FORMAT, "base.apk")));
    assertTrue(failure(() -> readProfileFromStream(file(profile, new byte[] {7}), COMPRESSED_FORMAT, "base.apk")).startsWith("Didn't read enough bytes"));
    byte[] meta = metadataV2(new String[] {"base.apk"}, new int[][] {{1}});
    // Metadata listing one dex against a two-dex profile is refused, and v001 metadata is refused
    // for the block format.
    assertEquals("Mismatched number of dex files found in metadata", failure(() -> readVersionedMetadata(file(meta), METADATA_V2, PLAIN_FORMAT, sample())));
    assertTrue(failure(() -> readVersionedMetadata(file(meta), METADATA_V1, BLOCK_FORMAT, sample())).startsWith("Requires new Baseline Profile Metadata"));
  }
}
