// Stand-in for Google sign-in's SignInConfiguration: the calling package and its options, handed to the sign-in activity.
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInConfiguration implements Parcelable {
  public final String packageName;
  public final GoogleSignInOptions options;

  public SignInConfiguration(String packageName, GoogleSignInOptions options) {
    this.packageName = packageName;
    this.options = options;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(packageName);
    out.writeParcelable(options, flags);
  }

  public static final Creator<SignInConfiguration> CREATOR = new Creator<SignInConfiguration>() {
    @Override
    public SignInConfiguration createFromParcel(Parcel in) {
      return new SignInConfiguration(in.readString(),
          in.readParcelable(GoogleSignInOptions.class.getClassLoader()));
    }

    @Override
    public SignInConfiguration[] newArray(int size) {
      return new SignInConfiguration[size];
    }
  };
}
