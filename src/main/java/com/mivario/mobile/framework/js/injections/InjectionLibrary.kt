/*
 * Stores injections per section in tomes created on first request; getSectionTome returns the same
 * tome for an index until drop clears every tome and empties the map. A tome keeps injections in
 * insertion order and filters them with each injection's shouldBeCalled.
 */
package com.mivario.mobile.framework.js.injections

/*
  Keeps the JS injections of each section, grouped by section index.
 */
class InjectionLibrary : IInjectionLibrary {

    class InjectionTome : IInjectionTome {
        private val injections: MutableList<JsInjection> = mutableListOf()

        override fun add(injection: JsInjection) {
            injections.add(injection)
        }

        override fun addAll(injections: List<JsInjection>) {
            this.injections.addAll(injections)
        }

        override fun remove(injection: JsInjection) {
            injections.remove(injection)
        }

        override fun clear() {
            injections.clear()
        }

        /**
         * Returns the backing mutable list itself, so later add, remove or clear calls show
         * through to a caller holding it.
         */
        override fun getAll(): List<JsInjection> {
            return injections
        }

        override fun getAll(url: String, runType: JsInjection.RunType): List<JsInjection> {
            // The fold keeps insertion order and returns a new list holding only the injections
            // that accept this url and run type.
            return injections.fold(mutableListOf()) { acc, injection ->
                if (injection.shouldBeCalled(url, runType)) {
                    acc.add(injection)
                }
                acc
            }
        }
    }

    private val tome = mutableMapOf<Int, InjectionTome>()

    override fun getSectionTome(sectionIndex: Int): IInjectionTome {
        // Creating the tome on first access means the !! below always finds an entry.
        if (!tome.containsKey(sectionIndex)) {
            tome[sectionIndex] = InjectionTome()
        }

        return tome[sectionIndex]!!
    }

    override fun drop() {
        tome.forEach { (_, sectionTome) ->
            sectionTome.clear()
        }
        tome.clear()
    }
}
