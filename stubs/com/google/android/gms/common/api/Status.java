// Stand-in for Google Play services' Status (result code, message, resolution) as the sign-in code reads it.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Parcelable {
  // RESULT_SUCCESS is a success (code 0 or less), RESULT_FAILURE a failure with no further detail (any positive code).
  public static final Status RESULT_SUCCESS = new Status(0);
  public static final Status RESULT_FAILURE = new Status(1);

  public final int statusCode;
  public final String statusMessage;
  public final PendingIntent resolution;

  public Status(int statusCode) {
    this(statusCode, null, null);
  }

  public Status(int statusCode, String statusMessage, PendingIntent resolution) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    this.resolution = resolution;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(statusCode);
    out.writeString(statusMessage);
    out.writeParcelable(resolution, flags);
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
