package com.selvario.kou.adam;

/**
 * Passes the metadata result for one item back to the activity.
 */
final class Audio567231_MetadataResultCallback
    implements MetadataFetchTask.DownloadListener {
        final Audio567231 audio;
        final AudioItem item;


    Audio567231_MetadataResultCallback(Audio567231 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int resultCode)
    {
        // Only codes NO_METADATA and NO_CONNECTION keep the url in lastBadUrl; other failures are dropped.
        switch(resultCode)
        {
        default:
            break;

        case MetadataFetchTask.NO_METADATA:
        case MetadataFetchTask.NO_CONNECTION:
            audio.lastBadUrl = url;
            break;
        }
    }
}
