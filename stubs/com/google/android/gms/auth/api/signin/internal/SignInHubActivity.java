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
    public Context context;
  }

  public final ContextHolder contextHolder = new ContextHolder();
  public final LifecycleDispatcher lifecycleRegistry = new LifecycleDispatcher(null);
  public final DecorViewCallback reportFullyDrawnExecutor = new DecorViewCallback(this);
  public Object viewModelStore;

  public SignInHubActivity() {
    contextHolder.context = this;
    for (int kind = 0; kind < 3; kind++) lifecycleRegistry.observers.add(new SignInHubLifecycleObserver(this, kind));
  }

  public ViewModelStore getViewModelStore() {
    return (ViewModelStore) viewModelStore;
  }

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lifecycleRegistry.dispatch(LifecycleEvent.ON_CREATE);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return new RetainedState(viewModelStore);
  }

  @Override
  protected void onStop() {
    super.onStop();
    lifecycleRegistry.dispatch(LifecycleEvent.ON_STOP);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    lifecycleRegistry.dispatch(LifecycleEvent.ON_DESTROY);
  }
}
