/*
 * Carries a PayWaveErrorCode with each exception and derives from it the abort reason reported to
 * the wallet. The message is the error code's text unless one is given, and the message-only
 * constructor falls back to ERROR_UNEXPECTED. getAbortReason sorts codes by enum ordinal into
 * wallet-cancel, card-error and terminal-error groups.
 */
package com.sybetra.paywave.exceptions;

import com.sybetra.paywave.api.dto.PayWaveAbortReason;

public class PayWaveException extends PayWaveCheckedException {

    public final PayWaveErrorCode errorCode;

    public PayWaveException(final PayWaveErrorCode errorCode) {
        super(errorCode.toString());
        this.errorCode = errorCode;
    }

    public PayWaveException(final PayWaveErrorCode errorCode,
                            final String message
    ) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Used when no code is known, so getErrorCode then returns ERROR_UNEXPECTED.
     */
    public PayWaveException(final String message) {
        super(message);
        this.errorCode = PayWaveErrorCode.ERROR_UNEXPECTED;
    }

    /**
     * Returns error code that specifies what exactly occurred.
     *
     * @return error code
     */
    public PayWaveErrorCode getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the abort reason that corresponds to the error code.
     *
     * @return abort reason
     */
    public PayWaveAbortReason getAbortReason() {
        // Grouping is by ordinal, so it follows the declaration order of PayWaveErrorCode. Any
        // ordinal not listed here is reported as CARD_ERROR.
        switch (this.errorCode.ordinal()) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48: {
                return PayWaveAbortReason.WALLET_CANCEL_REQUEST;
            }
            case 1:
            case 2:
            case 10:
            case 16:
            case 18:
            case 20:
            case 30:
            case 31:
            case 33:
            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 41:
            case 50:
            case 51:
            case 52: {
                return PayWaveAbortReason.CARD_ERROR;
            }
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 32:
            case 37:
            case 46: {
                return PayWaveAbortReason.TERMINAL_ERROR;
            }
            default: {
                return PayWaveAbortReason.CARD_ERROR;
            }
        }
    }

    @Override
    public String toString() {
        // Returns only the class name followed by empty brackets, with neither the message nor the
        // error code.
        return String.format("%s[]", "PayWaveException");
    }
}
