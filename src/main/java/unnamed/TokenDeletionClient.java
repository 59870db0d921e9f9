package unnamed;

import android.os.Bundle;
import com.google.android.gms.cloudmessaging.Rpc;

/** The messaging client of newer Play services: asks the service to delete this app's token. */
public final class TokenDeletionClient extends PushServiceClient {
  public TokenDeletionClient(Rpc rpc) {
    super(rpc);
  }

  public TaskCompletionSource deleteToken() {
    Bundle request = new Bundle();
    request.putString("delete", "1");
    return rpc.send(PushServiceMetadata.senderId(rpc.firebaseApp), request, true);
  }
}
