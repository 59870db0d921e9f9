package unnamed;

public abstract class PlatformBridgeHolder {
	/**
	 * Chosen once when the class loads. SDK levels below 34 get the legacy bridge.
	 */
	public static final kotlin.random.Random bridge;

	static {
		final Integer sdkInt = SdkInfo.sdkInt;
		// An unknown SDK level gets the modern bridge.
		bridge = sdkInt != null && sdkInt.intValue() < 34
			? new LegacyBridge()
			: new ModernBridge();
	}

	public PlatformBridgeHolder() {}

	public PlatformBridgeHolder(final int arity) {}
}
