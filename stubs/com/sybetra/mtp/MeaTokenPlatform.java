/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The wallet: registration, digitization of cards into tokens, the cards and their payments, and
 * the cardholder's verification. The token service's side runs here in memory.
 */
public final class MeaTokenPlatform {
    /**
     * Sent to the app for each payment the wallet server reports, with the card and transaction ids.
     */
    public static final String ACTION_TRANSACTION = "com.sybetra.mtp.intent.ON_TRANSACTION";
    public static final String EXTRA_CARD_ID = "card_id";
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";

    private static Context context;
    private static boolean registered;
    private static String walletPin;
    private static BroadcastReceiver deviceUnlockReceiver;
    private static boolean deviceUnlocked;
    private static boolean cardholderVerified;
    private static int sequence;

    static final Map<String, MeaCard> cards = new LinkedHashMap<>();
    static MeaCard defaultContactlessCard;
    static MeaCard defaultRemoteCard;
    private static final Map<String, MeaInitializeDigitizationParameters> digitizations = new HashMap<>();
    private static final Map<String, String> authenticationCodes = new HashMap<>();
    private static final Map<String, MeaMediaContent[]> assets = new HashMap<>();

    private static MeaCardProvisionListener provisionListener;
    private static MeaCardReplenishListener replenishListener;
    private static MeaDigitizedCardStateChangeListener stateChangeListener;
    private static MeaAuthenticationListener authenticationListener;

    private MeaTokenPlatform() {
    }

    static boolean isInitialized() {
        return context != null;
    }

