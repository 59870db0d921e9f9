package unnamed;

/** The one reply to a method call: a success value, an error, or not implemented. */
public interface ResultCallback {
  void success(Object result);

  void error(String errorCode, String errorMessage, Object errorDetails);

  void notImplemented();
}
