package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Iterator helpers over Kotlin sequences. */
public final class CollectionUtil2 {
  private CollectionUtil2() {}

  public static <T> Sequence<T> asSequence(Iterator<T> iterator) {
    return SequencesKt.asSequence(iterator);
  }

  public static <T> Set<T> toSet(Sequence<T> sequence) {
    return SequencesKt.toSet(sequence);
  }

  public static <T> List<T> toList(Iterator<T> iterator) {
    List<T> list = new ArrayList<>();
    iterator.forEachRemaining(list::add);
    return list;
  }
}
