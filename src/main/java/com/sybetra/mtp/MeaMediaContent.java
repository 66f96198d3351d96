package com.sybetra.mtp;

import com.google.gson.annotations.SerializedName;

/**
 * Card art image.
 */
public class MeaMediaContent {

    /** Type of card art. */
    @SerializedName("type")
    private Type type;

    /**
     * The JSON key "data" holds Base64 text, which is stored here undecoded.
     */
    @SerializedName("data")
    private String base64Data;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    /**
     * Type of card art.
     */
    public enum Type {
        /** PDF. */
        @SerializedName("application/pdf") PDF,

        /** PNG. */
        @SerializedName("image/png") PNG,

        /** Plain text. */
        @SerializedName("text/plain") PLAIN_TEXT,

        /** html text. */
        @SerializedName("text/html") HTML_TEXT,

        /** .svg vector element */
        @SerializedName("image/svg+xml") SVG
    }

    /**
     * @deprecated use {@link #getBase64DataString()} to acquire data. <br>
     * Returns the data that represents the image data. See {@link #getType()} for type of data.
     */
    @Deprecated
    public String getData() {
        // Null data gives null. Decoded bytes are turned into text with the platform default
        // charset.
        return this.base64Data != null ? new String(Base64Utils.decode(this.base64Data)) : null;
    }

    /**
     * Returns the data that represents the image data as plain {@link String}. See {@link #getType()} for type of data.
     *
     * @return base64 encoded data as string
     */
    public String getBase64DataString() {
        return base64Data;
    }

    /**
     * Specifies the image height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns type.
     */
    public Type getType() {
        // Null when the JSON had no type, or had a MIME string not listed in Type.
        return type;
    }

    /**
     * Specifies the image width.
     */
    public int getWidth() {
        return width;
    }
}
