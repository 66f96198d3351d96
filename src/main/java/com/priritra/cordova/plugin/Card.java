/*
 * Wraps the token platform's card operations for the plugin: lookup, listing, default-card
 * queries, deletion, and listeners for provisioning, replenishment and digitized-card state
 * changes. deleteMeaCard and markForDeletion look up cards through getCardInfoById, which answers
 * the callback itself on failure and returns null so the caller can stop without a second reply.
 * One-shot operations answer once with success or error JSON from Response. The listener setters
 * route each later event through response.keep on the callback context they were given.
 * Synchronous platform exceptions are caught per method and turned into error JSON carrying the
 * exception's code and message.
 */
package com.priritra.cordova.plugin;

import com.sybetra.mtp.InvalidInputException;
import com.sybetra.mtp.MeaCard;
import com.sybetra.mtp.MeaCardListener;
import com.sybetra.mtp.MeaCardProvisionListener;
import com.sybetra.mtp.MeaCardReplenishListener;
import com.sybetra.mtp.MeaDigitizedCardStateChangeListener;
import com.sybetra.mtp.MeaError;
import com.sybetra.mtp.MeaException;
import com.sybetra.mtp.MeaListener;
import com.sybetra.mtp.MeaTokenPlatform;
import com.sybetra.mtp.NotInitializedException;
import com.sybetra.mtp.NotRegisteredException;

import org.apache.cordova.CallbackContext;

import java.util.List;

