// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in account the sign-in activity returns.
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleSignInAccount implements Parcelable {
  /** The ID token handed to Dart. */
  public final String idToken;

  public GoogleSignInAccount(String idToken) {
    this.idToken = idToken;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(idToken);
  }

  public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
    @Override
    public GoogleSignInAccount createFromParcel(Parcel in) {
      return new GoogleSignInAccount(in.readString());
    }

    @Override
    public GoogleSignInAccount[] newArray(int size) {
      return new GoogleSignInAccount[size];
    }
  };
}
