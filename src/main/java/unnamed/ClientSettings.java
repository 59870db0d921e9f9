package unnamed;

import android.os.Looper;

/** How an API client reports failures and which looper runs its callbacks. */
public final class ClientSettings {
  public final ApiExceptionMapper mapper;
  public final Looper looper;

  public ClientSettings(ApiExceptionMapper mapper, Looper looper) {
    this.mapper = mapper;
    this.looper = looper;
  }
}
