// Stand-in for Google sign-in's GoogleSignInOptions: the requested scopes, account and server client id.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.HashMap;

public final class GoogleSignInOptions implements Parcelable {
  // q is added for a server client id, r when there is no account or there are scopes;
  // s is a scope that t covers: options asking for t drop s.
  public static final Scope q = new Scope("requested", 1);
  public static final Scope r = new Scope("identity", 1);
  public static final Scope s = new Scope("limited", 1);
  public static final Scope t = new Scope("full", 1);
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(3, new ArrayList<>(), null, false,
      false, false, null, null, new HashMap(), null);

  public final int f;
  public final ArrayList<Scope> g;
  public final Account h;
  public final boolean i;
  public final boolean j;
  public final boolean k;
  public final String l;
  public final String m;
  public final HashMap n;
  public final String o;

  public GoogleSignInOptions(int f, ArrayList<Scope> g, Account h, boolean i, boolean j, boolean k,
      String l, String m, HashMap n, String o) {
    this.f = f;
    this.g = g;
    this.h = h;
    this.i = i;
    this.j = j;
    this.k = k;
    this.l = l;
    this.m = m;
    this.n = n;
    this.o = o;
  }

  /** A copy of the extensions map. */
  public static HashMap c(HashMap extensions) {
    return extensions == null ? new HashMap() : new HashMap(extensions);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(f);
    ArrayList<String> uris = new ArrayList<>();
    for (Scope scope : g) uris.add(scope.uri);
    out.writeStringList(uris);
    out.writeParcelable(h, flags);
    out.writeBooleanArray(new boolean[] {i, j, k});
    out.writeString(l);
    out.writeString(m);
    out.writeMap(n);
    out.writeString(o);
  }

  public static final Creator<GoogleSignInOptions> CREATOR = new Creator<GoogleSignInOptions>() {
    @Override
    public GoogleSignInOptions createFromParcel(Parcel in) {
      int version = in.readInt();
      ArrayList<Scope> scopes = new ArrayList<>();
      for (String uri : in.createStringArrayList()) scopes.add(new Scope(uri, 1));
      Account account = in.readParcelable(Account.class.getClassLoader());
      boolean[] flags = new boolean[3];
      in.readBooleanArray(flags);
      String serverClientId = in.readString();
      String hostedDomain = in.readString();
      HashMap extensions = new HashMap();
      in.readMap(extensions, GoogleSignInOptions.class.getClassLoader());
      return new GoogleSignInOptions(version, scopes, account, flags[0], flags[1], flags[2],
          serverClientId, hostedDomain, extensions, in.readString());
    }

    @Override
    public GoogleSignInOptions[] newArray(int size) {
      return new GoogleSignInOptions[size];
    }
  };
}
