package unnamed;

/** The processor count the default dispatcher sizes its pool on. */
public final class PlatformConstants {
    public static final int AVAILABLE_PROCESSORS = Math.max(2, Runtime.getRuntime().availableProcessors());

    private PlatformConstants() {}
}
