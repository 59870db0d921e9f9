package unnamed;

import android.os.Bundle;
import com.google.android.gms.cloudmessaging.Rpc;

/** The messaging client of newer Play services: asks the service to delete this app's token. */
public final class vi extends wi {
  public vi(Rpc rpc) {
    super(rpc);
  }

  public TaskCompletionSource d() {
    Bundle request = new Bundle();
    request.putString("delete", "1");
    return rpc.r(wv.b(rpc.f), request, true);
  }
}
