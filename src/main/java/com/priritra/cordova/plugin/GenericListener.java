/*
 * Builds a one-shot MeaListener that register, updateDeviceInfo and markAllCardsForDeletion share.
 * Success answers the callback with the fixed "Success" text; failure sends the platform error's
 * code and message as error JSON.
 */
package com.priritra.cordova.plugin;

import com.sybetra.mtp.MeaError;
import com.sybetra.mtp.MeaListener;

import org.apache.cordova.CallbackContext;

public class GenericListener {
    protected MeaListener getSimpleMeaListener(final CallbackContext callbackContext,
                                               final Response response){
        return new MeaListener() {
            @Override
            public void onSuccess() {
                callbackContext.success(response.getSuccessJson("Success"));
            }

            @Override
            public void onFailure(MeaError error) {
                callbackContext.error(response.getErrorJson(error.getCode(), error.getMessage()));
            }
        };
    }
}
