package unnamed;

import android.content.Intent;

/** An intent sent to the bound push service, completed once the service has processed it. */
public final class ServiceBindRequest {
  public final Intent intent;
  public final TaskCompletionHelper completion = new TaskCompletionHelper();

  public ServiceBindRequest(Intent intent) {
    this.intent = intent;
  }
}
