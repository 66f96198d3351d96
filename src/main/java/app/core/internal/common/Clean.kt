package app.core.internal.common

/**
 * A script result as plain text: without the JSON string quotes, trimmed inside and outside them,
 * and "null" as empty.
 */
fun String.clean(): String = trim().removeSurrounding("\"").trim().takeUnless { it == "null" } ?: ""
