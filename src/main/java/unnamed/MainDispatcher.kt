package unnamed

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext

/** Runs blocks on the Android main thread; immediate is the variant that runs at once when already there. */
class MainDispatcher private constructor(private val handler: Handler, private val invokeImmediately: Boolean) : Dispatcher() {
    @JvmField val immediate: MainDispatcher = if (invokeImmediately) this else MainDispatcher(handler, true)

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (invokeImmediately && Looper.myLooper() == handler.looper) block.run() else handler.post(block)
    }

    companion object {
        /** The main dispatcher, or null where there is no main looper. */
        @JvmField val MAIN: MainDispatcher? = Looper.getMainLooper()?.let { MainDispatcher(Handler(it), false) }
    }
}
