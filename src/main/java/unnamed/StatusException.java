package unnamed;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
  public final Status status;

  public StatusException(Status status) {
    // The message is f, then ": ", then g. A null g leaves nothing after the colon.
    super(status.f + ": " + (status.g == null ? "" : status.g));
    this.status = status;
  }
}
