/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import java.util.Date;

/**
 * A payment made with a card.
 */
public class MeaTransaction {
    private final String id;
    private final String cardId;
    private final long amount;
    private final String currency;
    private final String merchant;
    private final Date date;
    private final boolean contactless;

    MeaTransaction(String id, String cardId, long amount, String currency, String merchant, Date date, boolean contactless) {
        this.id = id;
        this.cardId = cardId;
        this.amount = amount;
        this.currency = currency;
        this.merchant = merchant;
        this.date = date;
        this.contactless = contactless;
    }

    public String getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * In the currency's minor unit.
     */
    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMerchant() {
        return merchant;
    }

    public Date getDate() {
        return date;
    }

    public boolean isContactless() {
        return contactless;
    }
}
