package app.core.internal.common

/**
 * A script result as plain text: trimmed, without the JSON string quotes, and "null" as empty.
 */
fun String.clean(): String = trim().removeSurrounding("\"").takeUnless { it == "null" } ?: ""
