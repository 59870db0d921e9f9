package unnamed;

import com.google.android.gms.cloudmessaging.Rpc;

/** A client of the push service that talks to it over the RPC. */
public abstract class PushServiceClient {
  public final Rpc rpc;

  protected PushServiceClient(Rpc rpc) {
    this.rpc = rpc;
  }
}
