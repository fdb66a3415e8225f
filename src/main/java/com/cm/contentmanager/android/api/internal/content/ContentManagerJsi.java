/*
 * Exposes the content manager to JavaScript running in a WebView, turning its Content and Uri
 * results into strings that script can use. Each public method logs entry, forwards to the shared
 * ContentManager held in mContentManager, then passes the result through one of three convert
 * overloads that put the content-provider URI prefix in front. The "any image" and "any video"
 * calls fix the content type themselves, so script passes no type for them. Lists come back as
 * lists, a missing single item comes back as null, and exceptions from the manager pass through
 * unchanged.
 */
package com.cm.contentmanager.android.api.internal.content;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.cm.contentmanager.android.api.Content;
import com.cm.contentmanager.android.api.ContentManagerFactory;
import com.cm.contentmanager.android.api.ContentType;
import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ContentManagerJsi implements com.cm.contentmanager.android.api.ContentManagerJsi {

    private Context mContext;
    private String mClientKey;
    private String mTrackingId;
    /**
     * Filled from the factory's single static instance, so every bridge object works on the same
     * manager as the rest of the app.
     */
    private ContentManager mContentManager;

    public ContentManagerJsi(Context pContext, String pClientKey, String pTrackingId) {
        mContext = pContext;
        mClientKey = pClientKey;
        mTrackingId = pTrackingId;
        // The factory builds the manager only on its first call; if one already exists, the
        // context, key and tracking id given here are not applied to it. The cast holds because
        // the factory creates the ContentManager class of this package.
        mContentManager = (ContentManager) ContentManagerFactory.getInstance(pContext, pClientKey, pTrackingId);
    }

    // methods called from the javascript
    @Override
    @JavascriptInterface
    public List<String> getAllContents() {
        // The same try/finally pattern recurs in every method, so "Exiting" is logged even when
        // the delegate throws, for example ExternalStorageNotReadyException from the storage-bound
        // calls.
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            List<Content> lContents = mContentManager.getAllContents();
            return convert(lContents);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public List<String> getAllContentsByType(ContentType pContentType) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            List<Content> lContents = mContentManager.getAllContentsByType(pContentType);
            return convert(lContents);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public List<String> getAllContentsByTag(String pTag) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            List<Content> lContents = mContentManager.getAllContentsByTag(pTag);
            return convert(lContents);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public List<String> getAllContentsFromContentGroup(long pContentGroupId) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            List<Content> lContents = mContentManager.getAllContentsFromContentGroup(pContentGroupId);
            return convert(lContents);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public List<String> getAllContentsFromContentGroupByType(long pContentGroupId, ContentType pContentType)
            throws ExternalStorageNotReadyException
    {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // Filtering by both group and type is done by the manager; this method only converts
            // what it returns.
            List<Content> lContents = mContentManager.getAllContentsFromContentGroupByType(pContentGroupId, pContentType);
            return convert(lContents);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getContent(long pContentId) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            Content lContent = mContentManager.getContent(pContentId);
            return convert(lContent);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getVideo(long pContentId) throws ExternalStorageNotReadyException {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // The manager returns a Uri here rather than a Content, so overload resolution picks
            // the Uri form of convert, which prefixes the Uri's full text instead of a file path.
            Uri lUri = mContentManager.getVideo(pContentId);
            return convert(lUri);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getAnyImage() throws ExternalStorageNotReadyException {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // Which image counts as "any" is decided by the manager; this method only fixes the
            // type to IMAGE.
            Content lContent = mContentManager.getAnyContent(ContentType.IMAGE);
            return convert(lContent);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getAnyImageFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            Content lContent = mContentManager.getAnyContentFromContentGroup(pContentGroupId, ContentType.IMAGE);
            return convert(lContent);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getAnyVideo() throws ExternalStorageNotReadyException {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // Mirrors getAnyImage with the type fixed to VIDEO.
            Content lContent = mContentManager.getAnyContent(ContentType.VIDEO);
            return convert(lContent);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getAnyVideoFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // Same as getAnyImageFromContentGroup, but the type is fixed to VIDEO.
            Content lContent = mContentManager.getAnyContentFromContentGroup(pContentGroupId, ContentType.VIDEO);
            return convert(lContent);
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }

    }

    // convert java classes to the strings that JavaScript can use
    private List<String> convert(List<Content> pContents) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // A new list is built on each call and keeps the manager's order; an empty input list
            // gives an empty result, not null.
            List<String> lRtn = new ArrayList<String>();

            for (Content content : pContents) {
                lRtn.add(Configuration.CONTENT_PROVIDER_URI_PREFIX + content.getFile().getAbsolutePath());
            }
            return lRtn;
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    // convert java classes to the strings that JavaScript can use
    private String convert(Content pContent) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // A missing content gives JavaScript null.
            if (pContent == null) {
                return null;
            }
            // Uses the same prefix and path as the list form, so one item gives the same string
            // whether it is fetched alone or as part of a list.
            return Configuration.CONTENT_PROVIDER_URI_PREFIX + pContent.getFile().getAbsolutePath();
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

    // convert java classes to the strings that JavaScript can use
    private String convert(Uri pUri) {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log("Entering");
            }

            // A missing file gives JavaScript null. The whole Uri text, scheme included, is
            // appended after the prefix as it stands.
            if (pUri == null) {
                return null;
            }
            return (Configuration.CONTENT_PROVIDER_URI_PREFIX + pUri.toString());
        } finally {
            if (Logger.isLogEnabled()) {
                Logger.log("Exiting");
            }
        }
    }

}
