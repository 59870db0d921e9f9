package unnamed;

public abstract class DefaultRandomHolder {
	/**
	 * Chosen once when the class loads. SDK levels below 34 get the fallback random.
	 */
	public static final kotlin.random.Random defaultRandom;

	static {
		final Integer sdkInt = SdkInfo.sdkInt;
		// An unknown SDK level gets the thread-local random.
		defaultRandom = sdkInt != null && sdkInt.intValue() < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
			? new FallbackRandom()
			: new PlatformThreadLocalRandom();
	}

	public DefaultRandomHolder() {}

	public DefaultRandomHolder(final int arity) {}
}
