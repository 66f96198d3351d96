package com.mivario.mobile.framework.js.injections

/**
 * Only single quotes are escaped, so callers needing backslashes escaped must double them first.
 */
internal fun String.escapeSingleQuotes() = replace("'", "\\'")
