package com.mivario.acceleraqa.delegates

import android.content.Context
import android.content.Intent
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder

class AppFileDownloadDelegate(private val context: Context) : FileDownloadDelegate {

    override fun shouldOverrideFileDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long,
    ): Boolean {
        // Only CSV data URLs are handled. Returning true claims the download even when the body
        // does not match, in which case nothing is saved.
        if (mimeType == "text/csv" && url.startsWith("data:")) {
            // example data:text/csv;charset=ISO-8859-1,RefÃªncia%3BDescri%(...))
            val regex = Regex(";charset=([A-Za-z0-9\\-]*),")
            // Falls back to utf-8 when the URL names no charset.
            val charset = regex.find(url)?.groupValues?.get(1) ?: "utf-8"
            val match =
                Regex("data:text/csv(?:;charset=[A-Za-z0-9\\-]*)?,(.*)").find(url)
            match?.let {
                // URLDecoder turns %XX escapes into characters, e.g. %3B becomes ';', and turns
                // '+' into a space. An unknown charset or a malformed escape saves nothing.
                val csvString = try {
                    URLDecoder.decode(it.groupValues[1], charset)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return true
                }
                downloadCSV(csvString, url, contentDisposition)
            }
            return true
        }
        return false
    }

    private fun downloadCSV(csvString: String, url: String, contentDisposition: String) {
        val filename = URLUtil.guessFileName(url, contentDisposition, "text/csv")
        // Guessed names without a .csv extension are replaced with attachment.csv.
        val fileName = if (filename.endsWith(".csv")) {
            filename
        } else {
            "attachment.csv"
        }
        val file = File(context.cacheDir.toString() + "/" + fileName)

        try {
            file.createNewFile()
            // toByteArray always writes UTF-8, whatever charset the URL declared.
            FileOutputStream(file).use { it.write(csvString.toByteArray()) }
            // Send the file to the user
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/*"
                // FileProvider only serves files under paths configured for this authority, the
                // app's own; the receiving app may read the file.
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The context is the application's, so the chooser needs a task of its own.
            context.startActivity(Intent.createChooser(sendIntent, "share file with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: IOException) {
            // Failures are only printed, and no share chooser is shown.
            e.printStackTrace()
        }
    }
}
