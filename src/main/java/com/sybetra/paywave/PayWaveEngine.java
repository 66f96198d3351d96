/*
 * Drives a contactless payment session from the terminal's APDUs. processApdu moves the engine
 * from IDLE to PERFORMING_CONTACTLESS_TRANSACTION by creating and starting a transaction from the
 * factory, then forwards each command to it until finishTransaction returns the engine to IDLE.
 * Providers are null-checked and grouped in the constructor, and the consent provider,
 * suspicious-device provider and listener are attached afterwards through chained setters.
 * Completion, wallet stops, terminal inactivity and authentication timeouts all pass through
 * finishTransaction, and errors sent through notifyTransactionError reach the listener on a new
 * thread. The authentication timer is started only when a finished transaction needs wallet
 * action, and the next APDU or a stop request stops it.
 */
package com.sybetra.paywave;

import com.sybetra.paywave.api.dto.PayWaveAbortReason;
import com.sybetra.paywave.api.dto.PayWaveContactlessLog;
import com.sybetra.paywave.api.dto.PayWaveTransactionOutcome;
import com.sybetra.paywave.api.listeners.PayWaveContactlessTransactionListener;
import com.sybetra.paywave.api.profile.PayWaveCardProfile;
import com.sybetra.paywave.api.providers.PayWaveCdCvmProvider;
import com.sybetra.paywave.api.providers.PayWaveConsentProvider;
import com.sybetra.paywave.api.providers.PayWaveCryptoProvider;
import com.sybetra.paywave.api.providers.PayWaveSuspiciousDeviceStateProvider;
import com.sybetra.paywave.api.providers.PayWaveTransactionCredentialsProvider;
import com.sybetra.paywave.api.providers.PayWaveWalletAdviceProvider;
import com.sybetra.paywave.exceptions.PayWaveContactlessTransactionErrorException;
import com.sybetra.paywave.exceptions.PayWaveEngineBuildException;
import com.sybetra.paywave.exceptions.PayWaveErrorCode;
import com.sybetra.paywave.exceptions.PayWaveException;

/**
 * "PayWave engine" provides Android Wallet Application
 * with contactless interface to handle contactless (PayWave) transactions.
 */
public class PayWaveEngine extends ContactlessEngineBase {
    private static final String LOG_TAG = "PayWaveEngine";
    /**
     * Each engine has its own timer, whose callback calls onAuthenticationTimeout on that engine.
     */
    public AuthenticationTimer authenticationTimer;

    /**
     * Holds the wallet advice, CDCVM and credentials providers. The same registry object is handed
     * to the transaction factory, so providers set later through setConsentProvider or
     * setSuspiciousDeviceStateProvider are written into the instance the factory received.
     */
    public final ProviderRegistry providers;
    /**
     * IDLE means the next APDU starts a new transaction, and PERFORMING_CONTACTLESS_TRANSACTION
     * means APDUs go to the current one. After construction, only finishTransaction sets it back
     * to IDLE.
     */
    public State state;
    public TransactionFactory transactionFactory;
    /**
     * The current transaction, or null between transactions. finishTransaction cancels it and
     * clears this field.
     */
    public ContactlessTransaction transaction;
    /**
     * May be null. notifyTransactionError reads it on its worker thread and drops the event when
     * no listener is set.
     */
    public PayWaveContactlessTransactionListener contactlessTransactionListener;

    public enum State {
        IDLE,
        PERFORMING_CONTACTLESS_TRANSACTION
    }

    /**
     * Constructs a new instance of {@link PayWaveEngine} class with provided card profile, crypto,
     * transaction credentials, CVM (Cardholder Verification Method) and wallet advice providers.
     *
     * @param cardProfile                 card profile to be used for transaction
     * @param cryptoProvider              crypto provider to be used for crypto operations
     * @param transactionCredsProvider    provider for transaction credentials
     * @param cdCvmProvider               CVM provider.
     * @param walletAdviceProvider        provider for wallet advice information
     *
     * @throws PayWaveEngineBuildException if failed to build PayWaveEngine instance because of invalid parameters
     */
    public PayWaveEngine(
            final PayWaveCardProfile cardProfile,
            final PayWaveCryptoProvider cryptoProvider,
            final PayWaveTransactionCredentialsProvider transactionCredsProvider,
            final PayWaveCdCvmProvider cdCvmProvider,
            final PayWaveWalletAdviceProvider walletAdviceProvider) throws PayWaveException {
        super();

        // The checks run in a fixed order, and the first null argument decides the error code. For
        // example, if both the card profile and the crypto provider are null,
        // ERROR_CARD_PROFILE_IS_NULL is reported.
        if (cardProfile == null) {
            throw new PayWaveEngineBuildException(PayWaveErrorCode.ERROR_CARD_PROFILE_IS_NULL);
        }

        if (transactionCredsProvider == null) {
            throw new PayWaveEngineBuildException(PayWaveErrorCode.ERROR_CREDENTIALS_PROVIDER_IS_NULL);
        }

        if (walletAdviceProvider == null) {
            throw new PayWaveEngineBuildException(PayWaveErrorCode.ERROR_ADVICE_PROVIDER_IS_NULL);
        }

        if (cryptoProvider == null) {
            throw new PayWaveEngineBuildException(PayWaveErrorCode.ERROR_CRYPTO_PROVIDER_IS_NULL);
        }

        if (cdCvmProvider == null) {
            throw new PayWaveEngineBuildException(PayWaveErrorCode.ERROR_CDCVM_PROVIDER_IS_NULL);
        }

        // The card profile is wrapped here and handed only to the transaction factory. The engine
        // keeps no field of its own for it.
        final CardProfileHolder cardProfileHolder = new CardProfileHolder(cardProfile);

        this.providers = new ProviderRegistry(walletAdviceProvider, cdCvmProvider, transactionCredsProvider);
        this.state = State.IDLE;

        this.transactionFactory = new TransactionFactory(
                cryptoProvider,
                this.providers,
                cardProfileHolder,
                this
        );

        new SessionStarter();
        new SessionMonitor();
        new SessionCleaner();

        if (authenticationTimer == null) {
            authenticationTimer = new AuthenticationTimer("AuthenticationTimer", 300000L, 1000L, new AuthenticationTimer.TimerCallback() {
                @Override
                public void onTimeout() {
                    onAuthenticationTimeout();
                }
            });
        }
    }

