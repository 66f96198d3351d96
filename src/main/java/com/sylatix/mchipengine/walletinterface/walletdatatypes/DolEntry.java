package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.apduprocessing.u141d;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

/**
 * Represents a DOL Entry.
 */
public class DolEntry {

    /** The tag that this entry represents */
    private final byte[] mTag;
    /** The data length corresponding to this tag */
    private final byte mLength;

    /**
     * Constructor.
     *
     * @param tag    the tag, as a byte array
     * @param length the length of the data corresponding to this tag (only 1 byte is expected)
     */
    public DolEntry(byte[] tag, byte length) {
        // The tag array is kept by reference, not copied, so a caller changing it afterwards also
        // changes what getTag() and equals() see.
        mTag = tag;
        mLength = length;

    }

    /**
     * Logs the tag and length of this entry.
     *
     * @return a description string of this class
     */
    @Override
    public String toString() {
        // Logs the hex tag and the length as a side effect; the returned string is always the
        // constant "DolEntry".
        u141d.ˏ().d("%s | %s", MChipByteArray.of(mTag).toHexString(),
                mLength);
        return "DolEntry";
    }

    /**
     * Return length of data element
     *
     * @return the length of the data element (as a byte)
     */
    public byte getLength() {
        return mLength;
    }


    /**
     * Return tag of the data element
     *
     * @return a byte array object representing the tag
     */
    public byte[] getTag() {
        return mTag;
    }

    /**
     * Entries are equal when their tag bytes match element by element and their lengths match;
     * null or another type gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (!(obj instanceof DolEntry)) {
            return result;
        }
        DolEntry other = (DolEntry) obj;
        if ((Arrays.equals(this.getTag(), other.getTag())) &&
                (this.getLength() == other.getLength())) {
            result = true;
        }
        return result;
    }

    /**
     * Built from the same tag bytes and length as equals, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(mTag) + mLength;
    }
}
