package com.mivario.acceleraqa.pinning

import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Splits a Content-Type header, e.g. "text/html; charset=UTF-8" into "text/html" and "UTF-8".
 */
object ContentTypeParser {
    fun getMimeType(contentType: String): String =
        contentType.toMediaTypeOrNull()?.let { "${it.type}/${it.subtype}" } ?: contentType.substringBefore(';').trim()

    fun getCharset(contentType: String): String? = contentType.toMediaTypeOrNull()?.charset()?.name()
}
