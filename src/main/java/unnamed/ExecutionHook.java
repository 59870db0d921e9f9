package unnamed;

/** Marks the helpers that perform a future's atomic steps. */
public interface ExecutionHook {}
