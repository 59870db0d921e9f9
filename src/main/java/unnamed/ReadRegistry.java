package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/** The open readers of saved sources; clear closes those of one source id. */
public final class ReadRegistry {
  private ReadRegistry() {}

  public static final ConcurrentHashMap.KeySetView<RandomAccessReader, Boolean> active = ConcurrentHashMap.newKeySet();

  public static void clear(String sourceId) {
    for (RandomAccessReader reader : active) {
      if (reader.source.sourceId.equals(sourceId)) reader.close();
    }
  }
}
