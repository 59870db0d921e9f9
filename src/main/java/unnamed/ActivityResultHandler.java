package unnamed;

import android.content.Intent;

/** Receives activity results; true when the result was this handler's. */
public interface ActivityResultHandler {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
