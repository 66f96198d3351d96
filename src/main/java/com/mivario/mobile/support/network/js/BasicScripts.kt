/*
 * Holds JavaScript snippets; this one yields whether the page markup contains "net::".
 */
package com.mivario.mobile.support.network.js

object BasicScripts {

    val searchAndroidErrorsScript = """var source = document.getElementsByTagName('html')[0].innerHTML;
source.includes("net::");"""

}
