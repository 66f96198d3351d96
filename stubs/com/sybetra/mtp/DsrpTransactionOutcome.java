/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * The result of a remote payment: the data the merchant forwards.
 */
class DsrpTransactionOutcome {
    private final OutputData outputData;

    DsrpTransactionOutcome(OutputData outputData) {
        this.outputData = outputData;
    }

    OutputData getOutputData() {
        return outputData;
    }

    interface OutputData {
        byte[] getTransactionCryptogramData();

        String getPan();

        int getPanSequenceNumber();

        RemoteCryptogramType getCryptogramType();

        String getTrack2Data();

        /**
         * YYMMDD.
         */
        String getExpirationDate();

        byte[] getTransactionId();

        byte[] getPar();
    }
}
