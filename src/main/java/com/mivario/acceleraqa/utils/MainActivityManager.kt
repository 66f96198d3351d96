/*
 * Exposes the tracked MainActivity through one process-wide instance, built once from the
 * application context by SingletonHolder.
 */
package com.mivario.acceleraqa.utils

import android.content.Context
import com.mivario.acceleraqa.MainActivity

interface MainActivityManager {
    fun init()
    fun getCurrentActivity(): MainActivity?

    companion object : SingletonHolder<MainActivityManager, Context>({
        MainActivityManagerImpl(it.applicationContext)
    })
}