    /**
     * Synchronized like processApdu and stopContactlessTransaction, so a timeout cannot interleave
     * with APDU handling. It drops any transaction without a log and reports a wallet cancel to
     * the listener.
     */
    public final synchronized void onAuthenticationTimeout() {
        finishTransaction(null);
        notifyTransactionError(
                PayWaveAbortReason.WALLET_CANCEL_REQUEST,
                new PayWaveContactlessTransactionErrorException(PayWaveErrorCode.ERROR_TRANSACTION_STOPPED_BY_WALLET)
        );
    }

    /**
     * Ends the current transaction without a log and reports a terminal error carrying the
     * inactivity-timeout code.
     */
    @Override
    public synchronized void onNotReceivedApduWithinTimeLimit() {
        finishTransaction(null);
        notifyTransactionError(
                PayWaveAbortReason.TERMINAL_ERROR,
                new PayWaveContactlessTransactionErrorException(PayWaveErrorCode.ERROR_TERMINAL_INACTIVITY_TIMEOUT)
        );
    }

    /**
     * A WALLET_ACTION_REQUIRED outcome starts the authentication timer, so the wallet must act
     * before it fires. Any other outcome stops the timer. The log is then passed to
     * finishTransaction, which delivers it on a separate thread.
     */
    @Override
    public void onTransactionProcessingFinished(PayWaveContactlessLog contactlessLog) {
        if (contactlessLog.getTransactionOutcome() == PayWaveTransactionOutcome.WALLET_ACTION_REQUIRED) {
            authenticationTimer.start();
        } else {
            authenticationTimer.stop();
        }

        finishTransaction(contactlessLog);
    }

    /**
     * Each call first stops the authentication timer, so a terminal command that arrives after a
     * wallet-action outcome cancels the pending timeout.
     */
    public synchronized byte[] processApdu(final byte[] apdu) {
        try {
            authenticationTimer.stop();

            if (this.state == null) {
                throw new PayWaveContactlessTransactionErrorException(PayWaveErrorCode.ERROR_TRANSACTION_MANAGER_STATE_IS_NULL);
            }

            switch (this.state) {
                // In IDLE, any leftover transaction is cancelled before a fresh one is created and
                // started. The state switches before the first command is forwarded, so later
                // APDUs reach this same transaction.
                case IDLE: {
                    if (this.transaction != null) {
                        this.transaction.cancel();
                    }

                    this.transaction = this.transactionFactory.createTransaction();
                    this.transaction.start();

                    this.state = State.PERFORMING_CONTACTLESS_TRANSACTION;

                    return this.transaction.processApdu(apdu);
                }
                // With no current transaction, this case falls through to default and reports the
                // engine as busy.
                case PERFORMING_CONTACTLESS_TRANSACTION: {
                    if (this.transaction != null) {
                        return this.transaction.processApdu(apdu);
                    }
                }
                default: {
                    throw new PayWaveContactlessTransactionErrorException(PayWaveErrorCode.ERROR_TRANSACTION_MANAGER_IS_BUSY);
                }
            }
        } catch (final PayWaveException e) {
            // Contactless transaction errors end the transaction and notify the listener. Other
            // PayWaveExceptions leave the state unchanged and are reported by an AbortNotifier on
            // its own thread.
            if (e instanceof PayWaveContactlessTransactionErrorException) {
                finishTransaction(null);

                notifyTransactionError(e.getAbortReason(), e);
            } else {
                final Thread obj = new Thread(
                        new AbortNotifier(this, e.getAbortReason(), e)
                );
                obj.start();
            }

            Logger.error(LOG_TAG, "Error during process APDU: %s", e.getMessage());

            // Map the error code to the status word returned to the terminal
            ApduResponse errorResponse;
            // The switch keys on the enum ordinal, so the mapping follows the declaration order of
            // PayWaveErrorCode. Inserting or reordering constants there changes which status word
            // the terminal receives. Ordinals not listed get the same status word as the first
            // group.
            switch (e.getErrorCode().ordinal()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 29: {
                    errorResponse = new ApduResponse((short) 28416);
                    break;
                }
                case 7:
                case 26:
                case 27:
                case 30:
                case 31:
                case 34:
                case 35:
                case 36:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 47:
                case 48:
                case 51:
                case 52: {
                    errorResponse = new ApduResponse((short) 25856);
                    break;
                }
                case 9:
                case 14:
                case 15:
                case 32: {
                    errorResponse = new ApduResponse((short) 26368);
                    break;
                }
                case 10:
                case 17:
                case 28:
                case 33:
                case 37:
                case 44:
                case 45:
                case 46:
                case 50: {
                    // This group takes its response from ResponseFactory instead of a fixed status
                    // word.
                    errorResponse = ResponseFactory.create();
                    break;
                }
                case 11:
                case 12: {
                    errorResponse = new ApduResponse((short) 27904);
                    break;
                }
                case 13: {
                    errorResponse = new ApduResponse((short) 27265);
                    break;
                }
                case 16:
                case 18: {
                    errorResponse = new ApduResponse((short) 27266);
                    break;
                }
                case 38: {
                    errorResponse = new ApduResponse((short) 27009);
                    break;
                }
                default: {
                    errorResponse = new ApduResponse((short) 28416);
                    break;
                }
            }

            // The error is not rethrown: the terminal still receives a response's bytes, while the
            // listener learns of the failure separately.
            return errorResponse.payload.bytes;
        }
    }

