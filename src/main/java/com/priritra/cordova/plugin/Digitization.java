/*
 * Starts and finishes card digitization on the token platform. The four initialize variants differ
 * only in how they build MeaInitializeDigitizationParameters: from a card secret, a secret with a
 * bin, an issuer receipt, or a card number with expiry. All four answer through the listener from
 * getSimpleMeaInitializeDigitizationListener, which reports a digitization reference.
 * completeDigitization takes a digitization reference together with the application version, a
 * date-time and an e-commerce id, and answers with the resulting card. Each outcome reaches the
 * callback as a single success or error.
 */
package com.priritra.cordova.plugin;

import com.sybetra.mtp.MeaCard;
import com.sybetra.mtp.MeaCompleteDigitizationListener;
import com.sybetra.mtp.MeaEligibilityReceipt;
import com.sybetra.mtp.MeaError;
import com.sybetra.mtp.MeaException;
import com.sybetra.mtp.MeaInitializeDigitizationListener;
import com.sybetra.mtp.MeaInitializeDigitizationParameters;
import com.sybetra.mtp.MeaTokenPlatform;
import com.sybetra.mtp.NotInitializedException;

import org.apache.cordova.CallbackContext;

public class Digitization {
    /**
     * Builds the parameters from tappId and the secret alone; failures reach the callback only
     * through the listener.
     */
    protected void initializeDigitizationWithSecret(final String tappId,
                                                  final String secret,
                                                  final CallbackContext callbackContext,
                                                  final Response response){
        MeaTokenPlatform.initializeDigitization(MeaInitializeDigitizationParameters
                        .withCardSecret(tappId, secret),
                getSimpleMeaInitializeDigitizationListener(callbackContext,response));
    }
    /**
     * The issuer's receipt identifies the card; the token service gives the digitization its own
     * reference.
     */
    protected void initializeDigitizationWithReceipt(final String digitizationReference,
                                                   final String receipt,
                                                   final CallbackContext callbackContext,
                                                   final Response response){
        MeaTokenPlatform.initializeDigitization(MeaInitializeDigitizationParameters
                        .withReceipt(receipt, null),
                getSimpleMeaInitializeDigitizationListener(callbackContext, response));
    }
    /**
     * Works like initializeDigitizationWithSecret, with the bin string added to the parameters.
     */
    protected void initializeDigitizationWithSecretAndBin(final String tappId,
                                                        final String secret,
                                                        final String bin,
                                                        final CallbackContext callbackContext,
                                                        final Response response){
        MeaTokenPlatform.initializeDigitization(MeaInitializeDigitizationParameters
                        .withCardSecret(tappId, secret, bin),
                getSimpleMeaInitializeDigitizationListener(callbackContext, response));
    }
    protected void initializeDigitizationWithPan(final String pan,
                                               final int expMonth,
                                               final int expYear,
                                               final String bin,
                                               final CallbackContext callbackContext,
                                               final Response response){
        // This path can throw MeaException or NotInitializedException synchronously; both are
        // answered here with the exception's code. The other variants report failures only through
        // the listener. The SDK reads the BIN from the card number itself, and no cardholder name
        // is given.
        try {
            MeaTokenPlatform.initializeDigitization(MeaInitializeDigitizationParameters
                            .withPan(pan, expMonth, expYear, null),
                    getSimpleMeaInitializeDigitizationListener(callbackContext, response));
        } catch (MeaException | NotInitializedException e) {
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(e.getErrorCode(),e.getMessage()));
        }
    }

    /**
     * The dateTime arrives as a Long that the plugin reads with args.getLong. It is passed on
     * unchanged along with the reference, application version and e-commerce id.
     */
    protected void completeDigitization(final String digitizationReference,
                                      final String applicationVersion,
                                      final Long dateTime,
                                      final String eCommerceId,
                                      final CallbackContext callbackContext,
                                      final Response response){
        MeaTokenPlatform.completeDigitization(digitizationReference, applicationVersion, dateTime, eCommerceId,
                new MeaCompleteDigitizationListener() {
                    @Override
                    public void onSuccess(MeaCard meaCard) {
                        callbackContext.success(response.getMeaCardSuccessJson(meaCard));
                    }

                    @Override
                    public void onRequireAdditionalAuthentication(MeaCard meaCard) {
                        // A card that needs additional authentication is sent to the error
                        // callback, but as card JSON rather than error JSON. The JavaScript error
                        // handler must therefore check which shape it received before reading an
                        // error code.
                        callbackContext.error(response.getMeaCardSuccessJson(meaCard));
                    }

                    @Override
                    public void onFailure(MeaError error) {
                        callbackContext.error(response.getErrorJson(error.getCode(),error.getMessage()));
                    }
                });
    }


    /**
     * Shared by all four initialize variants so they reply in the same shape. On success, the
     * eligibility receipt, the digitization reference from the platform and the action-required
     * flag go to Response in one reply. On failure, the platform error's code and message are
     * sent.
     */
    protected MeaInitializeDigitizationListener getSimpleMeaInitializeDigitizationListener(final CallbackContext callbackContext,
                                                                                         final Response response){
        return new MeaInitializeDigitizationListener() {
            @Override
            public void onSuccess(MeaEligibilityReceipt meaEligibilityReceipt,
                                  String maDigitizationReference,
                                  boolean actionRequired) {
                callbackContext.success(response.getMeaEligibilityReceiptJson(
                        meaEligibilityReceipt,
                        maDigitizationReference,
                        actionRequired));
            }

            @Override
            public void onFailure(MeaError error) {
                callbackContext.error(response.getErrorJson(error.getCode(), error.getMessage()));
            }
        };
    }
}
