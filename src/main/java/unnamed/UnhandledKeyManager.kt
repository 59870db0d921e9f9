package unnamed

import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import java.lang.ref.WeakReference

/** Per-root state of unhandled-key dispatch below API 28, kept in a view tag. */
class UnhandledKeyManager {
    @JvmField var trackedViews: MutableMap<View, Boolean>? = null
    @JvmField var capturedKeys: SparseArray<WeakReference<View>>? = null
    @JvmField var lastEvent: WeakReference<KeyEvent>? = null
}
