/*
 * Iterates an owner's entries in two phases: first the entries list by index, then the overflow
 * map's entry set through an iterator that is created on first use. remove deletes from whichever
 * phase produced the last element and requires a next call since the previous remove.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class EntryIterator implements Iterator {
  public boolean started;
  public final EntryOwner owner;
  public int index;
  public Iterator delegate;

  public EntryIterator(EntryOwner owner) {
    this.owner = owner;
    // Starting at -1 makes the first next read position 0.
    index = -1;
  }

  public final Iterator getDelegateIterator() {
    Iterator iter = this.delegate;
    if (iter == null) {
      Set s = this.owner.overflowEntries.entrySet();
      iter = s.iterator();
      this.delegate = iter;
    }
    return iter;
  }

  @Override // java.util.Iterator
  public boolean hasNext() {
    return index + 1 < owner.entries.size() ? true
        : !owner.overflowEntries.isEmpty() && getDelegateIterator().hasNext();
  }

  @Override // java.util.Iterator
  public Object next() {
    this.started = true;
    int i = index + 1;
    index = i;
    int size = owner.entries.size();
    Object next = i < size ? owner.entries.get(index)
        : (Map.Entry) getDelegateIterator().next();
    return next;
  }

  @Override // java.util.Iterator
  public void remove() {
    if (this.started) {
      this.started = false;
      owner.checkMutable();
      if (index < owner.entries.size()) {
        int i2 = this.index;
        // Stepping index back lets the next call reread the slot that the removal shifted. For
        // example, removing at index 2 sets index to 1, so next reads position 2, which now holds
        // the old third-index element.
        this.index = i2 - 1;
        owner.removeEntryAt(i2);
        return;
      } else {
        getDelegateIterator().remove();
        return;
      }
    }
    Check.fail("remove() was called before next()");
  }
}
