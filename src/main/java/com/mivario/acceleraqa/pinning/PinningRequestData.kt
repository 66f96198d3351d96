/*
 * Holds the path fragments whose requests are left to the WebView.
 */
package com.mivario.acceleraqa.pinning

data class PinningRequestData(
    val excludeList: MutableList<String>
)
