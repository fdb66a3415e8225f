package com.cm.contentmanager.android.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;

import java.util.List;

/**
 * The content manager's API for application developers. Get it from ContentManagerFactory.
 * Contents are synced in the background; a content whose file is not downloaded yet gives null
 * and its download is started.
 */
public interface ContentManager {

    /**
     * Returns a complete list of all available contents.
     * @return a List of all available contents (or empty list).
     */
    @JavascriptInterface
    public abstract List<Content> getAllContents();

    /**
     * Returns the image of the given content.
     * @param pContentId - id of the content.
     * @return the image, or null when the content or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getImage(long pContentId) throws ExternalStorageNotReadyException;

    /**
     * Returns the image of the given content, decoded with the given options.
     * @param pContentId - id of the content.
     * @param pImageOptions - the options to adjust the image being decoded.
     * @return the image, or null when the content or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getImage(long pContentId, BitmapFactory.Options pImageOptions) throws ExternalStorageNotReadyException;

    /**
     * Returns the image of the given content, scaled so that its longest side fits the maximum.
     * @param pContentId - id of the content.
     * @param pMaxDimension - max dimension in pixels.
     * @return the image, or null when the content or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getScaledImage(long pContentId, int pMaxDimension) throws ExternalStorageNotReadyException;

    /**
     * Returns any image.
     * @return the image, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getAnyImage() throws ExternalStorageNotReadyException;

    /**
     * Returns any image, decoded with the given options.
     * @param pImageOptions - the options to adjust the image being decoded.
     * @return the image, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getAnyImage(BitmapFactory.Options pImageOptions) throws ExternalStorageNotReadyException;

    /**
     * Returns any image, scaled so that its longest side fits the maximum.
     * @param pMaxDimension - max dimension in pixels.
     * @return the image, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getAnyScaledImage(int pMaxDimension) throws ExternalStorageNotReadyException;

    /**
     * Returns any image from the given content group.
     * @param pContentGroupId - id of the content group.
     * @return the image, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getAnyImageFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException;

    /**
     * Returns any image from the given content group, decoded with the given options.
     * @param pContentGroupId - id of the content group.
     * @param pImageOptions - the options to adjust the image being decoded.
     * @return the image, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getAnyImageFromContentGroup(long pContentGroupId, BitmapFactory.Options pImageOptions) throws ExternalStorageNotReadyException;

    /**
     * Returns any image from the given content group, scaled so that its longest side fits the maximum.
     * @param pContentGroupId - id of the content group.
     * @param pMaxDimension - max dimension in pixels.
     * @return the image, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap getAnyScaledImageFromContentGroup(long pContentGroupId, int pMaxDimension) throws ExternalStorageNotReadyException;

    /**
     * Returns the video of the given content.
     * @param pContentId - id of the content.
     * @return uri of the video file, or null when the content or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Uri getVideo(long pContentId) throws ExternalStorageNotReadyException;

    /**
     * Returns any video.
     * @return uri of the video file, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Uri getAnyVideo() throws ExternalStorageNotReadyException;

    /**
     * Returns any video from the given content group.
     * @param pContentGroupId - id of the content group.
     * @return uri of the video file, or null when there is none or its file is missing.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Uri getAnyVideoFromContentGroup(long pContentGroupId) throws ExternalStorageNotReadyException;

    /**
     * Returns the content with the given id.
     * @param pId - id of the content.
     * @return the content.
     */
    @JavascriptInterface
    public abstract Content getContent(long pId);

    /**
     * Returns a complete list of all contents of the given type.
     * @param pContentType - image or video.
     * @return a List of all available contents of that type (or empty list).
     */
    @JavascriptInterface
    public abstract List<Content> getAllContentsByType(ContentType pContentType);

    /**
     * Returns a list of content matching the given content group id.
     * @param pContentGroupId - content group id
     * @return a List of all available contents that match the content group id (or empty list).
     */
    @JavascriptInterface
    public abstract List<Content> getAllContentsFromContentGroup(long pContentGroupId);

    /**
     * Returns a list of content matching the given content group id and type.
     * @param pContentGroupId - content group id
     * @param pContentType - type of content to fetch
     * @return a List of all available contents that match the content group id and type (or empty list).
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract List<Content> getAllContentsFromContentGroupByType(long pContentGroupId, ContentType pContentType) throws ExternalStorageNotReadyException;

    /**
     * Returns a list of content matching the given tag.
     * @param pTag - tag to match.
     * @return a List of all available contents that match the tag (or empty list).
     */
    @JavascriptInterface
    public abstract List<Content> getAllContentsByTag(String pTag);

    /**
     * Creates a thumbnail for the video of the given content.
     * @param pContentId - id of the video content.
     * @param pThumbnailTypeVideo - the kind of the thumbnail.
     * @return the thumbnail, or null if the video is unavailable locally.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap createThumbnail(long pContentId, ThumbnailTypeVideo pThumbnailTypeVideo) throws ExternalStorageNotReadyException;

    /**
     * Creates a thumbnail for the video at the given path.
     * @param pPath - the path of the video.
     * @param pThumbnailTypeVideo - the kind of the thumbnail.
     * @return the thumbnail, or null if the video is unavailable.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap createThumbnail(String pPath, ThumbnailTypeVideo pThumbnailTypeVideo) throws ExternalStorageNotReadyException;

    /**
     * Creates a thumbnail for the image of the given content.
     * @param pContentId - id of the image content.
     * @param pThumbnailTypeImage - the kind of the thumbnail.
     * @return the thumbnail.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap createThumbnail(long pContentId, ThumbnailTypeImage pThumbnailTypeImage) throws ExternalStorageNotReadyException;

    /**
     * Creates a thumbnail for the image at the given path.
     * @param pPath - the path of the image.
     * @param pThumbnailTypeImage - the kind of the thumbnail.
     * @return the thumbnail, or null if the file is no image.
     * @throws ExternalStorageNotReadyException if external storage is not ready to be accessed.
     */
    @JavascriptInterface
    public abstract Bitmap createThumbnail(String pPath, ThumbnailTypeImage pThumbnailTypeImage) throws ExternalStorageNotReadyException;

    /**
     * Fetches the image at the given URL in the background and shows it in the image view.
     * @param pUrl - access url for the image.
     * @param pImageView - the view that shows it.
     * @param pImageOptions - the options to adjust the image being decoded.
     */
    @JavascriptInterface
    public abstract void getUnmanagedImageAsync(String pUrl, ImageView pImageView, BitmapFactory.Options pImageOptions);

    /**
     * Streams the video at the given URL in the video view.
     * @param pUrl - access url for the video.
     * @param pVideoView - the video view in which to play.
     */
    @JavascriptInterface
    public abstract void getUnmanagedVideoAsync(String pUrl, VideoView pVideoView);

}
