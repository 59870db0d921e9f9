/*
 * Runs as a transformer over a StateHolder: checks the guard, takes and stats the document, then
 * swaps a rebuilt LeaseTable into the holder and reconciles fragments.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Claims a picked document for the handler's identity: persists the read grant, saves the document's
 * size under a new source id (its earlier source is released), and returns the new StoreConfig.
 */
public final class GrantRequest implements Transformer {
  public final BackgroundMessageHandler handler;
  public final LeaseGuard guard;
  public final String uri;

  public GrantRequest(BackgroundMessageHandler handler, LeaseGuard guard, String uri) {
    this.handler = handler;
    this.guard = guard;
    this.uri = uri;
  }

  @Override
  public Object apply(Object value) {
    StateHolder holder = (StateHolder) value;
    handler.executeSafely(guard);
    ContentAccess access = (ContentAccess) handler.extra;
    AppIdentity identity = (AppIdentity) handler.primary;
    StoreCallback info;
    boolean taken = false;
    try {
      access.take(uri);
      taken = true;
      FileHandle handle = access.open(uri);
      try {
        info = handle.stat();
      } finally {
        ProfileUtils.closeResource(handle, null);
      }
    } catch (Exception e) {
      // A grant already taken is deleted again, so a failed open or stat leaves none behind; any
      // failure becomes GRANT_REQUIRED.
      if (taken) access.delete(uri);
      throw new StoreFailure(StatusCode.GRANT_REQUIRED);
    }
    // Each of the 32 random bytes becomes two hex digits through JoinTransform(0), giving the
    // 64-hex source id.
    byte[] id = new byte[32];
    new SecureRandom().nextBytes(id);
    StoreConfig config = new StoreConfig(identity, ArrayHelpers.joinToString(id, "", new JoinTransform(0), 30));
    LeaseTable table = holder.current();
    List<DeclaredPair> holders = new ArrayList<>();
    // Any holder already named by this URI is dropped, so the re-added HELD entry leaves one
    // holder per URI.
    for (DeclaredPair pair : table.holders) {
      if (!pair.name.equals(uri)) holders.add(pair);
    }
    holders.add(new DeclaredPair(uri, true, HeldState.HELD));
    List<TransferItem> items = SourceLookup.released(table, identity);
    // The new lease is appended to the list SourceLookup.released returns for this identity.
    items.add(new TransferItem(config, uri, TransferStatus.LARGE_HELD, info));
    holder.replace(table, new LeaseTable(holders, items));
    handler.reconcileFragments(holder);
    return config;
  }
}
