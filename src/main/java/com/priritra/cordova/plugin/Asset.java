/*
 * Fetches media content for an asset id from the token platform and answers the Cordova callback
 * once. On success it sends the content array as asset JSON; on failure it sends error JSON with
 * the platform's code and message.
 */
package com.priritra.cordova.plugin;

import com.sybetra.mtp.MeaError;
import com.sybetra.mtp.MeaGetAssetListener;
import com.sybetra.mtp.MeaMediaContent;
import com.sybetra.mtp.MeaTokenPlatform;

import org.apache.cordova.CallbackContext;

public class Asset {
    protected void getAsset(final String assetId, final CallbackContext callbackContext,
                            final Response response){
        MeaTokenPlatform.getAsset(assetId, new MeaGetAssetListener() {
            @Override
            public void onSuccess(MeaMediaContent[] mediaContentList) {
                callbackContext.success(response.getAssetJson(mediaContentList));
            }

            @Override
            public void onFailure(MeaError error) {
                callbackContext.error(response.getErrorJson(error.getCode(),error.getMessage()));
            }
        });
    }
}
