package unnamed;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.FileNotFoundException;

/** The ledger's view of granted documents: persisted read grants and read-only opens, all under the task's cancellation signal. */
public final class ContentAccess {
  public final ContentResolver resolver;
  public final CancellationSignal signal;

  public ContentAccess(ContentResolver resolver, CancellationSignal signal) {
    this.resolver = resolver;
    this.signal = signal;
  }

  public void ensureReady() {
    signal.throwIfCanceled();
  }

  /** True while a persisted read grant for the URI is held. */
  public boolean exists(String uri) {
    for (UriPermission permission : resolver.getPersistedUriPermissions()) {
      if (permission.isReadPermission() && permission.getUri().toString().equals(uri)) return true;
    }
    return false;
  }

  public void take(String uri) {
    resolver.takePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /** Releases the persisted read grant. */
  public void delete(String uri) {
    resolver.releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  public FileHandle open(String uri) throws FileNotFoundException {
    ensureReady();
    return new FileHandle(resolver.openFileDescriptor(Uri.parse(uri), "r", signal), signal);
  }
}
