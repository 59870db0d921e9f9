package unnamed;

import android.content.Context;

public interface PluginInitializer {
    void initialize(Context context, PatternMatch binding, ResultConsumer callback);

    void attach(ResultConsumer listener);
}
