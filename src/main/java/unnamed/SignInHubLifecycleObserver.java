/*
 * Runs cleanup or setup for a SignInHubActivity as lifecycle events arrive, with the action fixed
 * by kind at construction. Kind 0 acts on ON_STOP, kind 1 acts on ON_DESTROY, and any other kind
 * acts on the first event of any type.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public final class SignInHubLifecycleObserver implements LifecycleObserver {
    public final int kind;
    public final SignInHubActivity activity;

    public SignInHubLifecycleObserver(SignInHubActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override // unnamed.LifecycleObserver
    public final void onLifecycleEvent(Source source, LifecycleEvent event) {
        int i = this.kind;
        View view = null;
        SignInHubActivity activity = this.activity;
        switch (i) {
            case 0:
                if (event == LifecycleEvent.ON_STOP) {
                    // peekDecorView returns the decor view only if one already exists, so a window
                    // without one is skipped rather than given a new decor view.
                    Window window = activity.getWindow();
                    if (window != null) {
                        view = window.peekDecorView();
                    }
                    if (view != null) {
                        view.cancelPendingInputEvents();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (event == LifecycleEvent.ON_DESTROY) {
                    // On destroy the context holder is emptied. View models are cleared only when
                    // the activity is not being recreated for a configuration change, so they
                    // survive a rotation.
                    activity.contextHolder.context = null;
                    if (!activity.isChangingConfigurations()) {
                        activity.getViewModelStore().clear();
                    }
                    DecorViewCallback decorViewCallback = activity.reportFullyDrawnExecutor;
                    Activity activity2 = decorViewCallback.activity;
                    // The decor view callback is removed both as a posted runnable and as a draw
                    // listener.
                    activity2.getWindow().getDecorView().removeCallbacks(decorViewCallback);
                    activity2.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(decorViewCallback);
                    return;
                }
                return;
            default:
                // Restores the ViewModelStore kept across a configuration change or creates a
                // fresh one. The observer then unregisters itself, so this runs only once.
                if (activity.viewModelStore == null) {
                    RetainedState retainedState = (RetainedState) activity.getLastNonConfigurationInstance();
                    if (retainedState != null) {
                        activity.viewModelStore = retainedState.viewModelStore;
                    }
                    if (activity.viewModelStore == null) {
                        activity.viewModelStore = new ViewModelStore();
                    }
                }
                activity.lifecycleRegistry.remove(this);
                return;
        }
    }
}
