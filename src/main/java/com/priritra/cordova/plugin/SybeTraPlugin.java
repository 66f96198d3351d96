/*
 * Serves as the Cordova entry point: each JavaScript action name maps to a method on one of the
 * helper objects, with arguments read by position from the JSON array. The helpers share one
 * Response for building JSON and one GenericListener, and the Payment calls also receive the
 * shared Card helper. Helpers answer through the callback context they receive, often later from a
 * platform listener. execute itself only reports whether a known action was dispatched without
 * throwing. Argument errors and any exception thrown during dispatch are caught in one place and
 * answered with the raw exception message.
 */
package com.priritra.cordova.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SybeTraPlugin extends CordovaPlugin {
    /**
     * This single Response is passed to every helper call except the two
     * default-payment-application actions.
     */
    private final Response response = new Response();
    /**
     * The GenericListener factory is shared by register, markAllCardsForDeletion and
     * updateDeviceInfo.
     */
    private final GenericListener listener = new GenericListener();
    private final Digitization digitization = new Digitization();
    private final Init init = new Init();
    /**
     * The Card helper is also handed to the Payment calls, so both use this one instance.
     */
    private final Card card = new Card();
    private final Payment payment = new Payment();
    private final Authentication authentication = new Authentication();
    private final Asset asset = new Asset();
    private final Device device = new Device();
    private final Message message = new Message();

    /**
     * Returning true does not mean the operation succeeded: for listener-based actions, the result
     * reaches JavaScript later through the callback context.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean validAction = false;
        try {
            switch (action) {
                case "initialize":
                    // Cordova's activity is passed so that Init can take the application context
                    // from it.
                    init.initialize(callbackContext, this.cordova.getActivity(), response);
                    break;
                case "register":
                    // Position 0 is the mobile number and position 1 the mnoHandle. A missing
                    // argument makes JSONArray throw JSONException, which the catch below answers.
                    init.register(args.getString(0), args.getString(1), callbackContext, response, listener);
                    break;
                case "initializeDigitizationWithReceipt":
                    digitization.initializeDigitizationWithReceipt(args.getString(0), args.getString(1),
                            callbackContext, response);
                    break;
                case "initializeDigitizationWithSecret":
                    digitization.initializeDigitizationWithSecret(args.getString(0), args.getString(1),
                            callbackContext, response);
                    break;
                case "initializeDigitizationWithSecretAndBin":
                    digitization.initializeDigitizationWithSecretAndBin(args.getString(0), args.getString(1),
                            args.getString(2), callbackContext, response);
                    break;
                case "initializeDigitizationWithPan":
                    // The expiry month and year are read as ints at positions 1 and 2, and the bin
                    // string at position 3 completes the arguments.
                    digitization.initializeDigitizationWithPan(args.getString(0), args.getInt(1),
                            args.getInt(2), args.getString(3), callbackContext, response);
                    break;
                case "completeDigitization":
                    // Position 2 is read as a long for the completion date-time; the other three
                    // arguments are strings.
                    digitization.completeDigitization(args.getString(0), args.getString(1),
                            args.getLong(2), args.getString(3), callbackContext, response);
                    break;
                case "setCardProvisionListener":
                    card.setCardProvisionListener(callbackContext, response);
                    break;
                case "setCardReplenishListener":
                    card.setCardReplenishListener(callbackContext, response);
                    break;
                case "deleteMeaCard":
                    card.deleteMeaCard(args.getString(0), callbackContext, response);
                    break;
                case "markForDeletion":
                    card.markForDeletion(args.getString(0), callbackContext, response);
                    break;
                case "markAllCardsForDeletion":
                    card.markAllCardsForDeletion(callbackContext, response, listener);
                    break;
                case "setWalletPin":
                    payment.setWalletPin(args.getString(0), callbackContext, response);
                    break;
                case "replenishPaymentTokens":
                    // This action and the other card-scoped payment actions pass the card id from
                    // position 0 together with the shared Card helper.
                    payment.replenishPaymentTokens(args.getString(0), callbackContext, response, card);
                    break;
                case "selectForContactlessPayment":
                    payment.selectForContactlessPayment(args.getString(0), callbackContext, response, card);
                    break;
                case "setContactlessTransactionListener":
                    payment.setContactlessTransactionListener(args.getString(0), callbackContext, response, card);
                    break;
                case "setAsDefaultForContactlessPayments":
                    payment.setAsDefaultForContactlessPayments(args.getString(0), callbackContext,
                            response, card);
                    break;
                case "initializeAdditionalAuthenticationForDigitization":
                    authentication.initializeAdditionalAuthenticationForDigitization(args.getString(0),
                            args.getString(1), callbackContext, response);
                    break;
                case "completeAdditionalAuthenticationForDigitization":
                    authentication.completeAdditionalAuthenticationForDigitization(args.getString(0),
                            args.getString(1), callbackContext, response);
                    break;
                case "getAsset":
                    asset.getAsset(args.getString(0), callbackContext, response);
                    break;
                case "deleteAllCards":
                    card.deleteAllCards(callbackContext, response);
                    break;
                case "deleteAllData":
                    card.deleteAllData(callbackContext, response);
                    break;
                case "updateDeviceInfo":
                    device.updateDeviceInfo(args.getString(0), args.getString(1),
                            callbackContext, response, listener);
                    break;
                case "registerDeviceUnlockReceiver":
                    device.registerDeviceUnlockReceiver(callbackContext, response);
                    break;
                case "authenticateWithDeviceUnlock":
                    device.authenticateWithDeviceUnlock(callbackContext, response);
                    break;
                case "setDigitizedCardStateChangeListener":
                    card.setDigitizedCardStateChangeListener(callbackContext, response);
                    break;
                case "registerTransactionReceiver":
                    // This payment action takes the activity instead of a card id.
                    payment.registerTransactionReceiver(callbackContext, response,
                            this.cordova.getActivity());
                    break;
                case "requestCardholderAuthentication":
                    card.requestCardholderAuthentication(callbackContext, response);
                    break;
                case "setAuthenticationListener":
                    authentication.setAuthenticationListener(callbackContext, response);
                    break;
                case "setDefaultPaymentApplication":
                    // Only the int argument and the activity are passed, with no callback context,
                    // so the Payment call cannot reply on this action's callback.
                    payment.setDefaultPaymentApplication(args.getInt(0),
                            this.cordova.getActivity());
                    break;
                case "isDefaultPaymentApplication":
                    // This call receives the callback context and the activity, but not the shared
                    // Response.
                    payment.isDefaultPaymentApplication(callbackContext,
                            this.cordova.getActivity());
                    break;
                case "onMessageReceived":
                    // Both message actions read a JSON object rather than a string at position 0.
                    message.onMessageReceived(args.getJSONObject(0), callbackContext, response);
                    break;
                case "parseTransactionMessage":
                    message.parseTransactionMessage(args.getJSONObject(0), callbackContext, response);
                    break;
                case "getCards":
                    card.getCards(callbackContext, response);
                    break;
                case "getDefaultCardForContactlessPayments":
                    card.getDefaultCardForContactlessPayments(callbackContext, response);
                    break;
                case "getDefaultCardForRemotePayments":
                    card.getDefaultCardForRemotePayments(callbackContext, response);
                    break;
                case "getTransactionHistory":
                    // Positions 0 and 1 are both strings, and the Card helper is passed as in the
                    // other card-scoped payment actions.
                    payment.getTransactionHistory(args.getString(0), args.getString(1),
                            callbackContext, response, card);
                    break;
                case "getTransactionLog":
                    payment.getTransactionLog(args.getString(0), args.getString(1),
                            callbackContext, response, card);
                    break;
                case "getCardById":
                    card.getCardById(args.getString(0), callbackContext, response);
                    break;
                case "stopContactlessTransaction":
                    payment.stopContactlessTransaction(args.getString(0), callbackContext,response, card);
                    break;
                // An unknown action is refused, and Cordova answers it as an invalid action.
                default:
                    return false;
            }
            // Every known action that completes without an exception is reported as handled
            validAction = true;
        } catch (Exception ex) {
            // A JSONException from a missing argument and any runtime exception thrown out of a
            // helper land here. The reply uses the raw exception message rather than Response's
            // error JSON.
            ex.printStackTrace();
            callbackContext.error(ex.getMessage());
        }
    	// A caught exception leaves this false, even though the error callback has already been
    	// sent.
    	return validAction;
    }
}
