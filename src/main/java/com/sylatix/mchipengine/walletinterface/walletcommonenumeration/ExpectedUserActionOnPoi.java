package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

import com.sylatix.mchipengine.emvtags.e.e.u2bb;
import com.sylatix.mchipengine.emvtags.e.e.u2bd;
import com.sylatix.mchipengine.emvtags.e.e.u2cc;

public enum ExpectedUserActionOnPoi {
    NONE, // No specific action is needed from the user.
    ONLINE_PIN, // The user should enter his PIN to continue the card tap procedure.
    SIGNATURE, // The user should sign the receipt to continue the card tap procedure.
    ONLINE_PIN_OR_SIGNATURE, // The user should select a CVM (enter PIN or sign the receipt).
    UNKNOWN; // In case the fingerprint data is missing or its CVM cannot be determined.

    /**
     * A null fingerprint gives UNKNOWN before any getter is called. Only the two listed state and
     * flag pairs map to ONLINE_PIN or SIGNATURE; every other combination falls through to NONE.
     */
    public static ExpectedUserActionOnPoi forMChip(u2bb mChipFigerPrint){
        if ( mChipFigerPrint == null || mChipFigerPrint.ˎ() == u2bb.If.ॱॱ) {
            return UNKNOWN;
        } else if ( mChipFigerPrint.ˎ() == u2bb.If.ˋ && mChipFigerPrint.ˋ()) {
            return ONLINE_PIN;
        } else if ( mChipFigerPrint.ˎ() == u2bb.If.ˎ && mChipFigerPrint.ˋ()) {
            return SIGNATURE;
        }
        return NONE;
    }

    /**
     * Only cvmFigerPrint may be null; a null magstripeFigerPrint throws NullPointerException. The
     * checks run in order, so ONLINE_PIN_OR_SIGNATURE wins over ONLINE_PIN, which wins over
     * SIGNATURE.
     */
    public static ExpectedUserActionOnPoi forMagstripe(u2bd magstripeFigerPrint, u2cc cvmFigerPrint){
        if (magstripeFigerPrint.ˎ()){
            return NONE;
        } else {
            if (cvmFigerPrint == null || !cvmFigerPrint.ॱॱ()) {
                return UNKNOWN;
            } else if ( cvmFigerPrint.ˋ() ) {
                return ONLINE_PIN_OR_SIGNATURE;
            } else if ( cvmFigerPrint.ॱ() ) {
                return ONLINE_PIN;
            } else if ( cvmFigerPrint.ˎ() ) {
                return SIGNATURE;
            } else {
                return NONE;
            }
        }
    }

    public static ExpectedUserActionOnPoi forDsrp() { return NONE; }

    public static ExpectedUserActionOnPoi forQrc() { return NONE; }
}
