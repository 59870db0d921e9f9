// Stand-in for Google sign-in's SignInHubActivity (the account picker), with the activity state the sign-in housekeeping reads.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import unnamed.DecorViewCallback;
import unnamed.ViewModelStore;
import unnamed.LifecycleDispatcher;
import unnamed.LifecycleEvent;
import unnamed.RetainedState;
import unnamed.SignInHubLifecycleObserver;

public class SignInHubActivity extends Activity {
  /** The context this activity is available to. */
  public static final class ContextHolder {
    public Context b;
  }

  public final ContextHolder g = new ContextHolder();
  public final LifecycleDispatcher i = new LifecycleDispatcher(null);
  public final DecorViewCallback m = new DecorViewCallback(this);
  public Object k;

  public SignInHubActivity() {
    g.b = this;
    for (int kind = 0; kind < 3; kind++) i.observers.add(new SignInHubLifecycleObserver(this, kind));
  }

  public ViewModelStore getViewModelStore() {
    return (ViewModelStore) k;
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
