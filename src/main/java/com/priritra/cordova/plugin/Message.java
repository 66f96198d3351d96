package com.priritra.cordova.plugin;

import com.sybetra.mtp.InvalidInputException;
import com.sybetra.mtp.MeaTokenPlatform;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The wallet server's push messages, which the app receives and hands on.
 */
public class Message {
    protected void onMessageReceived(final JSONObject message, final CallbackContext callbackContext, final Response response) {
        MeaTokenPlatform.onMessageReceived(message.toString(), new GenericListener().getSimpleMeaListener(callbackContext, response));
    }

    /**
     * Reads a transaction notification for the page, without recording it.
     */
    protected void parseTransactionMessage(final JSONObject message, final CallbackContext callbackContext, final Response response) {
        try {
            callbackContext.success(response.getTransactionsJson(Collections.singletonList(
                    MeaTokenPlatform.parseTransactionMessage(message.toString()))));
        } catch (InvalidInputException e) {
            callbackContext.error(response.getErrorJson(e.getErrorCode(), e.getMessage()));
        }
    }
}
