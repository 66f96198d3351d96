/*
 * Lets a section customise barcode scanning: the formats it expects, an optional prompt, and how
 * each scanned value and its format are handled. Only getPrompt has a default body.
 */
package com.mivario.mobile.framework.section.elements.features

interface BarcodeDelegate {
    /**
     * Each constant carries an internal name string identical to its own name.
     */
    enum class BarcodeFormat(internal val zxingName: String) {
        UPC_A("UPC_A"),
        UPC_E("UPC_E"),
        EAN_8("EAN_8"),
        EAN_13("EAN_13"),
        RSS_14("RSS_14"),
        CODE_39("CODE_39"),
        CODE_93("CODE_93"),
        CODE_128("CODE_128"),
        ITF("ITF"),
        RSS_EXPANDED("RSS_EXPANDED"),
        QR_CODE("QR_CODE"),
        DATA_MATRIX("DATA_MATRIX"),
        PDF_417("PDF_417"),
    }



    fun getPrompt(): String? = null
    /**
     * Both this and onValue receive the format as a String, not as a BarcodeFormat.
     */
    fun shouldOverrideValueProcessing(input: String, format: String): Boolean
    fun onValue(input: String, format: String): String
    fun shouldExpectFormats(): List<BarcodeFormat>?
}
