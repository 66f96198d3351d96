package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.network.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper for the NorleNor SDK exposed to a WebView
 */

public class InAppWebViewLogger {

    /**
     * Delete an In-App Message
     *
     * @param messageIds The In-App Messages' ids to delete
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void delete(String... messageIds) {
        // The ids array is forwarded as received. A call with no ids passes an empty array.
        NorleNor.InApp.delete(messageIds);
    }

    /**
     * Mark an In-App Message as read
     *
     * @param messageIds The In-App Messages' ids to mark as read
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void markAsRead(String... messageIds) {
        NorleNor.InApp.markAsRead(messageIds);
    }

    /**
     * Mark an In-App Message as unread
     *
     * @param messageIds The In-App Messages' ids to mark as unread
     */
     @SuppressWarnings("UnusedDeclaration")
     @JavascriptInterface
     public void markAsUnread(String... messageIds) {
         NorleNor.InApp.markAsUnread(messageIds);
     }

     /**
     * Get a stored In-App Message
     *
     * @param messageId The In-App Message's id to retrieve
     * @return the message as a JSON string, or <tt>null</tt>
     */
     @SuppressWarnings("UnusedDeclaration")
     @JavascriptInterface
     public String get(String messageId) {
         final NorleNor.Message message = NorleNor.InApp.get(messageId);
         if (message != null) {
             // The conversion can return null, so callers get null both for an unknown id and for
             // a message that fails to convert.
             JSONObject json = JsonUtils.toJson(message);
             return json == null ? null : json.toString();
         } else {
             return null;
         }
     }

    /**
     * Get stored In-App Messages
     *
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String getAll() {
        // The whole list is returned as one JSON array string, or null when the conversion returns
        // null.
        final JSONArray messageList = JsonUtils.toArrays(NorleNor.InApp.getAll());
        return messageList == null ? null : messageList.toString();
    }

     /**
     * Display an In-App Message
     *
     * @param messageId The In-App Message's id to display
     */
     @SuppressWarnings("UnusedDeclaration")
     @JavascriptInterface
     public void display(String messageId) {
         NorleNor.InApp.display(messageId);
     }

}
