/*
 * Fetches campaigns by posting the in-app API version, user id, country code and language on top
 * of the common body. The nested InAppTemplate request instead downloads a template campaign's
 * archive with a GET.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

public class HTTPCampaign extends HTTPRequest {
    public HTTPCampaign(NorleNor.ApiMode apiMode, URL url) {
        super(apiMode, url);
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        // Missing user id and country code are sent as JSON null rather than omitted.
        body.put("inapp_api_version", Configuration.getInAppAPIVersion())
                .put("user_id", Configuration.getUserId() == null ? JSONObject.NULL : Configuration.getUserId())
                .put("country_code", Configuration.getCountryCode() == null ? JSONObject.NULL : Configuration.getCountryCode())
                .put("lang", Configuration.getLang());
    }

    /**
     * The archive of a template campaign's page.
     */
    public static class InAppTemplate extends HTTPRequest {
        public InAppTemplate(NorleNor.ApiMode apiMode, InAppTemplateCampaign campaign) {
            // The archive address is used exactly as the campaign gives it.
            super(apiMode, toUrl(campaign.getZipURL()));
        }

        /**
         * A malformed address yields a null URL, and HttpRequester.send returns null for such a
         * request without opening a connection.
         */
        private static URL toUrl(String url) {
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public boolean isFileDownload() {
            // Makes HttpRequester store the answer in a temporary file instead of reading it as
            // JSON.
            return true;
        }

        /**
         * Left empty because a GET carries no body; HttpRequester writes a body only for POST.
         */
        @Override
        protected void addTo(JSONObject body) {
        }
    }
}
