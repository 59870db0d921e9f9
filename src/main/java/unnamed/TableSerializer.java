/*
 * Converts the ledger table to and from bytes with DataOutputStream and DataInputStream: version
 * byte 1, a holder count and each holder's name, release flag and state name, then an item count
 * and each item's three identity fields, source id, name, state name and info size. Decode reads
 * the fields in exactly the order encode writes them, so the two must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The ledger table's byte form: version 1, the holders, then the items. */
public enum TableSerializer {
  DEFAULT;

  public byte[] encode(LeaseTable table) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(1);
      out.writeInt(table.holders.size());
      for (DeclaredPair pair : table.holders) {
        out.writeUTF(pair.name);
        out.writeBoolean(pair.deleteOnRelease);
        out.writeUTF(pair.heldState.name());
      }
      out.writeInt(table.leases.size());
      for (TransferItem item : table.leases) {
        AppIdentity identity = item.source.appIdentity;
        out.writeUTF(identity.origin);
        out.writeUTF(identity.accountId);
        out.writeUTF(identity.scope);
        out.writeUTF(item.source.sourceId);
        out.writeUTF(item.name);
        out.writeUTF(item.state.name());
        // A missing info is stored as -1; decode turns any negative size back into null info.
        out.writeLong(item.info == null ? -1L : item.info.size);
      }
      return bytes.toByteArray();
    } catch (IOException e) {
      // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535 encoded
      // bytes; it is rethrown unchecked here.
      throw new IllegalStateException(e);
    }
  }

  public LeaseTable decode(byte[] data) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // The leading version byte must be 1.
      SharedUtils.requireTrue(in.readByte() == 1);
      int holderCount = in.readInt();
      List<DeclaredPair> holders = new ArrayList<>();
      for (int i = 0; i < holderCount; i++) {
        holders.add(new DeclaredPair(in.readUTF(), in.readBoolean(), HeldState.valueOf(in.readUTF())));
      }
      int itemCount = in.readInt();
      List<TransferItem> items = new ArrayList<>();
      for (int i = 0; i < itemCount; i++) {
        StoreConfig source = new StoreConfig(new AppIdentity(in.readUTF(), in.readUTF(), in.readUTF()), in.readUTF());
        String name = in.readUTF();
        TransferStatus state = TransferStatus.valueOf(in.readUTF());
        long size = in.readLong();
        items.add(new TransferItem(source, name, state, size < 0 ? null : new StoreCallback(size)));
      }
      return new LeaseTable(holders, items);
    } catch (IOException | IllegalArgumentException e) {
      throw new StoreFailure(StatusCode.STORAGE);
    }
  }
}
