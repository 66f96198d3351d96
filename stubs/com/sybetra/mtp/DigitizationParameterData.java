/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a digitization sends to the token service: the card's identifying values by name.
 */
public abstract class DigitizationParameterData {
    final Map<String, String> values = new LinkedHashMap<>();

    DigitizationParameterData put(String name, String value) {
        values.put(name, value);
        return this;
    }

    String get(String name) {
        return values.get(name);
    }
}
