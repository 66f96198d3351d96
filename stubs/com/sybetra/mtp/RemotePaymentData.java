/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import java.util.Date;

/**
 * What a remote (in-app or online) payment is for.
 */
public interface RemotePaymentData {
    byte getTransactionType();

    Date getTransactionDate();

    long getTransactionAmount();

    RemoteCryptogramType getCryptogramType();

    int getCurrencyCode();

    Integer getCountryCode();

    int getOptionalUnpredictableNumber();
}
