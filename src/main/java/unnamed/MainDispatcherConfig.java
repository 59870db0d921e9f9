/*
 * Fixes value at 0 and, on class load, reads the kotlinx.coroutines.main.delay system property to
 * choose between the main dispatcher and the default pool.
 */
package unnamed;

public abstract class MainDispatcherConfig {
    public static final int value;

    static {
        value = 0;
        int platformValue = PlatformConstants.AVAILABLE_PROCESSORS;
        String property = null;
        try {
            // A SecurityException leaves property null, which is handled the same way as false.
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        // The main dispatcher is only consulted when the property opts in
        if (property != null ? !Boolean.parseBoolean(property) : true) {
            DispatcherPool fallback = DispatcherPool.DEFAULT;
        } else {
            MainDispatcher coroutineDelegate = MainDispatcher.MAIN;
            MainDispatcher mainDispatcher = MainDispatcher.MAIN;
            // When MAIN is null, immediate stays null and the default pool is picked instead.
            MainDispatcher immediate = mainDispatcher != null ? mainDispatcher.immediate : null;
            if (mainDispatcher == null) {
                DispatcherPool fallback = DispatcherPool.DEFAULT;
            }
        }
    }
}
