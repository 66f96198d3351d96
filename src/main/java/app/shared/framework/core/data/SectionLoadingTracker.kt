package app.shared.framework.core.data

import android.os.SystemClock

/**
 * The time source of the login checks, in milliseconds since boot.
 */
class SectionLoadingTracker {
    fun now(): Long = SystemClock.elapsedRealtime()
}
