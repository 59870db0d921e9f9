package unnamed;

import android.content.Context;

public interface PluginInitializer {
    void initialize(Context context, EngineHandle config, PluginBinding handle);

    void attach(PluginBinding handle);
}
