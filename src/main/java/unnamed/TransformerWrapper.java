package unnamed;

/** Runs a ledger transformer inside the ledger's file lock: decrypt the table, apply, and encrypt and write it back if it changed. */
public final class TransformerWrapper implements LockedAction {
  public final Transformer transformer;
  public final int kind;
  public final BackgroundMessageHandler ledger;

  public TransformerWrapper(Transformer transformer, int kind, BackgroundMessageHandler ledger) {
    this.transformer = transformer;
    this.kind = kind;
    this.ledger = ledger;
  }

  @Override
  public Object run() throws Exception {
    LeaseTable table = BackgroundMessageHandler.decryptPayload(ledger);
    StateHolder holder = new StateHolder(table);
    Object result = transformer.apply(holder);
    if (!holder.current().equals(table)) BackgroundMessageHandler.encryptPayload(ledger, holder.current());
    return result;
  }
}
