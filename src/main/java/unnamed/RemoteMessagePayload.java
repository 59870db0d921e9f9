/*
 * Wraps the bundle a push message arrived in, extracts its notification fields, and travels
 * through a Parcel as that single bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import java.util.HashMap;
import java.util.Map;

/** A push message: the raw bundle the push service delivered. */
public final class RemoteMessagePayload implements Parcelable {
  public final Bundle bundle;

  public RemoteMessagePayload(Bundle bundle) {
    this.bundle = bundle;
  }

  /** The notification part (keys after "gcm.n."), or null when there is none. */
  public Map<String, String> notification() {
    Map<String, String> notification = new HashMap<>();
    for (String key : bundle.keySet()) {
      // Strips the six-character prefix, so gcm.n.title becomes title; entries with null values
      // are skipped and the others become strings.
      if (key.startsWith("gcm.n.") && bundle.get(key) != null) notification.put(key.substring(6), String.valueOf(bundle.get(key)));
    }
    // An empty map means no notification keys were present.
    return notification.isEmpty() ? null : notification;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeBundle(bundle);
  }

  public static final Creator<RemoteMessagePayload> CREATOR = new Creator<RemoteMessagePayload>() {
    @Override
    public RemoteMessagePayload createFromParcel(Parcel in) {
      // Reads with this class's loader so that parcelables nested in the bundle can be
      // unmarshalled.
      return new RemoteMessagePayload(in.readBundle(RemoteMessagePayload.class.getClassLoader()));
    }

    @Override
    public RemoteMessagePayload[] newArray(int size) {
      return new RemoteMessagePayload[size];
    }
  };
}
