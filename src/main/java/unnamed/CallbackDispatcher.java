package unnamed;

/**
 * Pairs dispatch against an ApiClient with the TaskExecutor from getDispatcher.
 */
public interface CallbackDispatcher {
    Object dispatch(ApiClient apiClient, ExecutionContext executionContext);

    TaskExecutor getDispatcher();
}
