/*
 * get() forwards to whatever ValueSource the volatile delegate field holds at that moment. If
 * delegate is still null, get() throws NullPointerException.
 */
package unnamed;

public final class DelegateProvider implements ValueSource {
    public static final RuntimeLogger UNINITIALIZED = new RuntimeLogger(0);

    public static final InitLock INIT_LOCK = new InitLock(5);

    public RuntimeLogger initializer;

    public volatile ValueSource delegate;

    @Override
    public final Object get() { return delegate.get();}
}
