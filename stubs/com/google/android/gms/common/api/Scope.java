// Stand-in for Google Play services' Scope (an OAuth scope URI) used by the sign-in options.
package com.google.android.gms.common.api;

public final class Scope {
  public final int version;
  public final String uri;

  public Scope(String uri, int version) {
    this.version = version;
    this.uri = uri;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Scope && uri.equals(((Scope) o).uri);
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }
}
