/*
 * Transformer over a state holder's lease table, with two behaviors chosen by kind. Both call
 * store.executeSafely with the lock, then search the leases for the first item whose source equals
 * the configured source. Kind 0 resets every matching item to PENDING and stores the rebuilt
 * table. It then clears the source path from both registries and reconciles fragments. Any other
 * kind returns the matching item only when it may be taken over, and otherwise reports a status
 * code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class ConflictResolver implements Transformer {
    /**
     * 0 selects the reset. Any other value selects the takeover check.
     */
    public final int kind;
    public final BackgroundMessageHandler store;
    public final LeaseGuard lock;
    public final StoreConfig source;

    public ConflictResolver(BackgroundMessageHandler store, LeaseGuard lock, StoreConfig source, int kind) {
        this.kind = kind;
        this.store = store;
        this.lock = lock;
        this.source = source;
    }

    @Override
    public final Object apply(Object value) {
        try {
            LeaseGuard lock = this.lock;
            BackgroundMessageHandler store = this.store;
            switch (this.kind) {
                case 0: {
                    // reset the matching item to pending
                    StoreConfig source = this.source;
                    String sourcePath = source.sourceId;
                    StateHolder holder = (StateHolder) value;
                    holder.getClass();
                    store.executeSafely(lock);

                    LeaseTable current = holder.current();
                    Iterable items = current.leases;
                    Iterator iterator = items.iterator();
                    Object found;
                    // The do-while stops at the first equal source. found ends as null when
                    // nothing matches, including when the lease list is empty.
                    do {
                        if (!iterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = iterator.next();
                    } while (!ObjectEquality.areEqual(((TransferItem) found).source, source));

                    TransferItem match = (TransferItem) found;
                    // With no match, nothing is replaced or cleared, and Unit is returned.
                    if (match != null) {
                        // The list is sized from collectionSizeOrDefault: the collection's size,
                        // or 10 if items is not a collection.
                        ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10));
                        for (TransferItem item : (Iterable<TransferItem>) items) {
                            if (ObjectEquality.areEqual(item.source, source)) {
                                // Every matching item gets the first match's name, PENDING status
                                // and a null last field. If two items share the source, both take
                                // the name of the first one found.
                                item = new TransferItem(source, match.name, TransferStatus.PENDING, null);
                            }
                            list.add(item);
                        }
                        holder.replace(current, LeaseTable.copy(current, null, list, 1));

                        // release the source
                        // The path is cleared from both registries only after the new state has
                        // been handed to holder.update.
                        SourceRegistry.clear(sourcePath);
                        ReadRegistry.clear(sourcePath);
                        // Reconciliation runs only after both registries have dropped the path.
                        store.reconcileFragments(holder);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    // return the matching item if it may be taken over
                    StateHolder holder = (StateHolder) value;
                    holder.getClass();
                    store.executeSafely(lock);

                    Iterator iterator = holder.current().leases.iterator();
                    StoreConfig source = this.source;
                    Object found;
                    do {
                        if (!iterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = iterator.next();
                    } while (!ObjectEquality.areEqual(((TransferItem) found).source, source));

                    TransferItem match = (TransferItem) found;
                    if (match == null) {
                        // No lease for the source fails with UNAVAILABLE.
                        throw new StoreFailure(StatusCode.UNAVAILABLE);
                    }

                    TransferStatus status = match.state;
                    boolean unchanged;
                    // LARGE_CHANGED always counts as changed. Any other status counts as changed
                    // only when the source path is in SourceRegistry.modified.
                    if (status != TransferStatus.LARGE_CHANGED) {
                        String sourcePath = source.sourceId;
                        unchanged = !SourceRegistry.modified.contains(sourcePath);
                    } else {
                        unchanged = false;
                    }

                    TransferItem resource = null;
                    // A changed source gives SOURCE_CHANGED. An unchanged one with a status other
                    // than LARGE_HELD gives CONFLICT. LARGE_HELD whose name is missing from
                    // store.extra gives GRANT_REQUIRED. Only LARGE_HELD with existing content
                    // leaves resource set to the match.
                    if (unchanged) {
                        if (status == TransferStatus.LARGE_HELD) {
                            if (((ContentAccess) store.extra).exists(match.name)) {
                                resource = match;
                            } else {
                                Check.failWith(StatusCode.GRANT_REQUIRED);
                            }
                        } else {
                            Check.failWith(StatusCode.CONFLICT);
                        }
                    } else {
                        Check.failWith(StatusCode.SOURCE_CHANGED);
                    }
                    return resource;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
