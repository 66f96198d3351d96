package com.sybetra.mtp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Extensible abstract broadcast receiver for MTP intents.
 * <br>Register your BroadcastReceiver in application manifest to use it.
 * <blockquote><pre class="prettyprint">
 * {@code 
 * <receiver android:name=".MyPinChangeReceiver">
 *     <intent-filter>
 *         <action android:name="com.sybetra.mtp.intent.ON_WALLET_PIN_RESET_REQUEST" />
 *         <action android:name="com.sybetra.mtp.intent.ON_CARD_PIN_RESET_REQUEST" />
 *     </intent-filter>
 * </receiver>
 * }
 * </pre></blockquote>
 */
public abstract class MeaPinRequestReceiver extends BroadcastReceiver {
    private final static String logTag = "MeaPinRequestReceiver";


    /**
     * This runs on the main thread, so overrides should hand work off quickly. Actions other than
     * the two handled here are ignored without logging.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action is logged and dropped before equals is called on it.
        if (intent.getAction() == null) {
            SdkLogger.log(logTag, 501, "Received intent with null action.", new Object[0]);
            return;
        }

        // Action strings must match the manifest filter exactly.
        if (intent.getAction().equals("com.sybetra.mtp.intent.ON_WALLET_PIN_RESET_REQUEST")) {
            handleOnWalletPinResetIntent(context);
        } else if (intent.getAction().equals("com.sybetra.mtp.intent.ON_CARD_PIN_RESET_REQUEST")) {

            String cardId = intent.getStringExtra("card_id");
            // A null or empty card id is logged, and no callback is made.
            if (TextUtils.isEmpty(cardId)) {
                SdkLogger.log(logTag, 501, "Failed to handle Mobile PIN change broadcast, passed card id in Intent is null",
                        new Object[0]);

            } else {
                handleOnCardPinResetIntent(context, cardId);
            }
        }
    }

    /**
     * Abstract method to handle wallet PIN reset intent. Override of this method needs to implement how app will handle
     * this user request to allow application async processing of PIN callback.
     * @param context of the receiver
     */
    public abstract void handleOnWalletPinResetIntent(final Context context);

    /**
     * Abstract method to handle card PIN reset intent. Override of this method needs to implement how app will handle
     * this user request to allow application async processing of PIN callback.
     * @param context as the receiver
     * @param cardId to specify which card PIN user requested to be resetted.
     */
    public abstract void handleOnCardPinResetIntent(final Context context, final String cardId);
}
