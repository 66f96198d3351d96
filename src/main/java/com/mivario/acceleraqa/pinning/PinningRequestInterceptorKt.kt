/*
 * Reads the pinning_deactivate configuration array into PinningRequestData and matches paths
 * against it by substring.
 */
package com.mivario.acceleraqa.pinning

import com.mivario.mobile.framework.exported.controllers.ConfigController

fun getPinningDeactivateConfig(): PinningRequestData? {
    // This is null when the value is absent, and ["/a","/b"] yields excludeList ["/a","/b"].
    return ConfigController.get().getConfigurationCustomValue("pinning_deactivate")
        ?.asJsonArray?.toMutableList()?.map {
            it.asString
        }?.toMutableList()?.let {
            PinningRequestData(it)
        }
}

/**
 * Null data or a null path gives false.
 */
fun PinningRequestData?.contains(path: String?): Boolean {
    this?.let {
        it.excludeList.forEach { excluded ->
            if (path != null && path.contains(excluded)) return true
        }
    }
    return false
}
