package unnamed;

import kotlin.reflect.KCallable;

/** A callable reference: receiver, owner class, name and JVM signature; reflected caches the reflected object. */
public abstract class CallableReference {
    public transient KCallable reflected;
    public final Object receiver;
    private final Class owner;
    public final String name;
    public final String signature;

    public CallableReference(Object receiver, Class owner, String name, String signature, boolean topLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    /** Without kotlin-reflect a reference reflects itself. */
    public KCallable computeReflected() { return (KCallable) this; }

    public Class getOwner() { return owner; }
}
