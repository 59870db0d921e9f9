package unnamed;

/** The sign-in API a client connects to. */
public final class SignInApis {
  public static final SignInApis API = new SignInApis();
}
