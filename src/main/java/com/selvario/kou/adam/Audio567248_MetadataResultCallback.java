package com.selvario.kou.adam;

/**
 * Download callback for one track's stream metadata, bound to the item it was started for.
 */
final class Audio567248_MetadataResultCallback implements MetadataFetchTask.DownloadListener {
    final Audio567248 activity;
    final AudioItem item;

    Audio567248_MetadataResultCallback(Audio567248 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int failureStatus) {
        // Only failure codes -3 and -1 record the stream URL. Other codes are ignored.
        switch (failureStatus) {
            case -3:
            case -1:
                this.activity.lastBadUrl = streamUrl;
                break;
        }
    }
}
