/*
 * Exposes device-unlock authentication and device info updates to the plugin. The two unlock
 * methods answer synchronously: they send success as soon as the platform call returns, or error
 * JSON with the exception's code if it throws. updateDeviceInfo answers through the shared generic
 * listener.
 */
package com.priritra.cordova.plugin;

import com.sybetra.mtp.MeaException;
import com.sybetra.mtp.MeaTokenPlatform;
import com.sybetra.mtp.NotInitializedException;

import org.apache.cordova.CallbackContext;

public class Device {
    protected void registerDeviceUnlockReceiver(final CallbackContext callbackContext,
                                              final Response response){
        try {
            MeaTokenPlatform.registerDeviceUnlockReceiver();
            callbackContext.success(response.getSuccessJson("registerDeviceUnlockReceiver Success"));
        } catch (NotInitializedException | MeaException e) {
            callbackContext.error(response.getErrorJson(e.getErrorCode(),e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Only NotInitializedException is caught here, whereas registerDeviceUnlockReceiver also turns
     * MeaException into error JSON.
     */
    protected void authenticateWithDeviceUnlock(final CallbackContext callbackContext,
                                              final Response response){
        try {
            MeaTokenPlatform.authenticateWithDeviceUnlock();
            callbackContext.success(response.getSuccessJson("authenticateWithDeviceUnlock Success"));
        } catch (NotInitializedException e) {
            callbackContext.error(response.getErrorJson(e.getErrorCode(),e.getMessage()));
            e.printStackTrace();
        }
    }
    protected void updateDeviceInfo(final String appVersion,
                                  final String osVersion,
                                  final CallbackContext callbackContext,
                                  final Response response,
                                  final GenericListener listener){
        // The app and OS versions are passed through unchanged, and success comes back as the
        // generic "Success" text.
        MeaTokenPlatform.updateDeviceInfo(appVersion, osVersion,
                listener.getSimpleMeaListener(callbackContext, response));
    }
}
