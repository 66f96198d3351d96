/*
 * Connects the token platform's cardholder-authentication events and the extra authentication step
 * of digitization to Cordova callbacks, with Response building every JSON payload.
 * setAuthenticationListener registers one listener, and all of its events report through the same
 * callback context via response.keep. The two additional-authentication methods answer their
 * callback only once, with success or error. The initialize call takes an authentication method id
 * and secondary server data. The complete call takes that method id and an authentication code,
 * and on success returns the card JSON.
 */
package com.priritra.cordova.plugin;

import com.sybetra.mtp.MeaAuthenticationListener;
import com.sybetra.mtp.MeaCard;
import com.sybetra.mtp.MeaCompleteAuthenticationListener;
import com.sybetra.mtp.MeaError;
import com.sybetra.mtp.MeaListener;
import com.sybetra.mtp.MeaTokenPlatform;

import org.apache.cordova.CallbackContext;

public class Authentication {
    /**
     * Every event goes through response.keep with a flag: true for the wallet PIN, card PIN and
     * fingerprint requests, false for device unlock and failures. The wallet PIN and fingerprint
     * payloads are success JSON carrying the event's name, so the JavaScript side tells them apart
     * by that text. The card PIN request sends the card JSON instead.
     */
    protected void setAuthenticationListener(final CallbackContext callbackContext,
                                           final Response response){
        MeaTokenPlatform.setAuthenticationListener(new MeaAuthenticationListener() {
            @Override
            public void onWalletPinRequired() {
                response.keep(callbackContext, true, response.getSuccessJson("onWalletPinRequired"));
            }

            @Override
            public void onCardPinRequired(MeaCard card) {
                response.keep(callbackContext, true, response.getMeaCardSuccessJson(card));

            }

            @Override
            public void onDeviceUnlockRequired() {
                // Device unlock is reported on the error side with the fixed code 99 and its own
                // text, not with a platform error code.
                response.keep(callbackContext, false, response.getErrorJson(99,"device unlock required"));
            }

            @Override
            public void onFingerprintRequired() {
                response.keep(callbackContext, true, response.getSuccessJson("onFingerprintRequired"));
            }

            @Override
            public void onFailure(MeaError error) {
                response.keep(callbackContext, false, response.getErrorJson(error.getCode(),error.getMessage()));
            }
        });
    }

    protected void initializeAdditionalAuthenticationForDigitization(final String authenticationMethodId,
                                                                   final String secondaryServerData,
                                                                   final CallbackContext callbackContext,
                                                                   final Response response){
        MeaTokenPlatform.initializeAdditionalAuthenticationForDigitization(authenticationMethodId,
                secondaryServerData, new MeaListener() {
                    @Override
                    public void onSuccess() {
                        callbackContext.success(response.getSuccessJson("initializeAdditionalAuthenticationForDigitization"));
                    }

                    @Override
                    public void onFailure(MeaError error) {
                        callbackContext.error(response.getErrorJson(error.getCode(),error.getMessage()));
                    }
                });
    }

    protected void completeAdditionalAuthenticationForDigitization( final String authenticationMethodId,
                                                                  final String authenticationCode,
                                                                  final CallbackContext callbackContext,
                                                                  final Response response){
        MeaTokenPlatform.completeAdditionalAuthenticationForDigitization(authenticationMethodId,
                authenticationCode, new MeaCompleteAuthenticationListener() {
                    @Override
                    public void onSuccess(MeaCard meaCard) {
                        callbackContext.success(response.getMeaCardSuccessJson(meaCard));
                    }

                    @Override
                    public void onFailure(MeaError error) {
                        callbackContext.error(response.getErrorJson(error.getCode(),error.getMessage()));
                    }
                });
    }
}
