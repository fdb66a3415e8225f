package com.cm.contentmanager.android.api;

import android.webkit.JavascriptInterface;

import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import java.util.List;

@Deprecated
public interface ContentManagerJsi {

    /**
     * Returns a complete list of all available contents.
     * @return a List of all available contents (or empty list).
     */
    @JavascriptInterface
    public abstract List<String> getAllContents();

    /**
     * Returns a complete list of all contents of the given type.
     * @param pContentType - image or video.
     * @return a List of all available contents of that type (or empty list).
     */
    @JavascriptInterface
    public abstract List<String> getAllContentsByType(ContentType pContentType);

    /**
     * Returns a list of content matching the given tag.
     * @param pTag - tag to match.
     * @return a List of all available contents that match the tag (or empty list).
     */
    @JavascriptInterface
    public abstract List<String> getAllContentsByTag(String pTag);

    /**
     * Returns a list of content matching the given content group id.
     * @param contentGroupId - content group id
     * @return a List of all available contents that match the content group id (or empty list).
     */
    @JavascriptInterface
    public abstract List<String> getAllContentsFromContentGroup(long contentGroupId);

    /**
     * Returns a list of content matching the given content group id.
     * @param contentGroupId - content group id
     * @param contentType - type of content to fetch
     * @return a List of all available contents that match the content group id and type (or empty list).
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract List<String> getAllContentsFromContentGroupByType(long contentGroupId, ContentType contentType) throws ExternalStorageNotReadyException;

    /**
     * Returns a path to the content that matches the given id.
     * @param pContentId id of the content file we are looking for.
     * @return uri of the content file.
     */
    @JavascriptInterface
    public abstract String getContent(long pContentId);

    /**
     * Returns a video file with the given content id.
     * @param pContentId - id of the file we are looking for.
     * @return uri of the video file.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract String getVideo(long pContentId) throws ExternalStorageNotReadyException;

    /**
     * Returns any image.
     * @return uri of the image file.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract String getAnyImage() throws ExternalStorageNotReadyException;

    /**
     * Returns any image from the given content group.
     * @param contentGroupId the id of the content group.
     * @return uri of the image file.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract String getAnyImageFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException;

    /**
     * Returns any video.
     * @return uri of the video file.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract String getAnyVideo() throws ExternalStorageNotReadyException;

    /**
     * Returns any video from the given content group.
     * @param contentGroupId the id of the content group.
     * @return uri of the video file.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract String getAnyVideoFromContentGroup(long contentGroupId) throws ExternalStorageNotReadyException;

}
