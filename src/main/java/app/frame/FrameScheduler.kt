package app.frame

import v2.b1_2

/**
 * Because it is sealed, subclasses must be declared in this package and module.
 */
sealed class FrameScheduler : b1_2() {
}
