/*
 * Completes plugin initialization at once by handing the callback a successful ImmediateResult;
 * attached listeners are ignored.
 */
package unnamed;

import android.content.Context;

public final class ImmediateResultCallback implements PluginInitializer {
  
  @Override
  public final void attach(ResultConsumer listener) {}
  
  @Override
  public final void initialize(Context context, FlutterPluginBinding binding, ResultConsumer callback) {
    callback.accept(new ImmediateResult(Status.SUCCESS));
  }
}
