package com.cm.contentmanager.android.api;

import android.content.Context;

import com.cm.contentmanager.android.api.util.Logger;

/**
 * Content manager factory, will always return the same instance!
 */
public class ContentManagerFactory {

    /**
     * Holds the one shared ContentManager that every getInstance call returns.
     */
    private static ContentManager mContentManager;
    private static com.cm.contentmanager.android.api.internal.content.ContentManagerJsi mContentManagerJsi;

    //do not instantiate directly - use the factory!
    private ContentManagerFactory() {
    }

    /**
     * Returns an instance of ContentManager.
     * @return an instance of ContentManager
     */

    public static final ContentManager getInstance(Context pContext, String pClientKey, String pTrackingId) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }
            // The first call creates the instance. Later calls return it and ignore their context,
            // client key and tracking id.
            if (mContentManager == null) {
                mContentManager = new com.cm.contentmanager.android.api.internal.content.ContentManager(pContext,
                        pClientKey,
                        pTrackingId);
            }
            return mContentManager;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

}
