// Stand-in for Google sign-in's SignInHubActivity (the account picker), with the activity state the sign-in housekeeping reads.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import unnamed.DecorViewCallback;
import unnamed.DefaultSignInState;
import unnamed.LifecycleEvent;
import unnamed.LifecycleObserver;
import unnamed.RetainedState;
import unnamed.SignInHubLifecycleObserver;

public class SignInHubActivity extends Activity {
  /** The context this activity is available to. */
  public static final class ContextHolder {
    public Context b;
  }

  /** The observers of this activity's lifecycle. */
  public static final class Observers {
    public final List<LifecycleObserver> list = new ArrayList<>();

    public void b(LifecycleObserver observer) {
      list.remove(observer);
    }

    void dispatch(LifecycleEvent event) {
      for (LifecycleObserver observer : new ArrayList<>(list)) observer.onLifecycleEvent(null, event);
    }
  }

  public final ContextHolder g = new ContextHolder();
  public final Observers i = new Observers();
  public final DecorViewCallback m = new DecorViewCallback(this);
  public Object k;

  public SignInHubActivity() {
    g.b = this;
    for (int kind = 0; kind < 3; kind++) i.list.add(new SignInHubLifecycleObserver(this, kind));
  }

  public DefaultSignInState g() {
    if (k == null) i.dispatch(LifecycleEvent.ON_CREATE);
    return (DefaultSignInState) k;
  }

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    i.dispatch(LifecycleEvent.ON_CREATE);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return new RetainedState(k);
  }

  @Override
  protected void onStop() {
    super.onStop();
    i.dispatch(LifecycleEvent.ON_STOP);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    i.dispatch(LifecycleEvent.ON_DESTROY);
  }
}
