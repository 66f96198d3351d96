/*
 * A callback listener carrying a target that can register itself with an extended activity.
 */
package com.mivario.mobile.support.ext

interface Implementer<T> : MainScreenActivityExtension.CallbackListener {
    val target: T

    fun register(activityExtended: MainScreenActivityExtended) =
        activityExtended.registerImplementer(this)
}
