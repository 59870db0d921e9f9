package unnamed;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/** What a sign-in attempt gave: the account, if any, and its status. */
public final class SignInOutcome {
  public final GoogleSignInAccount account;
  public final Status status;

  public SignInOutcome(GoogleSignInAccount account, Status status) {
    this.account = account;
    this.status = status;
  }
}
