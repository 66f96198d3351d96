/*
 * Passes plugin calls to MeaTokenPlatform and answers each CallbackContext with JSON built by
 * Response. Card actions end silently when the lookup returns null. One-shot actions answer once
 * with success or error. The contactless listener and the transaction receiver answer through
 * Response.keep, so the same callback receives every later event. Default payment app calls go
 * through the platform's CardEmulation, using the payment service component that MeaTokenPlatform
 * supplies.
 */
package com.priritra.cordova.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;

import com.sybetra.mtp.MeaCard;
import com.sybetra.mtp.MeaContactlessTransactionListener;
import com.sybetra.mtp.MeaError;
import com.sybetra.mtp.MeaException;
import com.sybetra.mtp.MeaListener;
import com.sybetra.mtp.MeaTokenPlatform;
import com.sybetra.mtp.MeaTransaction;

import org.apache.cordova.CallbackContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

/**
 * The payment actions: the wallet PIN, a card's tokens, contactless payments and their events,
 * the transactions, and the system's default payment app. Card actions look the card up first;
 * the lookup answers when it finds none.
 */
public class Payment {
    protected void setWalletPin(final String pin, final CallbackContext callbackContext, final Response response) {
        // The GenericListener's listener answers the callback when the SDK reports back, not when
        // this method returns.
        MeaTokenPlatform.setWalletPin(pin, new GenericListener().getSimpleMeaListener(callbackContext, response));
    }

    protected void replenishPaymentTokens(final String cardId, final CallbackContext callbackContext, final Response response,
                                          final Card card) {
        MeaCard meaCard = card.getCardInfoById(cardId, callbackContext, response);
        if (meaCard != null) {
            // The success or error comes later through the listener from Card.
            meaCard.replenishPaymentTokens(card.getSimpleMeaCardListener(callbackContext, response));
        }
    }

    protected void selectForContactlessPayment(final String cardId, final CallbackContext callbackContext, final Response response,
                                               final Card card) {
        MeaCard meaCard = card.getCardInfoById(cardId, callbackContext, response);
        if (meaCard != null) {
            try {
                // Synchronous: success is sent only if selection did not throw, and a MeaException
                // becomes an error payload carrying its code and message.
                meaCard.selectForContactlessPayment();
                callbackContext.success(response.getMeaCardSuccessJson(meaCard));
            } catch (MeaException e) {
                callbackContext.error(response.getErrorJson(e.getErrorCode(), e.getMessage()));
            }
        }
    }

    /**
     * Stays registered: each contactless payment of the card, or its failure, is sent on.
     */
    protected void setContactlessTransactionListener(final String cardId, final CallbackContext callbackContext,
                                                     final Response response, final Card card) {
        MeaCard meaCard = card.getCardInfoById(cardId, callbackContext, response);
        if (meaCard != null) {
            meaCard.setContactlessTransactionListener(new MeaContactlessTransactionListener() {
                @Override
                public void onContactlessPaymentCompleted(MeaCard card, MeaTransaction transaction) {
                    // Sends OK while keeping the callback, with a one-element transactions array.
                    response.keep(callbackContext, true, response.getTransactionsJson(Collections.singletonList(transaction)));
                }

                @Override
                public void onContactlessPaymentFailure(MeaCard card, MeaError error) {
                    // Failures keep the callback open too, so one failed payment does not end the
                    // stream of events.
                    response.keep(callbackContext, false, response.getErrorJson(error.getCode(), error.getMessage()));
                }
            });
        }
    }

    protected void setAsDefaultForContactlessPayments(final String cardId, final CallbackContext callbackContext,
                                                      final Response response, final Card card) {
        final MeaCard meaCard = card.getCardInfoById(cardId, callbackContext, response);
        if (meaCard != null) {
            meaCard.setAsDefaultCardForContactlessPayments(new MeaListener() {
                @Override
                public void onSuccess() {
                    // The card JSON is built when the SDK reports success, so it reflects the
                    // state after the default has changed.
                    callbackContext.success(response.getMeaCardSuccessJson(meaCard));
                }

                @Override
                public void onFailure(MeaError error) {
                    callbackContext.error(response.getErrorJson(error.getCode(), error.getMessage()));
                }
            });
        }
    }

