package unnamed;

/** Runs a task for a scheduled future: mode 0 completes it after one run; modes 1 and 2 (periodic) only on failure. */
public final class RunnableWrapper implements Runnable {
    private final Runnable runnable;
    private final ResultHolder completer;
    private final int mode;

    public RunnableWrapper(Runnable runnable, ResultHolder completer, int mode) {
        this.runnable = runnable;
        this.completer = completer;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            completer.setException(e);
            if (mode != 0) throw e;
            return;
        }
        if (mode == 0) completer.run();
    }
}
