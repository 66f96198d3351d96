package core.assets

import android.content.Context

/**
 * Reads text files from the app's assets.
 */
class AssetsLoader(private val context: Context) {
    fun load(fileName: String): String =
        context.assets.open(fileName).bufferedReader().use { it.readText() }
}
