/*
 * Builds one instance lazily from the argument of the first getInstance call, using double-checked
 * locking. Later arguments are ignored, and the creator is released after use.
 */
package com.mivario.acceleraqa.utils

/**
 * Kotlin implementation of Singleton, with a parameter in constructor.
 */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
