package unnamed;

import java.util.Objects;

/** A ledger item: the saved source, the content URI it reads, its state and the size saved with it (null while pending). */
public final class TransferItem {
  public final StoreConfig source;
  public final String name;
  public final TransferStatus state;
  public final StoreCallback info;

  public TransferItem(StoreConfig source, String name, TransferStatus state, StoreCallback info) {
    this.source = Objects.requireNonNull(source);
    this.name = Objects.requireNonNull(name);
    this.state = Objects.requireNonNull(state);
    this.info = info;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TransferItem)) return false;
    TransferItem t = (TransferItem) o;
    return source.equals(t.source) && name.equals(t.name) && state == t.state && Objects.equals(info, t.info);
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, name, state, info);
  }
}