    protected void stopContactlessTransaction(final String cardId, final CallbackContext callbackContext, final Response response,
                                              final Card card) {
        MeaCard meaCard = card.getCardInfoById(cardId, callbackContext, response);
        if (meaCard != null) {
            // Success is sent right after the stop call with the card's current state; no SDK
            // result is awaited.
            meaCard.stopContactlessTransaction();
            callbackContext.success(response.getMeaCardSuccessJson(meaCard));
        }
    }

    /**
     * Stays registered while the activity lives: each payment the wallet reports is sent on.
     */
    protected void registerTransactionReceiver(final CallbackContext callbackContext, final Response response, Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MeaTransaction transaction = MeaTokenPlatform.getTransaction(intent);
                // A broadcast that MeaTokenPlatform cannot turn into a transaction is ignored and
                // sends nothing.
                if (transaction != null) {
                    response.keep(callbackContext, true, response.getTransactionsJson(Collections.singletonList(transaction)));
                }
            }
        };
        IntentFilter filter = new IntentFilter(MeaTokenPlatform.ACTION_TRANSACTION);
        // From API 33 a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED takes
        // broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks the user to make this wallet the default payment app; the result comes back to the
     * activity under that request code.
     */
    protected void setDefaultPaymentApplication(int requestCode, Activity activity) {
        // The payment category plus the SDK's service component make the system prompt offer that
        // service as the default tap-to-pay app.
        Intent intent = new Intent(CardEmulation.ACTION_CHANGE_DEFAULT)
                .putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT)
                .putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, MeaTokenPlatform.getPaymentServiceComponent(activity));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * "true" or "false"; a device without NFC has no default payment app.
     */
    protected void isDefaultPaymentApplication(final CallbackContext callbackContext, Activity activity) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // Short-circuits before CardEmulation.getInstance when the adapter is null.
        boolean isDefault = nfc != null && CardEmulation.getInstance(nfc)
                .isDefaultServiceForCategory(MeaTokenPlatform.getPaymentServiceComponent(activity), CardEmulation.CATEGORY_PAYMENT);
        callbackContext.success(String.valueOf(isDefault));
    }

    /**
     * The card's payments since a date (yyyy-MM-dd; empty for all).
     */
    protected void getTransactionHistory(final String cardId, final String since, final CallbackContext callbackContext,
                                         final Response response, final Card card) {
        MeaCard meaCard = card.getCardInfoById(cardId, callbackContext, response);
        if (meaCard != null) {
            try {
                // Parsed with Locale.ROOT so the pattern reads the same whatever the device
                // locale, giving midnight of that day in the default time zone. An empty string
                // passes null.
                callbackContext.success(response.getTransactionsJson(meaCard.getTransactionHistory(
                        since.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(since))));
            } catch (ParseException e) {
                // An unparseable date is reported as INVALID_INPUT, with the text echoed back in
                // the message.
                callbackContext.error(response.getErrorJson(MeaError.INVALID_INPUT, "Invalid date " + since));
            }
        }
    }

    /**
     * The card's last contactless payments on this device, at most that many.
     */
    protected void getTransactionLog(final String cardId, final String limit, final CallbackContext callbackContext,
                                     final Response response, final Card card) {
        MeaCard meaCard = card.getCardInfoById(cardId, callbackContext, response);
        if (meaCard != null) {
            // limit arrives as a string; for example "5" asks for at most five entries.
            callbackContext.success(response.getTransactionsJson(meaCard.getTransactionLog(Integer.parseInt(limit))));
        }
    }
}
