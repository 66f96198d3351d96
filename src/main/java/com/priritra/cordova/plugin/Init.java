/*
 * Starts the token platform and registers a mobile number with it, replying to Cordova with JSON
 * built by Response.
 */
package com.priritra.cordova.plugin;

import android.app.Activity;

import com.sybetra.mtp.InitializationFailedException;
import com.sybetra.mtp.MeaTokenPlatform;

import org.apache.cordova.CallbackContext;

public class Init {
    protected void initialize(CallbackContext callbackContext, Activity activity, Response response) {
    	try {
            // The application context is passed rather than the activity, so the platform holds a
            // context that outlives any single activity. An initialization failure is answered
            // with the exception's code and message.
            MeaTokenPlatform.initialize(activity.getApplicationContext());
            callbackContext.success(response.getSuccessJson("MeaTokenPlatform initialize Success"));
        } catch (InitializationFailedException e) {
            callbackContext.error(response.getErrorJson(e.getErrorCode(),e.getMessage()));
            e.printStackTrace();
        }
    }

    protected void register(final String mobileNumber,
                          final String mnoHandle,
                          final CallbackContext callbackContext,
                          final Response response,
                          final GenericListener listener){
        MeaTokenPlatform.register(mobileNumber, mnoHandle,
                listener.getSimpleMeaListener(callbackContext,response));
    }
}
