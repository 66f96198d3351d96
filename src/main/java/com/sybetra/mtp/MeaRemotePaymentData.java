/*
 * Describes a remote payment request as a RemotePaymentData, filled either by Gson from JSON or
 * through chainable setters that each return this. The day, month and year fields become a Date
 * only on the first call to getTransactionDate, which then caches it.
 */
package com.sybetra.mtp;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class MeaRemotePaymentData implements RemotePaymentData {

    @SerializedName("cryptogramType")
    private RemoteCryptogramType cryptogramType;

    @SerializedName("transactionAmount")
    private long transactionAmount;

    @SerializedName("currency")
    private int currency;

    /**
     * Boxed so an absent countryCode stays null, unlike currency, which reads as 0 when missing.
     */
    @SerializedName("countryCode")
    private Integer countryCode;

    @SerializedName("transactionType")
    private byte transactionType;

    @SerializedName("unpredictableNumber")
    private int unpredictableNumber;

    @SerializedName("transactionDay")
    private int transactionDay;

    @SerializedName("transactionMonth")
    private int transactionMonth;

    @SerializedName("transactionYear")
    private int transactionYear;

    /**
     * Cache filled by getTransactionDate; null until its first call.
     */
    private Date transactionDate;

    public MeaRemotePaymentData() {

    }

    /**
     * Returns null instead of throwing on malformed JSON; Gson also returns null for null or empty
     * input, so callers must check for null.
     */
    public static MeaRemotePaymentData fromJson(final String input) {
        try {
            return new Gson().fromJson(input, MeaRemotePaymentData.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Rejects only a negative amount: zero passes, and no other field is checked.
     */
    public boolean isValid() {
        return getTransactionAmount() >= 0;
    }

    @Override
    public byte getTransactionType() {
        return this.transactionType;
    }

    @Override
    public Date getTransactionDate() {
        // Built once, so later calls to setTransactionDay, setTransactionMonth or
        // setTransactionYear do not change a date that is already cached.
        if (this.transactionDate == null) {
            final Calendar date = Calendar.getInstance();
            // Calendar months are zero-based, so the stored month is shifted down by one: month 12
            // becomes Calendar month 11. The time of day comes from Calendar.getInstance(). The
            // default lenient Calendar rolls out-of-range values over instead of throwing.
            date.set(this.transactionYear, this.transactionMonth - 1, this.transactionDay);
            this.transactionDate = date.getTime();
        }
        return this.transactionDate;
    }

    @Override
    public long getTransactionAmount() {
        return this.transactionAmount;
    }

    @Override
    public RemoteCryptogramType getCryptogramType() {
        return this.cryptogramType;
    }

    @Override
    public int getCurrencyCode() {
        return this.currency;
    }

    @Override
    public Integer getCountryCode() {
        return this.countryCode;
    }

    @Override
    public int getOptionalUnpredictableNumber() {
        return this.unpredictableNumber;
    }

    public MeaRemotePaymentData setCountryCode(final Integer countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public MeaRemotePaymentData setCryptogramType(final RemoteCryptogramType cryptogramType) {
        this.cryptogramType = cryptogramType;
        return this;
    }

    public MeaRemotePaymentData setCurrencyCode(final int currency) {
        this.currency = currency;
        return this;
    }

    public MeaRemotePaymentData setOptionalUnpredictableNumber(final int unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
        return this;
    }

    public MeaRemotePaymentData setTransactionAmount(final long transactionAmount) {
        this.transactionAmount = transactionAmount;
        return this;
    }

    public MeaRemotePaymentData setTransactionDay(final int day) {
        this.transactionDay = day;
        return this;
    }

    public MeaRemotePaymentData setTransactionMonth(final int month) {
        this.transactionMonth = month;
        return this;
    }

    public MeaRemotePaymentData setTransactionType(final byte transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    public MeaRemotePaymentData setTransactionYear(final int year) {
        this.transactionYear = year;
        return this;
    }

    @Override
    public String toString() {
        return "";
    }
}
