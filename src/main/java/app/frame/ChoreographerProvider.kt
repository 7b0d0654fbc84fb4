/*
 * Builds a frame scheduler once, on an asynchronous main-looper handler, and leaves it null if
 * construction throws.
 */
package app.frame

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object ChoreographerProvider {

    @Volatile
    private var choreographer: Choreographer? = null

    val frameScheduler: FrameScheduler? = runCatching {
        ChoreographerScheduler(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async) {
            // Handler.createAsync is looked up reflectively
            val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            // Static call with a null receiver; a missing method or failed call throws, which the
            // initializer turns into null.
            createAsync.invoke(null, looper) as Handler
        } else {
            Handler(looper)
        }
    }
}
