package unnamed;

import android.os.Bundle;
import java.io.IOException;

/** Reads the push service's reply: an "error" entry, or no reply at all, fails with IOException. */
public final class RpcReplyReader implements TaskContinuation {
  @Override
  public Object then(TaskCompletionSource task) throws IOException {
    Bundle reply = (Bundle) ((TaskCompletionSource<?>) task).getResult(IOException.class);
    if (reply == null) throw new IOException("No reply from the push service");
    String error = reply.getString("error");
    if (error != null) throw new IOException(error);
    return reply;
  }
}
