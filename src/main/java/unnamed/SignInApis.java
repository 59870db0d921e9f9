package unnamed;

/** A named API a client connects to. */
public final class SignInApis {
  public static final SignInApis API = new SignInApis("Auth.GOOGLE_SIGN_IN_API");

  public final String name;

  public SignInApis(String name) {
    this.name = name;
  }
}
