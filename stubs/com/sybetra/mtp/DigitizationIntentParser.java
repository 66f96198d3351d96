/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import android.content.Intent;

/**
 * Reads the digitization an issuer's app asks for: a receipt, or a card id with its secret.
 */
final class DigitizationIntentParser {
    private DigitizationIntentParser() {
    }

    static MeaInitializeDigitizationParameters parse(Intent intent) {
        String receipt = intent.getStringExtra("receipt");
        if (receipt != null) {
            return MeaInitializeDigitizationParameters.withReceipt(receipt, intent.getStringExtra("bin"));
        }
        return MeaInitializeDigitizationParameters.withCardSecret(intent.getStringExtra("card_id"), intent.getStringExtra("secret"),
                intent.getStringExtra("bin"));
    }
}