public class Card {
    /**
     * Returns the card, or null after the callback has already received an error, so a caller must
     * check for null and must not answer again. Example: if the platform throws
     * NullPointerException for an id, the callback gets code 0 with the text "Card with id=... not
     * found." and the method returns null.
     */
    protected MeaCard getCardInfoById(final String meaCardId, final CallbackContext callbackContext, final Response response) {
        MeaCard meaCard;
        try {
            meaCard = MeaTokenPlatform.getCardById(meaCardId);
        } catch (NullPointerException e) {
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(0, "Card with id=" +
                    meaCardId + " not found."));
            return null;
        }catch (InvalidInputException | NotRegisteredException e){
            // Invalid input and not-registered share this branch and its "not registered" text,
            // but each keeps its exception's own error code.
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(e.getErrorCode(), "Card with id=" +
                    meaCardId + " not registered."));
            return null;
        }
        catch (NotInitializedException e){
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(e.getErrorCode(), e.getMessage()));
            return null;
        }
        // A normal return of null also gets the not-found error with code 0 here; the null then
        // flows out through the return below.
        if (meaCard == null) {
            callbackContext.error(response.getErrorJson(0, "Card with id=" + meaCardId + " not found."));
        }
        return meaCard;
    }

    /**
     * Success is sent as soon as the request call returns without throwing, since no listener is
     * passed to it.
     */
    protected void requestCardholderAuthentication(final CallbackContext callbackContext,
                                                   final Response response){
        try {
            MeaTokenPlatform.requestCardholderAuthentication();
            callbackContext.success(response.getSuccessJson("requestCardholderAuthentication Success"));
        } catch (NotInitializedException e) {
            callbackContext.error(response.getErrorJson(e.getErrorCode(),e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Each completed replenishment sends only the card JSON, so the replenished token count is not
     * passed on. A failure sends only the error's code and message, without the card.
     */
    protected void setCardReplenishListener(final CallbackContext callbackContext,
                                          final Response response){
        MeaTokenPlatform.setCardReplenishListener(new MeaCardReplenishListener() {
            @Override
            public void onReplenishCompleted(MeaCard card, int replenishedTokenCount) {
                response.keep(callbackContext, true, response.getMeaCardSuccessJson(card));
            }

            @Override
            public void onReplenishFailed(MeaCard card, MeaError error) {
                response.keep(callbackContext, false, response.getErrorJson(error.getCode(),error.getMessage()));
            }
        });
    }

    /**
     * Provision events follow the same pattern: card JSON with a true flag on completion, and
     * error JSON with a false flag on failure, with the card dropped.
     */
    protected void setCardProvisionListener(final CallbackContext callbackContext,
                                          final Response response){
        MeaTokenPlatform.setCardProvisionListener(new MeaCardProvisionListener() {
            @Override
            public void onCardProvisionCompleted(MeaCard card) {
                response.keep(callbackContext, true, response.getMeaCardSuccessJson(card));
            }

            @Override
            public void onCardProvisionFailure(MeaCard card, MeaError error) {
                response.keep(callbackContext, false, response.getErrorJson(error.getCode(),error.getMessage()));
            }
        });
    }

    protected void deleteMeaCard(final String meaCardId, final CallbackContext callbackContext,
                               final Response response){
        // A null here means getCardInfoById has already answered the callback, so the delete is
        // skipped without a second reply.
        MeaCard meaCard = getCardInfoById(meaCardId, callbackContext, response);

        if (meaCard != null) {
            meaCard.delete(getSimpleMeaCardListener(callbackContext, response));
        }
    }

    protected void markForDeletion(final String meaCardId, final CallbackContext callbackContext,
                                 final Response response){
        MeaCard meaCard = getCardInfoById(meaCardId, callbackContext, response);
        if (meaCard != null) {
            meaCard.markForDeletion(getSimpleMeaCardListener(callbackContext, response));
        }
    }

    /**
     * Uses the shared generic listener, so success arrives as the plain "Success" text.
     * deleteAllCards and deleteAllData instead send texts that name their operation.
     */
    protected void markAllCardsForDeletion(final CallbackContext callbackContext,
                                         final Response response,
                                         final GenericListener listener){
        MeaTokenPlatform.markAllCardsForDeletion(listener.getSimpleMeaListener(callbackContext, response));
    }
    protected void deleteAllCards(final CallbackContext callbackContext,
                                final Response response){
        MeaTokenPlatform.deleteAllCards(new MeaListener() {
            @Override
            public void onSuccess() {
                callbackContext.success(response.getSuccessJson("delete all cards success"));
            }

            @Override
            public void onFailure(final MeaError error) {
                callbackContext.error(response.getErrorJson(error.getCode(),error.getMessage()));
            }
        });
    }

    protected void deleteAllData(final CallbackContext callbackContext,
                               final Response response){
        // Calls the platform-wide MeaTokenPlatform.delete rather than deleteAllCards; the reply is
        // still a single success or error.
        MeaTokenPlatform.delete(new MeaListener() {
            @Override
            public void onSuccess() {
                callbackContext.success(response.getSuccessJson("delete all data success"));
            }

            @Override
            public void onFailure(MeaError error) {
                callbackContext.error(response.getErrorJson(error.getCode(),error.getMessage()));
            }
        });
    }

    /**
     * Builds the one-shot listener that deleteMeaCard and markForDeletion use. On success it sends
     * the card the platform returns as card JSON; on failure it sends the platform error's code
     * and message.
     */
    protected MeaCardListener getSimpleMeaCardListener(final CallbackContext callbackContext,
                                                     final Response response){
        return new MeaCardListener() {
            @Override
            public void onSuccess(MeaCard meaCard) {
                callbackContext.success(response.getMeaCardSuccessJson(meaCard));
            }

            @Override
            public void onFailure(MeaError error) {
                callbackContext.error(response.getErrorJson(error.getCode(),error.getMessage()));
            }
        };
    }

    private MeaDigitizedCardStateChangeListener getMeaDigitizedCardStateChangeListener(final CallbackContext callbackContext,
                                                                                       final Response response){
        // The state argument is ignored: every change is reported as a success that carries only
        // the card JSON.
        return (meaCard, state) -> response.keep(callbackContext, true, response.getMeaCardSuccessJson(meaCard));
    }

    protected void setDigitizedCardStateChangeListener(final CallbackContext callbackContext,
                                                     final Response response) {
        MeaTokenPlatform.setDigitizedCardStateChangeListener(getMeaDigitizedCardStateChangeListener(
                callbackContext, response));
    }

    protected void getCards(final CallbackContext callbackContext,
                          final Response response) {
        List<MeaCard> cardList;
        try {
            cardList = MeaTokenPlatform.getCards();
            // The whole list goes to Response.getCardsJson in one success reply. If getCards
            // throws, this reply is skipped and the exception's code and message are sent instead.
            callbackContext.success(response.getCardsJson(cardList));
        } catch (NotInitializedException | NotRegisteredException | MeaException e) {
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(e.getErrorCode(), e.getMessage()));
        }
    }

    protected void getDefaultCardForContactlessPayments (final CallbackContext callbackContext,
                                                       final Response response) {
        MeaCard card;
        try {
            // Whatever card the platform returns is passed straight to the card JSON builder; only
            // the two listed exceptions are turned into error JSON.
            card = MeaTokenPlatform.getDefaultCardForContactlessPayments();
            callbackContext.success(response.getMeaCardSuccessJson(card));
        } catch (NotInitializedException | NotRegisteredException e) {
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(e.getErrorCode(), e.getMessage()));
        }
    }

    protected void getDefaultCardForRemotePayments(final CallbackContext callbackContext,
                                                 final Response response) {
        MeaCard card;
        try {
            // Follows the same pattern as the contactless query, for the default remote-payment
            // card.
            card = MeaTokenPlatform.getDefaultCardForRemotePayments();
            callbackContext.success(response.getMeaCardSuccessJson(card));
        } catch (NotInitializedException | NotRegisteredException e) {
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(e.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Unlike getCardInfoById, this method reports each exception's own message. A
     * NullPointerException is not caught here, so it would reach the catch-all in the plugin's
     * execute method.
     */
    protected void getCardById(String meaCardId, CallbackContext callbackContext, Response response) {
        MeaCard meaCard;
        try {
            meaCard = MeaTokenPlatform.getCardById(meaCardId);
            callbackContext.success(response.getMeaCardSuccessJson(meaCard));
        } catch (NotInitializedException | NotRegisteredException | InvalidInputException e) {
            e.printStackTrace();
            callbackContext.error(response.getErrorJson(e.getErrorCode(), e.getMessage()));
        }
    }
}
