package com.sybetra.mtp;

import android.content.Intent;

import java.security.NoSuchAlgorithmException;

/**
 * This class defines all the parameters that are needed to initialize digitization request.
 */
public class MeaInitializeDigitizationParameters {

    /**
     * Each constructor sets type, handler and parameter data as one matching triple, so these
     * three always agree for a given object.
     */
    public enum InitializeDigitizationType {
        SECRET,
        PAN,
        ENCRYPTED_PAN,
        RECEIPT,
        E2E_ENCRYPTION
    }

    /**
     * These three are final and fixed at construction. Only the fields for the chosen type are
     * filled; the rest stay null or zero, except paymentNetwork, which setPaymentNetwork can set
     * on any type.
     */
    private final InitializeDigitizationType type;
    private final DigitizationHandler digitizationHandler;
    private final DigitizationParameterData parameterData;

    private PaymentNetwork paymentNetwork;
    private String pan;
    private int expiryMonth;
    private int expiryYear;
    private String cardholderName;
    private String cardId;
    private String cardSecret;
    private String receipt;
    private String bin;
    private String encryptedCardData;
    private String publicKeyFingerprint;
    private String encryptedKey;
    private String initialVector;
    private String e2eEncryptedData;
    private int accountNumberLength;
    private String accountNumberHash;

    /**
     * PAN form. The constructors are told apart only by their parameter lists (String, int, int,
     * String; four Strings; three Strings; two Strings; five mixed), so a new one must not repeat
     * an existing shape.
     */
    private MeaInitializeDigitizationParameters(final String pan,
                                               final int expiryMonth,
                                               final int expiryYear,
                                               final String cardholderName) {
        this.pan = pan;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cardholderName = cardholderName;
        type = InitializeDigitizationType.PAN;
        digitizationHandler = DigitizationHandlers.PAN;
        // Parameter data is built from the field values now, so later changes to this object do
        // not reach it.
        parameterData = new PanParameterData(this.pan, FormatUtils.formatMonth(String.valueOf(this.expiryMonth)), String.valueOf(this.expiryYear), this.cardholderName);
    }

    private MeaInitializeDigitizationParameters(final String encryptedPan,
                                                final String publicKeyFingerprint,
                                                final String encryptedKey,
                                                final String initializationVector) {
        this.encryptedCardData = encryptedPan;
        this.publicKeyFingerprint = publicKeyFingerprint;
        this.encryptedKey = encryptedKey;
        this.initialVector = initializationVector;
        type = InitializeDigitizationType.ENCRYPTED_PAN;
        digitizationHandler = DigitizationHandlers.ENCRYPTED_PAN;
        parameterData = new EncryptedPanParameterData(this.encryptedCardData, this.publicKeyFingerprint, this.encryptedKey, this.initialVector);
    }

    /**
     * Card secret form. The bin may be null, as the two-argument withCardSecret passes.
     */
    private MeaInitializeDigitizationParameters(final String cardId,
                                                final String cardSecret,
                                                final String bin) {
        this.cardId = cardId;
        this.cardSecret = cardSecret;
        this.bin = bin;
        type = InitializeDigitizationType.SECRET;
        digitizationHandler = DigitizationHandlers.SECRET;
        parameterData = new CardSecretParameterData(this.cardId, this.cardSecret, this.bin);
    }

    /**
     * Receipt form. It shares the bin field with the secret and E2E forms.
     */
    private MeaInitializeDigitizationParameters(final String receipt,
                                                final String bin) {
        this.receipt = receipt;
        this.bin = bin;
        type = InitializeDigitizationType.RECEIPT;
        digitizationHandler = DigitizationHandlers.RECEIPT;
        parameterData = new ReceiptParameterData(this.receipt, this.bin);
    }

    /**
     * E2E form, the only one that sets paymentNetwork at construction.
     */
    private MeaInitializeDigitizationParameters(final PaymentNetwork paymentNetwork,
                                                final String bin,
                                                final int accountNumberLength,
                                                final String accountNumberHash,
                                                final String e2eEncryptedData) {

        this.paymentNetwork = paymentNetwork;
        this.bin = bin;
        this.accountNumberLength = accountNumberLength;
        this.accountNumberHash = accountNumberHash;
        this.e2eEncryptedData = e2eEncryptedData;
        type = InitializeDigitizationType.E2E_ENCRYPTION;
        digitizationHandler = DigitizationHandlers.E2E_ENCRYPTION;
        parameterData = new E2eEncryptedParameterData(this.paymentNetwork, this.bin, this.accountNumberLength, this.accountNumberHash, this.e2eEncryptedData);
    }

