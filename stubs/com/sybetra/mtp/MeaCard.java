/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A digitized card: its state, its payment tokens and its payments.
 */
public class MeaCard {
    static final int TOKENS_PER_REPLENISH = 5;

    private final String id;
    private final String panLastDigits;
    private MeaCardState state;
    private int paymentTokens;
    final List<MeaTransaction> history = new ArrayList<>();
    MeaContactlessTransactionListener contactlessTransactionListener;
    boolean selectedForContactless;

    MeaCard(String id, String panLastDigits, MeaCardState state) {
        this.id = id;
        this.panLastDigits = panLastDigits;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getPanLastDigits() {
        return panLastDigits;
    }

    public MeaCardState getState() {
        return state;
    }

    public int getNumberOfPaymentTokens() {
        return paymentTokens;
    }

    /**
     * The id of the issuer's one-time-code check of the cardholder, while the card waits for it.
     */
    public String getAdditionalAuthenticationMethodId() {
        return state == MeaCardState.PENDING_AUTHENTICATION ? id + "/otp" : null;
    }

    public boolean isDefaultForContactlessPayments() {
        return this == MeaTokenPlatform.defaultContactlessCard;
    }

    public boolean isDefaultForRemotePayments() {
        return this == MeaTokenPlatform.defaultRemoteCard;
    }

    void setState(MeaCardState state) {
        this.state = state;
        MeaTokenPlatform.stateChanged(this);
    }

    public void delete(MeaCardListener listener) {
        MeaTokenPlatform.remove(this);
        listener.onSuccess(this);
    }

    public void markForDeletion(MeaCardListener listener) {
        setState(MeaCardState.MARKED_FOR_DELETION);
        listener.onSuccess(this);
    }

    /**
     * Tops the card up with payment tokens; only an active card gets them.
     */
    public void replenishPaymentTokens(MeaCardListener listener) {
        if (state != MeaCardState.ACTIVE) {
            MeaError error = new MeaError(MeaError.INVALID_STATE, "Card " + id + " is " + state);
            MeaTokenPlatform.replenishFailed(this, error);
            listener.onFailure(error);
            return;
        }
        paymentTokens += TOKENS_PER_REPLENISH;
        MeaTokenPlatform.replenished(this, TOKENS_PER_REPLENISH);
        listener.onSuccess(this);
    }

    public void setAsDefaultCardForContactlessPayments(MeaListener listener) {
        if (state != MeaCardState.ACTIVE) {
            listener.onFailure(new MeaError(MeaError.INVALID_STATE, "Card " + id + " is " + state));
            return;
        }
        MeaTokenPlatform.defaultContactlessCard = this;
        listener.onSuccess();
    }

    public void setContactlessTransactionListener(MeaContactlessTransactionListener listener) {
        contactlessTransactionListener = listener;
    }

    /**
     * Makes the card the one the next tap pays with; it needs an active card with a token.
     */
    public void selectForContactlessPayment() throws MeaException {
        if (state != MeaCardState.ACTIVE || paymentTokens == 0) {
            throw new MeaException("Card " + id + " cannot pay: " + state + " with " + paymentTokens + " tokens", MeaError.INVALID_STATE);
        }
        for (MeaCard card : MeaTokenPlatform.cards.values()) {
            card.selectedForContactless = card == this;
        }
    }

    public void stopContactlessTransaction() {
        if (selectedForContactless && contactlessTransactionListener != null) {
            contactlessTransactionListener.onContactlessPaymentFailure(this, new MeaError(MeaError.INVALID_STATE, "Stopped by the wallet"));
        }
        selectedForContactless = false;
    }

    /**
     * The card's payments since that date, newest first.
     */
    public List<MeaTransaction> getTransactionHistory(Date since) {
        List<MeaTransaction> result = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0; i--) {
            if (since == null || !history.get(i).getDate().before(since)) {
                result.add(history.get(i));
            }
        }
        return result;
    }

    /**
     * The card's last contactless payments on this device, newest first.
     */
    public List<MeaTransaction> getTransactionLog(int limit) {
        List<MeaTransaction> result = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0 && result.size() < limit; i--) {
            if (history.get(i).isContactless()) {
                result.add(history.get(i));
            }
        }
        return result;
    }

    /**
     * A payment: it takes a token, and a contactless one ends the card's selection.
     */
    void pay(MeaTransaction transaction) {
        history.add(transaction);
        paymentTokens = Math.max(0, paymentTokens - 1);
        if (transaction.isContactless() && selectedForContactless) {
            selectedForContactless = false;
            if (contactlessTransactionListener != null) {
                contactlessTransactionListener.onContactlessPaymentCompleted(this, transaction);
            }
        }
    }
}
