package unnamed;

import kotlin.reflect.KCallable;
import kotlin.reflect.KProperty;

public abstract class PropertyReference extends CallableReference implements KProperty {
  public final boolean l;

  public PropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
    super(receiver, owner, name, signature, (flags & 1) == 1);
    this.l = false;
  }

  @Override
  public final boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof PropertyReference) {
      CallableReference ref = (CallableReference) other;
      if (d().equals(ref.d()) && i.equals(ref.i) && j.equals(ref.j)) {
        if (Equality.equal(this.g, ref.g)) {
          return true;
        }
      }
    } else if (other instanceof KProperty) {
      return other.equals(f());
    }
    return false;
  }

  // Returns this reference itself when flagged, otherwise the lazily computed and cached reflected object.
  public final KCallable f() {
    if (l) {
      return this;
    }
    KCallable reflected = this.f;
    if (reflected == null) {
      reflected = c();
      this.f = reflected;
    }
    return reflected;
  }

  @Override
  public final int hashCode() {
    return j.hashCode() + ((i.hashCode() + (d().hashCode() * 31)) * 31);
  }

  @Override
  public final String toString() {
    KCallable reflected = f();
    if (reflected != this) {
      return reflected.toString();
    }
    return CommonHelpers.appendAndBuild(new StringBuilder("property "), i, " (Kotlin reflection is not available)");
  }
}
