package com.mivario.mobile.framework.js.injections

/**
 * Only single quotes are escaped, so callers needing backslashes escaped must double them first.
 */
internal fun String.escapeSingleQuotes() = replace("'", "\\'")

/**
 * The text as a JavaScript string literal, with every character that would end or alter it
 * escaped; null gives null.
 */
internal fun String?.toJsString(): String = com.google.gson.Gson().toJson(this)
