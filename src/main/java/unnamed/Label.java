/*
 * Wraps a string that drives equality, hashing and text. hashCode calls value.hashCode() directly,
 * so it needs a non-null value.
 */
package unnamed;

public final class Label {
  public final String value;

  public Label(String str) {
    value = str;
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj instanceof Label)) {
      String str = ((Label) obj).value;
      return ObjectEquality.areEqual(this.value, str);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.value.hashCode();
  }

  @Override
  public String toString() {
    return this.value;
  }
}
