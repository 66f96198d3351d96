package com.mivario.acceleraqa.js

import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionTyped
import com.norlenor.NorleNor

/**
 * Reads the logged-in user's id from the page (the data-user-id attribute of an element) once it
 * has loaded, and hands it to the analytics SDK.
 */
class UserIdInjection {
    fun getUserIdInjection(): JsInjection = JsInjectionTyped(
        "(function() { var e = document.querySelector('[data-user-id]'); return e ? e.getAttribute('data-user-id') : ''; })()",
        JsInjection.RunType.End,
    ) { result, _ ->
        val userId = result.trim().removeSurrounding("\"")
        if (userId.isNotEmpty() && userId != "null") {
            NorleNor.setUserId(userId)
        }
    }
}
