/*
 * Walks the holder's current lease table and rebuilds its item list, so that each item of this
 * config's source gets a LARGE_CHANGED copy. The table is swapped only when that changed anything.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Kind 4: marks the ledger items of a saved source LARGE_CHANGED. */
public final class MarkChangedTransformer implements Transformer {
  public final int kind;
  public final StoreConfig config;

  public MarkChangedTransformer(int kind, StoreConfig config) {
    this.kind = kind;
    this.config = config;
  }

  @Override
  public Object apply(Object value) {
    StateHolder holder = (StateHolder) value;
    LeaseTable table = holder.current();
    List<TransferItem> items = new ArrayList<>();
    for (TransferItem item : table.leases) {
      // A new item keeps the source, name and info and changes only the status.
      if (item.source.equals(config)) item = new TransferItem(item.source, item.name, TransferStatus.LARGE_CHANGED, item.info);
      items.add(item);
    }
    // When List.equals finds no difference, the current table is left untouched.
    if (!items.equals(table.leases)) holder.replace(table, LeaseTable.copy(table, null, items, 1));
    return kotlin.Unit.INSTANCE;
  }
}
