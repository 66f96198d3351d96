package com.sybetra.mtp;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Outcome of a remote transaction that can be encoded as JSON and passed to the party processing the remote payment.
 */
public class MeaRemoteTransactionOutcome {

    @SerializedName("cryptogramType")
    private RemoteCryptogramType cryptogramType;

    @SerializedName("transactionId")
    private String transactionId;

    @SerializedName("transactionCryptogramData")
    private String transactionCryptogramData;

    @SerializedName("par")
    private String par;

    @SerializedName("panSequenceNumber")
    private int panSequenceNumber;

    @SerializedName("expiryDate")
    private ExpiryDate expiryDate;

    @SerializedName("pan")
    private String pan;

    @SerializedName("track2Data")
    private String track2Data;

    /**
     * With a null outcome or null output data, every field stays null or zero. toJsonString then
     * writes only panSequenceNumber, since Gson leaves null fields out by default.
     */
    MeaRemoteTransactionOutcome(final DsrpTransactionOutcome dsrpTransactionOutcome) {
        if (dsrpTransactionOutcome != null && dsrpTransactionOutcome.getOutputData() != null) {
            // Byte arrays are stored as hex strings for the JSON form.
            this.transactionCryptogramData = ByteUtils.toHexString(dsrpTransactionOutcome.getOutputData().getTransactionCryptogramData());
            this.pan = dsrpTransactionOutcome.getOutputData().getPan();
            this.panSequenceNumber = dsrpTransactionOutcome.getOutputData().getPanSequenceNumber();
            this.cryptogramType = dsrpTransactionOutcome.getOutputData().getCryptogramType();
            this.track2Data = dsrpTransactionOutcome.getOutputData().getTrack2Data();
            // Built even when the expiration date is null; its parts then stay null.
            this.expiryDate = new ExpiryDate(dsrpTransactionOutcome.getOutputData().getExpirationDate());
            this.transactionId = ByteUtils.toHexString(dsrpTransactionOutcome.getOutputData().getTransactionId());
            this.par = ByteUtils.toHexString(dsrpTransactionOutcome.getOutputData().getPar());
        }
    }

    /**
     * Converts class to json string.
     * @return MeaRemoteTransactionOutcome as json string formatted.
     */
    public String toJsonString() {
        // Unlike toString, this writes the PAN, track 2 data and cryptogram in the clear.
        return new Gson().toJson(this);
    }

    /**
     * CryptogramType of the data.
     * @return {@link RemoteCryptogramType} with set
     */
    public RemoteCryptogramType getCryptogramType() {
        return this.cryptogramType;
    }

    /**
     * Expiry date.
     * @return {@link ExpiryDate}
     */
    public ExpiryDate getExpiryDate() {
        return this.expiryDate;
    }

    /**
     * Pan.
     * @return {@link String} pan
     */
    public String getPan() {
        return this.pan;
    }

    /**
     * Pan sequence number.
     * @return pan sequence number
     */
    public int getPanSequenceNumber() {
        return this.panSequenceNumber;
    }

    /**
     * Payment account reference.
     * @return String with payment account reference
     */
    public String getPar() {
        return this.par;
    }

    /**
     * Generated track2 data.
     * @return {@link String} with track2Data
     */
    public String getTrack2Data() {
        return this.track2Data;
    }

    /**
     * Generated transaction cryptogram data.
     * @return {@link String} with transaction cryptogram data
     */
    public String getTransactionCryptogramData() {
        return this.transactionCryptogramData;
    }

    /**
     * Transaction identifier.
     * @return {@link String} with transaction identifier
     */
    public String getTransactionId() {
        return this.transactionId;
    }

    @Override
    public String toString() {
        // Empty, so card data appears only through toJsonString.
        return "";
    }

    /**
     *	Expiry date class.
     */
    public class ExpiryDate {

        private String day;

        private String month;

        private String year;

        /**
         * Constructor for Expiry date.
         * @param expiryDate in format "YYMMDD", split into "YY", "MM", "DD"
         */
        ExpiryDate(final String expiryDate) {
            // Only a six-character value is split: "271231" gives year "27", month "12" and day
            // "31". Any other length, or null, leaves all three null. The characters are not
            // checked to be digits.
            if (expiryDate != null && expiryDate.length() == 6 ) {
                this.year = expiryDate.substring(0, 2);
                this.month = expiryDate.substring(2, 4);
                this.day = expiryDate.substring(4, 6);
            }
        }

        /**
         * @return {@link String} day
         */
        public String getDay() {
            return this.day;
        }

        /**
         * @return {@link String} month
         */
        public String getMonth() {
            return this.month;
        }

        /**
         * @return {@link String} year in short format YY
         */
        public String getYear() {
            return this.year;
        }
    }
}
