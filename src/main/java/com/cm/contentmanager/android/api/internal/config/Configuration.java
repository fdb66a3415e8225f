package com.cm.contentmanager.android.api.internal.config;

/**
 * Compile-time constants shared by the SDK. Primitive and String constants are inlined into
 * callers, so a changed value only takes effect once those callers are rebuilt.
 */
public class Configuration {

    // Sdk current version.
    public static final String CURRENT_SDK_VERSION   = "1.3";

    // Defines the log level.
    public static final String LOG_LEVEL             = "WARN";

    // Whether the SDK uses Google Cloud Messaging for push notifications.
    public static final boolean GCM_ENABLED    = true;

    // Google API project number, project for push notifications.
    public static final String  GOOGLE_API_PROJECT_NUMBER = "YOUR_GOOGLE_API_PROJECT_NUMBER";

    // Size in bytes of the unmanaged content cache.
    public static final long UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES = 1024L * 1024 * 2048;
    // Factor used for sizing the unmanaged content cache.
    public static final float UNMANAGED_CONTENT_CACHE_SIZE_FACTOR = 0.75f;

    // URLs to different ContentManager backend services.
    public static final String BASE_URL = System.getProperty("com.cm.contentmanager.android.api.base_url", "https://backend.example");
    /**
     * Every service URL is built from BASE_URL, so changing BASE_URL moves all of them together.
     */
    public static final String CONTENT_SERVER_CONTENT_REQUEST_URL = BASE_URL + "/contentserver/contentlist";
    public static final String CONTENT_SERVER_HANDSHAKE_URL       = BASE_URL + "/contentserver/handshake";
    public static final String CONTENT_SERVER_SERVING_URL         = BASE_URL + "/contentserver/servingurl";
    public static final String GCM_REGISTER_URL                   = BASE_URL + "/gcm/register";
    /**
     * Extends the register path, giving BASE_URL + "/gcm/register/canonical".
     */
    public static final String GCM_REGISTER_CANONICAL_URL         = GCM_REGISTER_URL + "/canonical";
    public static final String CONTENTSTATS_UPLOAD_URL            = BASE_URL + "/contentstats";
    /**
     * Extends the stats path, giving BASE_URL + "/contentstats/unmanaged".
     */
    public static final String UNMANAGED_CONTENTSTATS_UPLOAD_URL  = CONTENTSTATS_UPLOAD_URL + "/unmanaged";
    public static final String CONTENTDOWNLOADSTATS_UPLOAD_URL    = BASE_URL + "/contentdownloadstats";

    // HTTP communication settings.
    public static final int HTTP_SOCKET_TIMEOUT     = 45000;
    /**
     * 6 * 10000 = 60000 ms, or 60 s, which is longer than the 45 s socket timeout above.
     */
    public static final int HTTP_CONNECTION_TIMEOUT = 6 * 10000;
    /**
     * Retry settings: up to 5 attempts, with a backoff value of 2000 ms.
     */
    public static final int HTTP_MAX_ATTEMPTS       = 5;
    public static final int HTTP_BACKOFF_MS         = 2000;

    // Folder inside internal storage for storing files
    public static final String STORAGE_DIR_NAME = "com_cm_contentmanager";

    // Folder inside SD card for storing files
    public static final String STORAGE_DIR_NAME_EXTERNAL = "external_com_cm_contentmanager";

    // GCM message types and content.
    public static final String MESSAGE_TYPE                      = "MESSAGE_TYPE";
    /**
     * Each value is the same text as its constant name.
     */
    public static final String MESSAGE_TYPE_CONTENT_LIST         = "MESSAGE_TYPE_CONTENT_LIST";
    public static final String MESSAGE_TYPE_SEND_TO_SYNC         = "MESSAGE_TYPE_SEND_TO_SYNC";
    public static final String MESSAGE_TYPE_DISPLAY_NOTIFICATION = "MESSAGE_TYPE_DISPLAY_NOTIFICATION";

    // Intervals for statistics sync, handshake and unmanaged content cleanup.
    public static final int CONTENTSTATS_SYNC_INTERVAL_MS           = 1 * 3600000;
    /**
     * 1 * 3600000 ms = 1 hour. An int holds intervals up to about 24.8 days in ms.
     */
    public static final int UNMANAGED_CONTENTSTATS_SYNC_INTERVAL_MS = 1 * 3600000;
    public static final int CONTENTDOWNLOADSTATS_SYNC_INTERVAL_MS   = 1 * 3600000;
    /**
     * 15 * 60000 = 900000 ms, or 15 minutes.
     */
    public static final int HANDSHAKE_INTERVAL_MS                   = 15 * 60000;
    /**
     * 5 * 60000 = 300000 ms, or 5 minutes.
     */
    public static final int CLEANUP_UNMANAGED_CONTENT_INTERVAL_MS   = 5 * 60000;

    // Shared preferences.
    public static final String SHARED_PREFERENCES                      = "com.cm.contentmanager.android.api.SHARED_PREFERENCES";
    /**
     * Preference keys are prefixed with the SDK package name. Renaming a key means values already
     * saved under the old name are no longer read.
     */
    public static final String TRACKING_ID_SHARED_PREF_NAME            = "com.cm.contentmanager.android.api.tracking_id";
    public static final String CLIENT_KEY_SHARED_PREF_NAME             = "com.cm.contentmanager.android.api.client_key";
    public static final String GCM_REGISTRATION_ID_SHARED_PREF_NAME    = "com.cm.contentmanager.android.api.gcm_registration_id";
    public static final String APP_VERSION_SHARED_PREF_NAME            = "com.cm.contentmanager.android.api.application_version";
    public static final String LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME   = "com.cm.contentmanager.android.api.last_known_timestamp";
    public static final String PARTIAL_SUCCESS_MESSAGE_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.download.StatusCode.PARTIAL_SUCCESS";

    // Longest side for resized images from the image serving service.
    public static final int IMAGES_SERVICE_RESIZE_IMAGE_LONGEST_SIDE = 1600;

    // Content Provider URI prefix.
    public static final String CONTENT_PROVIDER_URI_PREFIX = "content://com.cm.contentmanager.android.api";
}
