package com.mivario.mobile.framework

import com.google.gson.Gson

/**
 * A page in node's jsdom (src/test/js/page.js) that runs the scripts a web view is given, so what
 * they compute comes from a real document.
 */
class Page(html: String, url: String = "http://127.0.0.1:8080/") {
    private val node = ProcessBuilder("node", "src/test/js/page.js").redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val input = node.outputStream.bufferedWriter()
    private val output = node.inputStream.bufferedReader()

    init {
        send(mapOf("html" to html, "url" to url))
    }

    /**
     * The script's result in the form evaluateJavascript gives it.
     */
    fun eval(script: String): String {
        send(script)
        return Gson().fromJson(output.readLine(), String::class.java)
    }

    /**
     * Lets the page's timers run, then tells what it requested and submitted.
     */
    fun finish(): Sent {
        input.close()
        return Gson().fromJson(output.readLine(), Sent::class.java).also { node.waitFor() }
    }

    fun close() = node.destroy()

    class Sent(val requests: List<String>, val submits: List<Map<String, String>>)

    private fun send(value: Any) {
        input.write(Gson().toJson(value))
        input.newLine()
        input.flush()
    }
}
