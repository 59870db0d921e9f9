/*
 * Kotlin property reference whose equality and hash rest on owner, name and signature, and which
 * prints a plain text description when reflection yields no separate object.
 */
package unnamed;

import kotlin.reflect.KCallable;
import kotlin.reflect.KProperty;

public abstract class PropertyReference extends CallableReference implements KProperty {
  public final boolean syntheticJavaProperty;

  public PropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
    super(receiver, owner, name, signature, (flags & 1) == 1);
    // This is always false here, so compute() never returns this and always goes through the
    // cached reflected object.
    this.syntheticJavaProperty = false;
  }

  @Override
  public final boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof PropertyReference) {
      CallableReference ref = (CallableReference) other;
      if (getOwner().equals(ref.getOwner()) && name.equals(ref.name) && signature.equals(ref.signature)) {
        if (Equality.equal(this.receiver, ref.receiver)) {
          return true;
        }
      }
    } else if (other instanceof KProperty) {
      return other.equals(compute());
    }
    return false;
  }

  // Returns this reference itself when flagged, otherwise the lazily computed and cached reflected object.
  public final KCallable compute() {
    if (syntheticJavaProperty) {
      return this;
    }
    KCallable reflected = this.reflected;
    if (reflected == null) {
      reflected = computeReflected();
      this.reflected = reflected;
    }
    return reflected;
  }

  @Override
  public final int hashCode() {
    // Equals (owner*31 + name)*31 + signature over the three hash codes; the receiver is left out,
    // which stays consistent with equals.
    return signature.hashCode() + ((name.hashCode() + (getOwner().hashCode() * 31)) * 31);
  }

  @Override
  public final String toString() {
    KCallable reflected = compute();
    if (reflected != this) {
      return reflected.toString();
    }
    return CommonHelpers.appendAndBuild(new StringBuilder("property "), name, " (Kotlin reflection is not available)");
  }
}
