/*
 * Sealed main-thread coroutine dispatcher base; its subclasses stay in this module and package.
 */
package app.frame

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class FrameScheduler : MainCoroutineDispatcher() {
}
