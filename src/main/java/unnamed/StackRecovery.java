package unnamed;

/** Stack-trace recovery mode for exceptions rethrown from channels: 0 = off. */
public final class StackRecovery {
    public static final int mode = Integer.getInteger("kotlinx.coroutines.stacktrace.recovery.mode", 0);

    private StackRecovery() {}
}