    DigitizationHandler getDigitizationHandler() {
        return digitizationHandler;
    }

    DigitizationParameterData getParameterData() {
        return parameterData;
    }

    /**
     * @return account number hash
     */
    public String getAccountNumberHash() {
        return accountNumberHash;
    }

    /**
     * @return account number length
     */
    public int getAccountNumberLength() {
        return accountNumberLength;
    }

    /**
     * @return card bin
     */
    public String getBin() {
        return bin;
    }

    /**
     * @return card ID
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * @return card secret
     */
    public String getCardSecret() {
        return cardSecret;
    }

    /**
     * @return cardholder name
     */
    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * @return e2e encrypted data
     */
    public String getE2eEncryptedData() {
        return e2eEncryptedData;
    }

    /**
     * @return encrypted card data
     */
    public String getEncryptedCardData() {
        return encryptedCardData;
    }

    /**
     * @return encrypted key
     */
    public String getEncryptedKey() {
        return encryptedKey;
    }

    /**
     * @return expiry month
     */
    public int getExpiryMonth() {
        return expiryMonth;
    }

    /**
     * @return expiry year
     */
    public int getExpiryYear() {
        return expiryYear;
    }

    /**
     * @return initial vector
     */
    public String getInitialVector() {
        return initialVector;
    }

    /**
     * @return pan
     */
    public String getPan() {
        return pan;
    }

    /**
     * @return public key fingerprint
     */
    public String getPublicKeyFingerprint() {
        return publicKeyFingerprint;
    }

    /**
     * @return receipt
     */
    public String getReceipt() {
        return receipt;
    }

    /**
     * Type of digitization data.
     *
     * @return type of digitization parameters
     */
    public InitializeDigitizationType getType() {
        return type;
    }

    PaymentNetwork getPaymentNetwork() {
        return paymentNetwork;
    }
    /**
     * Setting payment network
     *
     * @param paymentNetwork payment network of the card
     * @return MeaInitializeDigitizationParameters
     */
    public MeaInitializeDigitizationParameters setPaymentNetwork(final PaymentNetwork paymentNetwork) {
        // Parameter data was built in the constructor, so a network set here changes only
        // getPaymentNetwork. It is not seen by parameterData or the handler.
        this.paymentNetwork = paymentNetwork;
        return this;
    }
    /**
     * Creates parameters model object from PAN and expiry date.
     * PANs starting with 4 are turned into e2e encrypted Visa parameters; a two digit expiry year is read as 20YY.
     *
     * @param pan PAN of the card
     * @param expiryMonth expiry month of the card
     * @param expiryYear expiry year of the card
     * @param cardholderName cardholder of the account
     * @return new instance of MeaInitializeDigitizationParameters
     * @throws MeaException if card data encryption fails
     */
    public static MeaInitializeDigitizationParameters withPan(final String pan,
                                                              final int expiryMonth,
                                                              final int expiryYear,
                                                              final String cardholderName)
            throws MeaException, NotInitializedException {

        // Any PAN starting with "4" takes the E2E route as Visa and never reaches the plain PAN
        // constructor. A null pan throws NullPointerException here, and an empty one falls through
        // to the PAN form.
        if (pan.startsWith("4")) {
            E2eEncryptedDigitizationParameters parameters;
            // The BIN is the first eight characters, or the whole PAN if shorter:
            // "4111111111111111" gives "41111111" and "4123" gives "4123".
            String bin =  pan.substring(0, Math.min(8, pan.length()));
            // Years up to 99 are read as 2000 + year, so 27 becomes "2027"; 2027 passes through
            // unchanged. Negative years also get 2000 added. The month goes in via String.valueOf,
            // so 3 stays "3".
            if (expiryYear <= 99) {
                parameters = new E2eEncryptedDigitizationParameters(
                        PaymentNetwork.VISA, bin, pan, cardholderName,
                        String.valueOf(expiryMonth), String.valueOf(expiryYear+2000));
            } else {
                parameters = new E2eEncryptedDigitizationParameters(
                        PaymentNetwork.VISA, bin, pan, cardholderName,
                        String.valueOf(expiryMonth), String.valueOf(expiryYear));
            }
            // Encryption failures from building the E2E form reach the caller as MeaException with
            // code 501.
            return MeaInitializeDigitizationParameters.withE2eEncryptedData(parameters);
        }
        // PANs not starting with "4" keep the raw expiry year, so 27 is stored as 27, not 2027.
        return new MeaInitializeDigitizationParameters(pan, expiryMonth, expiryYear, cardholderName);
    }

