package unnamed;

/** The ledger table of one locked transaction; replace swaps it only from the expected current table. */
public final class StateHolder {
  private LeaseTable table;

  public StateHolder(LeaseTable table) {
    this.table = table;
  }

  public LeaseTable current() {
    return table;
  }

  public void replace(LeaseTable expected, LeaseTable updated) {
    if (table != expected) throw new IllegalStateException("Check failed.");
    table = updated;
  }
}