    public static void initialize(Context context) throws InitializationFailedException {
        if (context == null) {
            throw new InitializationFailedException("No context");
        }
        MeaTokenPlatform.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The wallet is registered for one mobile number on one mobile network.
     */
    public static void register(String mobileNumber, String mnoHandle, MeaListener listener) {
        if (!isInitialized()) {
            listener.onFailure(new MeaError(MeaError.NOT_INITIALIZED, "MeaTokenPlatform is not initialized"));
        } else if (mobileNumber == null || !mobileNumber.matches("\\+?[0-9]{6,15}") || mnoHandle == null || mnoHandle.isEmpty()) {
            listener.onFailure(new MeaError(MeaError.INVALID_INPUT, "Invalid mobile number or network"));
        } else {
            registered = true;
            listener.onSuccess();
        }
    }

    private static MeaError notReady() {
        if (!isInitialized()) {
            return new MeaError(MeaError.NOT_INITIALIZED, "MeaTokenPlatform is not initialized");
        }
        return registered ? null : new MeaError(MeaError.NOT_REGISTERED, "The wallet is not registered");
    }

    private static void checkReady() throws NotInitializedException, NotRegisteredException {
        if (!isInitialized()) {
            throw new NotInitializedException("MeaTokenPlatform is not initialized");
        }
        if (!registered) {
            throw new NotRegisteredException("The wallet is not registered");
        }
    }

    public static void updateDeviceInfo(String appVersion, String osVersion, MeaListener listener) {
        MeaError error = notReady();
        if (error == null && (appVersion == null || appVersion.isEmpty() || osVersion == null || osVersion.isEmpty())) {
            error = new MeaError(MeaError.INVALID_INPUT, "Missing app or OS version");
        }
        if (error != null) {
            listener.onFailure(error);
        } else {
            listener.onSuccess();
        }
    }

    public static void getAsset(String assetId, MeaGetAssetListener listener) {
        MeaMediaContent[] contents = assets.get(assetId);
        if (contents == null) {
            listener.onFailure(new MeaError(MeaError.NOT_FOUND, "No asset " + assetId));
        } else {
            listener.onSuccess(contents);
        }
    }

    /**
     * Checks the card data; the eligibility receipt names the terms the cardholder must accept,
     * which a receipt from the issuer has already covered.
     */
    public static void initializeDigitization(MeaInitializeDigitizationParameters parameters, MeaInitializeDigitizationListener listener) {
        MeaError error = notReady();
        if (error == null) {
            error = parameters.getDigitizationHandler().check(parameters.getParameterData());
        }
        if (error != null) {
            listener.onFailure(error);
            return;
        }
        String reference = "DR-" + (++sequence);
        String terms = "terms-" + reference;
        String text = "Terms and conditions of the digitized card" + lastDigits(parameters, " ending ");
        JsonObject asset = new JsonObject();
        asset.addProperty("type", "text/plain");
        asset.addProperty("data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        assets.put(terms, new MeaMediaContent[]{new Gson().fromJson(asset, MeaMediaContent.class)});
        digitizations.put(reference, parameters);
        listener.onSuccess(new MeaEligibilityReceipt(UUID.randomUUID().toString(), terms), reference,
                parameters.getType() != MeaInitializeDigitizationParameters.InitializeDigitizationType.RECEIPT);
    }

    private static String lastDigits(MeaInitializeDigitizationParameters parameters, String prefix) {
        String digits = parameters.getDigitizationHandler().lastDigits(parameters.getParameterData());
        return digits == null ? "" : prefix + digits;
    }

    /**
     * Creates the card: card data typed in by hand waits for the issuer's check of the cardholder,
     * the others are provisioned at once.
     */
    public static void completeDigitization(String digitizationReference, String applicationVersion, long dateTime, String eCommerceId,
                                            MeaCompleteDigitizationListener listener) {
        MeaInitializeDigitizationParameters parameters = digitizations.remove(digitizationReference);
        if (parameters == null) {
            listener.onFailure(new MeaError(MeaError.NOT_FOUND, "No digitization " + digitizationReference));
            return;
        }
        boolean verify = parameters.getDigitizationHandler().needsAdditionalAuthentication();
        MeaCard card = new MeaCard("card-" + (++sequence), parameters.getDigitizationHandler().lastDigits(parameters.getParameterData()),
                verify ? MeaCardState.PENDING_AUTHENTICATION : MeaCardState.ACTIVE);
        cards.put(card.getId(), card);
        if (verify) {
            stateChanged(card);
            listener.onRequireAdditionalAuthentication(card);
        } else {
            provision(card);
            listener.onSuccess(card);
        }
    }

    private static void provision(MeaCard card) {
        card.setState(MeaCardState.ACTIVE);
        if (defaultContactlessCard == null) {
            defaultContactlessCard = card;
        }
        if (defaultRemoteCard == null) {
            defaultRemoteCard = card;
        }
        card.replenishPaymentTokens(new MeaCardListener() {
            @Override
            public void onSuccess(MeaCard card) {
            }

            @Override
            public void onFailure(MeaError error) {
            }
        });
        if (provisionListener != null) {
            provisionListener.onCardProvisionCompleted(card);
        }
    }

    private static MeaCard awaitingAuthentication(String authenticationMethodId) {
        for (MeaCard card : cards.values()) {
            if (authenticationMethodId != null && authenticationMethodId.equals(card.getAdditionalAuthenticationMethodId())) {
                return card;
            }
        }
        return null;
    }

    /**
     * The issuer's server has sent the cardholder a one-time code; its secondary data is that code.
     */
    public static void initializeAdditionalAuthenticationForDigitization(String authenticationMethodId, String secondaryServerData,
                                                                         MeaListener listener) {
        if (awaitingAuthentication(authenticationMethodId) == null || secondaryServerData == null || secondaryServerData.isEmpty()) {
            listener.onFailure(new MeaError(MeaError.INVALID_INPUT, "No authentication " + authenticationMethodId));
            return;
        }
        authenticationCodes.put(authenticationMethodId, secondaryServerData);
        listener.onSuccess();
    }

    /**
     * The code the cardholder typed: the right one provisions the card, a wrong one fails it.
     */
    public static void completeAdditionalAuthenticationForDigitization(String authenticationMethodId, String authenticationCode,
                                                                       MeaCompleteAuthenticationListener listener) {
        MeaCard card = awaitingAuthentication(authenticationMethodId);
        String expected = authenticationCodes.get(authenticationMethodId);
        if (card == null || expected == null) {
            listener.onFailure(new MeaError(MeaError.INVALID_INPUT, "No authentication started for " + authenticationMethodId));
        } else if (!expected.equals(authenticationCode)) {
            MeaError error = new MeaError(MeaError.AUTHENTICATION_FAILED, "Wrong authentication code");
            if (provisionListener != null) {
                provisionListener.onCardProvisionFailure(card, error);
            }
            listener.onFailure(error);
        } else {
            authenticationCodes.remove(authenticationMethodId);
            provision(card);
            listener.onSuccess(card);
        }
    }

    public static List<MeaCard> getCards() throws NotInitializedException, NotRegisteredException, MeaException {
        checkReady();
        return new ArrayList<>(cards.values());
    }

    /**
     * Null when no card has that id.
     */
    public static MeaCard getCardById(String cardId) throws InvalidInputException, NotRegisteredException, NotInitializedException {
        checkReady();
        if (cardId == null || cardId.isEmpty()) {
            throw new InvalidInputException("No card id");
        }
        return cards.get(cardId);
    }

    public static MeaCard getDefaultCardForContactlessPayments() throws NotInitializedException, NotRegisteredException {
        checkReady();
        return defaultContactlessCard;
    }

    public static MeaCard getDefaultCardForRemotePayments() throws NotInitializedException, NotRegisteredException {
        checkReady();
        return defaultRemoteCard;
    }

    public static void markAllCardsForDeletion(MeaListener listener) {
        MeaError error = notReady();
        if (error != null) {
            listener.onFailure(error);
            return;
        }
        for (MeaCard card : new ArrayList<>(cards.values())) {
            card.setState(MeaCardState.MARKED_FOR_DELETION);
        }
        listener.onSuccess();
    }

    public static void deleteAllCards(MeaListener listener) {
        MeaError error = notReady();
        if (error != null) {
            listener.onFailure(error);
            return;
        }
        for (MeaCard card : new ArrayList<>(cards.values())) {
            remove(card);
        }
        listener.onSuccess();
    }

    /**
     * Removes the cards and the wallet's registration and PIN.
     */
    public static void delete(MeaListener listener) {
        if (!isInitialized()) {
            listener.onFailure(new MeaError(MeaError.NOT_INITIALIZED, "MeaTokenPlatform is not initialized"));
            return;
        }
        for (MeaCard card : new ArrayList<>(cards.values())) {
            remove(card);
        }
        digitizations.clear();
        authenticationCodes.clear();
        assets.clear();
        registered = false;
        walletPin = null;
        cardholderVerified = false;
        listener.onSuccess();
    }

    static void remove(MeaCard card) {
        cards.remove(card.getId());
        if (defaultContactlessCard == card) {
            defaultContactlessCard = null;
        }
        if (defaultRemoteCard == card) {
            defaultRemoteCard = null;
        }
        card.setState(MeaCardState.DELETED);
    }

    static void stateChanged(MeaCard card) {
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(card, card.getState());
        }
    }

    static void replenished(MeaCard card, int count) {
        if (replenishListener != null) {
            replenishListener.onReplenishCompleted(card, count);
        }
    }

    static void replenishFailed(MeaCard card, MeaError error) {
        if (replenishListener != null) {
            replenishListener.onReplenishFailed(card, error);
        }
    }

    public static void setCardProvisionListener(MeaCardProvisionListener listener) {
        provisionListener = listener;
    }

    public static void setCardReplenishListener(MeaCardReplenishListener listener) {
        replenishListener = listener;
    }

    public static void setDigitizedCardStateChangeListener(MeaDigitizedCardStateChangeListener listener) {
        stateChangeListener = listener;
    }

    public static void setAuthenticationListener(MeaAuthenticationListener listener) {
        authenticationListener = listener;
    }

    /**
     * The wallet PIN that verifies the cardholder: four to six digits.
     */
    public static void setWalletPin(String pin, MeaListener listener) {
        MeaError error = notReady();
        if (error == null && (pin == null || !pin.matches("[0-9]{4,6}"))) {
            error = new MeaError(MeaError.INVALID_INPUT, "The wallet PIN has four to six digits");
        }
        if (error != null) {
            listener.onFailure(error);
        } else {
            walletPin = pin;
            listener.onSuccess();
        }
    }

    /**
     * Watches the device being unlocked, which then verifies the cardholder.
     */
    public static void registerDeviceUnlockReceiver() throws NotInitializedException, MeaException {
        if (!isInitialized()) {
            throw new NotInitializedException("MeaTokenPlatform is not initialized");
        }
        if (deviceUnlockReceiver != null) {
            throw new MeaException("The device unlock receiver is already registered", MeaError.INVALID_STATE);
        }
        deviceUnlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deviceUnlocked = true;
            }
        };
        context.registerReceiver(deviceUnlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    /**
     * The cardholder counts as verified once the device has been unlocked since the receiver
     * started watching.
     */
    public static void authenticateWithDeviceUnlock() throws NotInitializedException {
        if (!isInitialized()) {
            throw new NotInitializedException("MeaTokenPlatform is not initialized");
        }
        cardholderVerified = deviceUnlocked;
    }

    /**
     * Unless the cardholder is verified already, tells the authentication listener how: by
     * unlocking the device when its receiver watches, else by the wallet PIN, a fingerprint, or the
     * default card's PIN.
     */
    public static void requestCardholderAuthentication() throws NotInitializedException {
        if (!isInitialized()) {
            throw new NotInitializedException("MeaTokenPlatform is not initialized");
        }
        MeaAuthenticationListener listener = authenticationListener;
        if (listener == null || cardholderVerified) {
            return;
        }
        if (deviceUnlockReceiver != null) {
            listener.onDeviceUnlockRequired();
        } else if (walletPin != null) {
            listener.onWalletPinRequired();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context.getSystemService(BiometricManager.class)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            listener.onFingerprintRequired();
        } else if (defaultContactlessCard != null) {
            listener.onCardPinRequired(defaultContactlessCard);
        } else {
            listener.onFailure(new MeaError(MeaError.NO_AUTHENTICATION_METHOD, "No way to verify the cardholder"));
        }
    }

    /**
     * A payment the wallet server reports: {"type": "transaction", "id", "card_id", "amount"
     * (minor unit), "currency", "merchant", "date" (ms), "contactless"}.
     */
    public static MeaTransaction parseTransactionMessage(String message) throws InvalidInputException {
        try {
            JSONObject json = new JSONObject(message);
            if (!"transaction".equals(json.optString("type"))) {
                throw new InvalidInputException("Not a transaction message");
            }
            return new MeaTransaction(json.getString("id"), json.getString("card_id"), json.getLong("amount"), json.getString("currency"),
                    json.optString("merchant"), new Date(json.getLong("date")), json.optBoolean("contactless"));
        } catch (JSONException e) {
            throw new InvalidInputException("Malformed transaction message: " + e.getMessage());
        }
    }

    /**
     * A message from the wallet server: a reported payment is recorded on its card, and the app is
     * told.
     */
    public static void onMessageReceived(String message, MeaListener listener) {
        MeaError error = notReady();
        if (error != null) {
            listener.onFailure(error);
            return;
        }
        try {
            MeaTransaction transaction = parseTransactionMessage(message);
            MeaCard card = cards.get(transaction.getCardId());
            if (card == null) {
                listener.onFailure(new MeaError(MeaError.NOT_FOUND, "No card " + transaction.getCardId()));
                return;
            }
            card.pay(transaction);
            context.sendBroadcast(new Intent(ACTION_TRANSACTION).setPackage(context.getPackageName())
                    .putExtra(EXTRA_CARD_ID, card.getId()).putExtra(EXTRA_TRANSACTION_ID, transaction.getId()));
            listener.onSuccess();
        } catch (InvalidInputException e) {
            listener.onFailure(MeaError.of(e));
        }
    }

    /**
     * The transaction a transaction broadcast names.
     */
    public static MeaTransaction getTransaction(Intent intent) {
        MeaCard card = cards.get(intent.getStringExtra(EXTRA_CARD_ID));
        if (card != null) {
            for (MeaTransaction transaction : card.history) {
                if (transaction.getId().equals(intent.getStringExtra(EXTRA_TRANSACTION_ID))) {
                    return transaction;
                }
            }
        }
        return null;
    }

    /**
     * The wallet's service for contactless payments, which the system's default payment app
     * setting names. The device's NFC side is not part of this stand-in.
     */
    public static ComponentName getPaymentServiceComponent(Context context) {
        return new ComponentName(context.getPackageName(), "com.sybetra.mtp.MeaHceService");
    }
}