    /**
     * The setters return the engine so they can be chained after construction.
     */
    public PayWaveEngine setContactlessTransactionListener(PayWaveContactlessTransactionListener contactlessTransactionListener) {
        this.contactlessTransactionListener = contactlessTransactionListener;
        return this;
    }

    public PayWaveEngine setConsentProvider(final PayWaveConsentProvider consentProvider) {
        this.providers.consentProvider = consentProvider;
        return this;
    }

    public PayWaveEngine setSuspiciousDeviceStateProvider(final PayWaveSuspiciousDeviceStateProvider provider) {
        this.providers.suspiciousDeviceStateProvider = provider;
        return this;
    }

    /**
     * Always returns the engine to IDLE and clears the transaction, even when none is active. When
     * a log is given, the transaction's log listener is detached and TransactionLogNotifier
     * delivers the log on a new thread. A null log means nothing is reported from here.
     */
    public final void finishTransaction(PayWaveContactlessLog contactlessLog) {
        this.state = State.IDLE;
        if (this.transaction != null) {
            this.transaction.cancel();
        }

        if (contactlessLog != null) {
            if (this.transaction != null) {
                this.transaction.logListener = null;
            }

            new Thread(new TransactionLogNotifier(this, contactlessLog)).start();
        }

        this.transaction = null;
    }

    public synchronized void stopContactlessTransaction() {
        if (this.state == null) {
            finishTransaction(null);

            notifyTransactionError(
                    PayWaveAbortReason.WALLET_CANCEL_REQUEST,
                    new PayWaveContactlessTransactionErrorException(PayWaveErrorCode.ERROR_TRANSACTION_MANAGER_STATE_IS_NULL)
            );
        }

        // In IDLE there is no live transaction, so TransactionContext.pending is cleared and the
        // timer is stopped without notifying the listener. An active transaction is instead ended
        // and reported to the listener as stopped by the wallet.
        switch (this.state) {
            case IDLE: {
                TransactionContext.pending = null;

                finishTransaction(null);

                authenticationTimer.stop();
                break;
            }
            case PERFORMING_CONTACTLESS_TRANSACTION: {
                finishTransaction(null);

                notifyTransactionError(
                        PayWaveAbortReason.WALLET_CANCEL_REQUEST,
                        new PayWaveContactlessTransactionErrorException(PayWaveErrorCode.ERROR_TRANSACTION_STOPPED_BY_WALLET)
                );

                authenticationTimer.stop();
                break;
            }
        }
    }

    /**
     * Returns at once, because logging and the listener callback run on a new thread. The listener
     * is therefore called outside this engine's lock and after the caller has already reset the
     * state.
     */
    public final void notifyTransactionError(final PayWaveAbortReason abortReason, final Exception exception) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.error(
                        "PayWaveEngine",
                        "onTransactionErrorAsync(abortReason = %s, exception = %s): Raised contactless error event",
                        abortReason,
                        exception
                );

                final PayWaveContactlessTransactionListener listener = contactlessTransactionListener;
                if (listener == null) {
                    return;
                }

                listener.onContactlessTransactionError(abortReason, exception);
            }
        }).start();
    }
}
