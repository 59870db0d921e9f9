package unnamed;

/** Serves the method calls of a channel. */
public interface MethodCallHandler {
  void onMethodCall(MethodCall call, ResultCallback result);
}
