/*
 * Every public builder starts from payload, which sets status, then adds fields through put. put
 * returns the same object, so calls nest: getErrorJson wraps two puts around payload. Card and
 * transaction lists become arrays of flat objects from cardJson and transactionJson. keep is the
 * only method that sends anything, and it keeps the callback alive for later events.
 */
package com.priritra.cordova.plugin;

import com.sybetra.mtp.MeaCard;
import com.sybetra.mtp.MeaEligibilityReceipt;
import com.sybetra.mtp.MeaMediaContent;
import com.sybetra.mtp.MeaTransaction;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the JSON payloads handed to the CallbackContext: {"status": "success", …} or
 * {"status": "error", "code", "message"}. Built inside SDK callbacks, so JSON errors are not
 * thrown on.
 */
public class Response {
    private JSONObject payload(String status) {
        JSONObject json = new JSONObject();
        put(json, "status", status);
        return json;
    }

    /**
     * JSONObject rejects values such as NaN or infinite doubles with a JSONException, which is
     * rethrown unchecked here so callers need no try.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put with null would remove the key; JSONObject.NULL keeps it, written as
            // "key": null.
            return json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject getSuccessJson(String message) {
        return put(payload("success"), "message", message);
    }

    public JSONObject getErrorJson(int code, String message) {
        return put(put(payload("error"), "code", code), "message", message);
    }

    /**
     * A null card gives "card": null.
     */
    public JSONObject getMeaCardSuccessJson(MeaCard card) {
        return put(payload("success"), "card", cardJson(card));
    }

    public JSONObject getCardsJson(List<MeaCard> cards) {
        JSONArray array = new JSONArray();
        for (MeaCard card : cards) {
            array.put(cardJson(card));
        }
        return put(payload("success"), "cards", array);
    }

    public JSONObject getAssetJson(MeaMediaContent[] contents) {
        JSONArray array = new JSONArray();
        for (MeaMediaContent content : contents) {
            JSONObject json = new JSONObject();
            // A null type is written as null rather than as an enum name.
            put(json, "type", content.getType() == null ? null : content.getType().name());
            put(json, "data", content.getBase64DataString());
            put(json, "width", content.getWidth());
            // put returns json, so height is added and the finished object appended in one step.
            array.put(put(json, "height", content.getHeight()));
        }
        return put(payload("success"), "assets", array);
    }

    public JSONObject getMeaEligibilityReceiptJson(MeaEligibilityReceipt receipt, String digitizationReference, boolean actionRequired) {
        JSONObject json = new JSONObject();
        put(json, "value", receipt.getValue());
        put(json, "termsAndConditionsAssetId", receipt.getTermsAndConditionsAssetId());
        // The receipt fields nest under "receipt", while digitizationReference and actionRequired
        // sit at the top level beside status.
        JSONObject result = put(payload("success"), "receipt", json);
        put(result, "digitizationReference", digitizationReference);
        return put(result, "actionRequired", actionRequired);
    }

    public JSONObject getTransactionsJson(List<MeaTransaction> transactions) {
        JSONArray array = new JSONArray();
        for (MeaTransaction transaction : transactions) {
            array.put(transactionJson(transaction));
        }
        return put(payload("success"), "transactions", array);
    }

    /**
     * Answers a listener that stays registered: the callback is kept for its next events.
     */
    public void keep(CallbackContext callbackContext, boolean success, JSONObject json) {
        // OK or ERROR follows success; either way setKeepCallback lets later events reuse the same
        // callback.
        PluginResult result = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, json);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private JSONObject cardJson(MeaCard card) {
        if (card == null) {
            // In getCardsJson a null card becomes a null element of the array.
            return null;
        }
        JSONObject json = new JSONObject();
        put(json, "id", card.getId());
        put(json, "state", card.getState().name());
        put(json, "panLastDigits", card.getPanLastDigits());
        put(json, "paymentTokens", card.getNumberOfPaymentTokens());
        put(json, "additionalAuthenticationMethodId", card.getAdditionalAuthenticationMethodId());
        put(json, "defaultForContactlessPayments", card.isDefaultForContactlessPayments());
        return put(json, "defaultForRemotePayments", card.isDefaultForRemotePayments());
    }

    private JSONObject transactionJson(MeaTransaction transaction) {
        JSONObject json = new JSONObject();
        put(json, "id", transaction.getId());
        put(json, "cardId", transaction.getCardId());
        put(json, "amount", transaction.getAmount());
        put(json, "currency", transaction.getCurrency());
        put(json, "merchant", transaction.getMerchant());
        // Milliseconds since the epoch from Date.getTime, so the page gets a number rather than a
        // formatted string.
        put(json, "date", transaction.getDate().getTime());
        return put(json, "contactless", transaction.isContactless());
    }
}
