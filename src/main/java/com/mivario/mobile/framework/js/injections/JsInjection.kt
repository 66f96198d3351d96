/*
 * Contract for page scripts: shouldBeCalled selects by URL and run phase, script is the code, and
 * resultHandler takes its string result.
 */
package com.mivario.mobile.framework.js.injections

@Suppress("KDocMissingDocumentation")
interface JsInjection {

    enum class RunType {
        Continuous,
        Start,
        End
    }

    fun shouldBeCalled(url: String, type: RunType): Boolean
    val script: String
    val resultHandler: (String, InjectionRunner) -> Unit
}

val EmptyResultHandler: (String, InjectionRunner) -> Unit = { _, _ -> }
