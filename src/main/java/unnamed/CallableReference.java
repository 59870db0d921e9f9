package unnamed;

import kotlin.reflect.KCallable;

/** A callable reference: receiver g, owner class, name i and JVM signature j; f caches the reflected object. */
public abstract class CallableReference {
    public transient KCallable f;
    public final Object g;
    private final Class owner;
    public final String i;
    public final String j;

    public CallableReference(Object receiver, Class owner, String name, String signature, boolean topLevel) {
        this.g = receiver;
        this.owner = owner;
        this.i = name;
        this.j = signature;
    }

    /** Without kotlin-reflect a reference reflects itself. */
    public KCallable c() { return (KCallable) this; }

    public Class d() { return owner; }
}
