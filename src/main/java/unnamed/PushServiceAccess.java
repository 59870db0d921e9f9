package unnamed;

import com.google.android.gms.cloudmessaging.Rpc;

/** The ways messaging reaches the push service: the messaging client, the RPC and the device facts. */
public final class PushServiceAccess {
  public final PushServiceClient client;
  public final Rpc rpc;
  public final PushServiceMetadata metadata;

  public PushServiceAccess(PushServiceClient client, Rpc rpc, PushServiceMetadata metadata) {
    this.client = client;
    this.rpc = rpc;
    this.metadata = metadata;
  }

  /** Whether Play services is on the device at all. */
  public boolean hasPlayServices() {
    return metadata.playServicesVersion() > 0;
  }
}
