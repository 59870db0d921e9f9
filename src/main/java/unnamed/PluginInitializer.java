/*
 * Contract for initializing with a context and binding that reports through a ResultConsumer, and
 * for attaching a further listener.
 */
package unnamed;

import android.content.Context;

public interface PluginInitializer {
    void initialize(Context context, FlutterPluginBinding binding, ResultConsumer callback);

    void attach(ResultConsumer listener);
}
