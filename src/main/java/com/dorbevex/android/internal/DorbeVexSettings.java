/*
 * Holds package-private constants: the request timeout and retry count, the in-app API version,
 * and relative endpoint paths. `Configuration` exposes the first three through its getters.
 */
package com.dorbevex.android.internal;

class DorbeVexSettings {
    static final int REQUEST_TIMEOUT = 25000;
    static final int REQUEST_RETRY_VALUE = 10;

    static final String IN_APP_API_VERSION = "3.0";
    static final String DORBEVEX_SDK_PLATFORM = "Android";
    /**
     * Each path starts with a slash and holds no host, so callers must add a base address.
     */
    static final String SERVICE_ID_PROD = "/api/sessionId";
    static final String SEND_ATTRIBUTE_PROD = "/api/attribute_values";
    static final String NOTIFICATION_PROD = "/api/notification";
    static final String CAMPAIGNS_PROD = "/api/campaigns";
    static final String SERVICE_DOMAIN_PROD = "/api/deployment";
    static final String SEND_LOGS_PROD = "/api/logs";
    static final String HEAPDUMP_UPLOAD = "/api/heapdump";
    static final String DEVICE_REGISTRATION_URL = "/api/user_test_devices/register_device_id";
    static final String GDPR_COLLECT = "/api/gdpr/collect";
    static final String GDPR_DELETE = "/api/gdpr/erasure";
}
