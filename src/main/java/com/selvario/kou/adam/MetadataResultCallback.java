/*
 * Handles the result of a metadata fetch for one audio item: a successful result is shown as track
 * info on the activity, and some failures record the URL.
 */
package com.selvario.kou.adam;

/* MetadataResultCallback.java
 *
 *    Callback that is executed when a metadata fetch completes.
 */
final class MetadataResultCallback implements MetadataFetchTask.DownloadListener
{
    final Audio567249 activity;
    final AudioItem item;

    MetadataResultCallback(Audio567249 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only the no-connection and no-metadata codes record the URL; other error codes leave
        // lastBadUrl unchanged.
        if ((code == MetadataFetchTask.NO_CONNECTION) || (code == MetadataFetchTask.NO_METADATA))
             activity.lastBadUrl = url;
    }
}
