// Stand-in for Google Play services' Status (result code, message, resolution) as the sign-in code reads it.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Parcelable {
  // j is a success (code 0 or less), l a failure with no further detail (any positive code).
  public static final Status j = new Status(0);
  public static final Status l = new Status(1);

  public final int f;
  public final String g;
  public final PendingIntent h;

  public Status(int f) {
    this(f, null, null);
  }

  public Status(int f, String g, PendingIntent h) {
    this.f = f;
    this.g = g;
    this.h = h;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(f);
    out.writeString(g);
    out.writeParcelable(h, flags);
  }

  public static final Creator<Status> CREATOR = new Creator<Status>() {
    @Override
    public Status createFromParcel(Parcel in) {
      return new Status(in.readInt(), in.readString(), in.readParcelable(PendingIntent.class.getClassLoader()));
    }

    @Override
    public Status[] newArray(int size) {
      return new Status[size];
    }
  };
}
