package unnamed;

import com.google.android.gms.cloudmessaging.Rpc;

/** The ways messaging reaches the push service: the messaging client, the RPC and the device facts. */
public final class PushServiceAccess {
  public final Object h;
  public final Object i;
  public final Object j;

  public PushServiceAccess(PushServiceClient client, Rpc rpc, PushServiceMetadata metadata) {
    this.h = client;
    this.i = rpc;
    this.j = metadata;
  }

  /** Whether Play services is on the device at all. */
  public boolean c() {
    return ((PushServiceMetadata) j).c() > 0;
  }
}
