package unnamed;

public interface ResponseHandler extends ContinuationBase {
  /**
   * DelegatingCallback treats a non-null result as a successful resume.
   */
  ResultHolder tryResume(Object token, CancelHandler onCancellation);

  void completeResume(Object token);
}
