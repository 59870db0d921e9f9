package unnamed;

import com.google.android.gms.common.api.Status;

/** Turns a failed API status into the exception callers see. */
public final class ApiExceptionMapper {
  public Exception toException(Status status) {
    return ProfileUtils.taskFromStatus(status);
  }
}