    /**
     * Creates parameters model object from an intent received from issuers app.
     *
     * @param intent that was received from issuers app with digitization data.
     * @return new instance of MeaInitializeDigitizationParameters
     */
    public static MeaInitializeDigitizationParameters withIntent(Intent intent) {
        // Which form is built, and its type, depends entirely on the intent parser.
        return DigitizationIntentParser.parse(intent);
    }

    /**
     * Creates parameters model object from encrypted PAN data.
     *
     * @param encryptedPan encrypted pan
     * @param publicKeyFingerprint fingerprint of public certificate that was used to encrypt Pan
     * @param encryptedKey encrypted digitization key
     * @param initializationVector initialization vector used for encryption
     * @return new instance of MeaInitializeDigitizationParameters
     */
    public static MeaInitializeDigitizationParameters withEncryptedPan(final String encryptedPan,
                                                                       final String publicKeyFingerprint,
                                                                       final String encryptedKey,
                                                                       final String initializationVector) {
        return new MeaInitializeDigitizationParameters(encryptedPan, publicKeyFingerprint, encryptedKey, initializationVector);
    }

    /**
     * Creates parameters model object from e2e encrypted digitization parameters.
     *
     * @param e2eEncryptedDigitizationParameters e2e encrypted digitization parameter model, with all values that are used for digitization
     * @return new instance of MeaInitializeDigitizationParameters
     * @throws MeaException if card data encryption fails
     */
    public static MeaInitializeDigitizationParameters withE2eEncryptedData(final E2eEncryptedDigitizationParameters e2eEncryptedDigitizationParameters) throws MeaException {
        try {
            // Any of these getters may throw the checked exceptions caught below, and then no
            // object is returned.
            return new MeaInitializeDigitizationParameters(e2eEncryptedDigitizationParameters.getPaymentNetwork(),
                    e2eEncryptedDigitizationParameters.getBin(), e2eEncryptedDigitizationParameters.getAccountNumberLength(),
                    e2eEncryptedDigitizationParameters.getAccountNumberHash(), e2eEncryptedDigitizationParameters.getE2eDataEncryptedPayload());
        } catch (MeaCryptoException | NoSuchAlgorithmException e) {
            // The caught exception is not attached, so callers see only this message and code 501.
            throw new MeaException("Problems with card data encryption", MeaError.CRYPTO);
        }
    }

    /**
     * Creates parameters model object from card id and card secret.
     *
     * @param cardId card id
     * @param secret card secret
     * @param bin optional bin value, may be null
     * @return new instance of MeaInitializeDigitizationParameters
     */
    public static MeaInitializeDigitizationParameters withCardSecret(final String cardId,
                                                                     final String secret,
                                                                     final String bin) {
        return new MeaInitializeDigitizationParameters(cardId, secret, bin);
    }

    /**
     * Creates parameters model object from card id and card secret, without bin value.
     *
     * @param cardId card id
     * @param secret card secret
     * @return new instance of MeaInitializeDigitizationParameters
     */
    public static MeaInitializeDigitizationParameters withCardSecret(final String cardId,
                                                                     final String secret) {
        // Same as the three-argument form with a null bin.
        return new MeaInitializeDigitizationParameters(cardId, secret, null);
    }

    /**
     * Creates parameters model object from an issuer receipt.
     *
     * @param receipt issuers identifier of pending operation.
     * @param bin optionally bin value for system.
     * @return new instance of MeaInitializeDigitizationParameters
     */
    public static MeaInitializeDigitizationParameters withReceipt(final String receipt,
                                                                  final String bin) {
        return new MeaInitializeDigitizationParameters(receipt, bin);
    }

    /**
     * Always empty, so PAN, secrets and keys never show up through string conversion.
     */
    @Override
    public String toString() {
        return "";
    }
}
