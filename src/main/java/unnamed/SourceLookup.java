package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Ledger lookups for the handler's identity. Kind 0 finds its saved source in any state, kind 1 only a
 * usable one (not pending); kind 2 drops all its items and releases the grants nothing else uses.
 */
public final class SourceLookup implements Transformer {
  public final BackgroundMessageHandler source;
  public final LeaseGuard guard;
  public final int kind;

  public SourceLookup(BackgroundMessageHandler source, LeaseGuard guard, int kind) {
    this.source = source;
    this.guard = guard;
    this.kind = kind;
  }

  @Override
  public Object apply(Object value) {
    StateHolder holder = (StateHolder) value;
    source.executeSafely(guard);
    AppIdentity identity = (AppIdentity) source.primary;
    LeaseTable table = holder.current();
    if (kind == 2) {
      List<TransferItem> items = released(table, identity);
      if (!items.equals(table.leases)) holder.replace(table, LeaseTable.copy(table, null, items, 1));
      source.reconcileFragments(holder);
      return kotlin.Unit.INSTANCE;
    }
    for (TransferItem item : table.leases) {
      if (item.source.appIdentity.equals(identity) && (kind == 0 || item.state != TransferStatus.PENDING)) return item.source;
    }
    return null;
  }

  /** The table's items, with those of the identity set PENDING. */
  static List<TransferItem> released(LeaseTable table, AppIdentity identity) {
    List<TransferItem> items = new ArrayList<>();
    for (TransferItem item : table.leases) {
      if (item.source.appIdentity.equals(identity)) item = new TransferItem(item.source, item.name, TransferStatus.PENDING, null);
      items.add(item);
    }
    return items;
  }
}
