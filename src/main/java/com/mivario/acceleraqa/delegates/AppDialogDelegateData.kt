/*
 * Holds the back-arrow script, read by Gson from configuration JSON.
 */
package com.mivario.acceleraqa.delegates

import com.google.gson.annotations.SerializedName

data class AppDialogDelegateData(
    @SerializedName("inject_back_button")
    val backButton: String,
)
