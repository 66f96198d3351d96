package app.shared.framework.core.data

import framework.internal.core.base.handlers.DefaultInterceptorTome
import framework.internal.core.base.handlers.InterceptorTome

/**
 * The request interceptors of each section index; -1 is the login section.
 */
class SectionTomeRegistry {
    private val tomes = mutableMapOf<Int, InterceptorTome>()

    fun getSectionTome(index: Int): InterceptorTome = tomes.getOrPut(index) { DefaultInterceptorTome() }

    fun drop() {
        tomes.values.forEach { it.clear() }
        tomes.clear()
    }
}
