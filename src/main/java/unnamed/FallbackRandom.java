package unnamed;

/** Random numbers from a java.util.Random, for API levels below 34. */
public final class FallbackRandom extends kotlin.random.Random {
  public final java.util.Random source = new java.util.Random();

  @Override
  public int nextBits(int bitCount) {
    return (source.nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
  }
}
