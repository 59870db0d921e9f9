// Stand-in for Google sign-in's GoogleSignInOptions: the requested scopes, account and server client id.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.HashMap;

public final class GoogleSignInOptions implements Parcelable {
  // SERVER_CLIENT_SCOPE is added for a server client id, IDENTITY_SCOPE when there is no account or
  // there are scopes; LIMITED_SCOPE is a scope that FULL_SCOPE covers: options asking for FULL_SCOPE
  // drop LIMITED_SCOPE.
  public static final Scope SERVER_CLIENT_SCOPE = new Scope("requested", 1);
  public static final Scope IDENTITY_SCOPE = new Scope("identity", 1);
  public static final Scope LIMITED_SCOPE = new Scope("limited", 1);
  public static final Scope FULL_SCOPE = new Scope("full", 1);
  /**
   * This stub's default asks for no scopes, ID or profile, while the real DEFAULT_SIGN_IN of
   * Google sign-in is built to request the user's ID and profile.
   */
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(3, new ArrayList<>(), null, false,
      false, false, null, null, new HashMap(), null);

  public final int versionCode;
  public final ArrayList<Scope> scopes;
  public final Account account;
  public final boolean idTokenRequested;
  public final boolean serverAuthCodeRequested;
  public final boolean forceCodeForRefreshToken;
  public final String serverClientId;
  public final String hostedDomain;
  public final HashMap extensions;
  public final String logSessionId;

  public GoogleSignInOptions(int versionCode, ArrayList<Scope> scopes, Account account,
      boolean idTokenRequested, boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId, String hostedDomain, HashMap extensions, String logSessionId) {
    this.versionCode = versionCode;
    this.scopes = scopes;
    this.account = account;
    this.idTokenRequested = idTokenRequested;
    this.serverAuthCodeRequested = serverAuthCodeRequested;
    this.forceCodeForRefreshToken = forceCodeForRefreshToken;
    this.serverClientId = serverClientId;
    this.hostedDomain = hostedDomain;
    this.extensions = extensions;
    this.logSessionId = logSessionId;
  }

  /** A copy of the extensions map. */
  public static HashMap copyExtensions(HashMap extensions) {
    return extensions == null ? new HashMap() : new HashMap(extensions);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(versionCode);
    ArrayList<String> uris = new ArrayList<>();
    for (Scope scope : scopes) uris.add(scope.uri);
    out.writeStringList(uris);
    out.writeParcelable(account, flags);
    out.writeBooleanArray(new boolean[] {idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken});
    out.writeString(serverClientId);
    out.writeString(hostedDomain);
    out.writeMap(extensions);
    out.writeString(logSessionId);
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
