package unnamed;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
  public final Status status;

  public StatusException(Status status) {
    // The message is statusCode, then ": ", then statusMessage. A null statusMessage leaves nothing after the colon.
    super(status.statusCode + ": " + (status.statusMessage == null ? "" : status.statusMessage));
    this.status = status;
  }
}
