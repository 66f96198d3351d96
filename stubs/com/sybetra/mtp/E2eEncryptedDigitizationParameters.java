/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card data protected for the token service. The token service's key cannot be had, so the
 * payload here is the card data encoded, not encrypted; the account number travels as its SHA-256
 * hash.
 */
public class E2eEncryptedDigitizationParameters {
    private final PaymentNetwork paymentNetwork;
    private final String bin;
    private final JSONObject card = new JSONObject();

    public E2eEncryptedDigitizationParameters(PaymentNetwork paymentNetwork, String bin, String pan, String cardholderName,
                                              String month, String year) throws NotInitializedException {
        if (!MeaTokenPlatform.isInitialized()) {
            throw new NotInitializedException("MeaTokenPlatform is not initialized");
        }
        this.paymentNetwork = paymentNetwork;
        this.bin = bin;
        try {
            card.put("pan", pan).put("cardholderName", cardholderName).put("month", month).put("year", year);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject decode(String payload) throws JSONException {
        return new JSONObject(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
    }

    public PaymentNetwork getPaymentNetwork() {
        return paymentNetwork;
    }

    public String getBin() {
        return bin;
    }

    public int getAccountNumberLength() {
        return card.optString("pan").length();
    }

    public String getAccountNumberHash() throws NoSuchAlgorithmException {
        return DigitizationHandlers.sha256(card.optString("pan"));
    }

    public String getE2eDataEncryptedPayload() throws MeaCryptoException {
        return Base64.getEncoder().encodeToString(card.toString().getBytes(StandardCharsets.UTF_8));
    }
}
