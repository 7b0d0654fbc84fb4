/*
 * Coroutine dispatcher that posts every block to the given Handler's looper. Because it serves as
 * its own immediate dispatcher, immediate dispatches are posted as well and never run inline.
 */
package app.frame

import android.os.Handler
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Runs each dispatched block on the given handler's looper.
 */
class ChoreographerScheduler(private val handler: Handler) : FrameScheduler() {

    override val immediate: MainCoroutineDispatcher
        get() = this

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
