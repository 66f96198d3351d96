/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The checks for each kind of digitization input.
 */
final class DigitizationHandlers {
    private DigitizationHandlers() {
    }

    static final DigitizationHandler PAN = new Handler(true, "pan") {
        @Override
        public MeaError check(DigitizationParameterData data) {
            int month = Integer.parseInt(data.get("month"));
            if (!isValidPan(data.get("pan")) || month < 1 || month > 12) {
                return new MeaError(MeaError.INVALID_INPUT, "Invalid card number or expiry date");
            }
            return checkBinAndName(null, data.get("cardholderName"));
        }
    };

    static final DigitizationHandler ENCRYPTED_PAN = new Handler(true, "encryptedPan", "publicKeyFingerprint", "encryptedKey", "iv");

    static final DigitizationHandler SECRET = new Handler(false, "cardId", "secret");

    static final DigitizationHandler RECEIPT = new Handler(false, "receipt");

    static final DigitizationHandler E2E_ENCRYPTION = new Handler(true, "accountNumberHash", "e2eEncryptedData") {
        @Override
        public MeaError check(DigitizationParameterData data) {
            MeaError missing = super.check(data);
            if (missing != null) {
                return missing;
            }
            try {
                JSONObject card = E2eEncryptedDigitizationParameters.decode(data.get("e2eEncryptedData"));
                String pan = card.getString("pan");
                if (!isValidPan(pan) || !sha256(pan).equals(data.get("accountNumberHash"))) {
                    return new MeaError(MeaError.INVALID_INPUT, "Invalid card number");
                }
                return checkBinAndName(null, card.optString("cardholderName", null));
            } catch (JSONException | IllegalArgumentException | NoSuchAlgorithmException e) {
                return new MeaError(MeaError.CRYPTO, "Unreadable card data");
            }
        }

        @Override
        public String lastDigits(DigitizationParameterData data) {
            try {
                return last4(E2eEncryptedDigitizationParameters.decode(data.get("e2eEncryptedData")).getString("pan"));
            } catch (JSONException e) {
                return null;
            }
        }
    };

    static MeaError checkBinAndName(String bin, String cardholderName) {
        if (bin != null && !bin.matches("[0-9]{6,8}")) {
            return new MeaError(MeaError.INVALID_INPUT, "Invalid BIN " + bin);
        }
        if (cardholderName != null && !cardholderName.matches("[\\p{L} .'-]+")) {
            return new MeaError(MeaError.INVALID_INPUT, "Invalid cardholder name");
        }
        return null;
    }

    /**
     * Luhn's check digit over 12 to 19 digits.
     */
    static boolean isValidPan(String pan) {
        if (pan == null || !pan.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    static String sha256(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String last4(String pan) {
        return pan == null || pan.length() < 4 ? null : pan.substring(pan.length() - 4);
    }

    /**
     * Every named value is required; the card number, when given, shows the last digits.
     */
    private static class Handler implements DigitizationHandler {
        private final boolean needsAuthentication;
        private final String[] required;

        Handler(boolean needsAuthentication, String... required) {
            this.needsAuthentication = needsAuthentication;
            this.required = required;
        }

        /**
         * Every required value is there; a BIN, when given, has six to eight digits and a
         * cardholder name no digits.
         */
        @Override
        public MeaError check(DigitizationParameterData data) {
            for (String name : required) {
                String value = data.get(name);
                if (value == null || value.isEmpty()) {
                    return new MeaError(MeaError.INVALID_INPUT, "Missing " + name);
                }
            }
            return checkBinAndName(data.get("bin"), data.get("cardholderName"));
        }

        @Override
        public String lastDigits(DigitizationParameterData data) {
            return last4(data.get("pan"));
        }

        @Override
        public boolean needsAdditionalAuthentication() {
            return needsAuthentication;
        }
    }
}
