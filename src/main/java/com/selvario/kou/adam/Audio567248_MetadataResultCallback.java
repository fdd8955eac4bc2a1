/*
 * Bridges a MetadataFetchTask back to the Audio567248 activity for one AudioItem: onResult hands
 * the metadata and that item to showTrackInfo, and onError may remember the failing stream URL in
 * lastBadUrl.
 */
package com.selvario.kou.adam;

final class Audio567248_MetadataResultCallback implements MetadataFetchTask.DownloadListener {
    final Audio567248 activity;
    final AudioItem item;

    Audio567248_MetadataResultCallback(Audio567248 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // The item comes from the constructor, not from the metadata.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int failureStatus) {
        // Only failure codes NO_CONNECTION and NO_METADATA record the stream URL. Other codes are ignored.
        switch (failureStatus) {
            case MetadataFetchTask.NO_CONNECTION:
            case MetadataFetchTask.NO_METADATA:
                this.activity.lastBadUrl = streamUrl;
                break;
        }
    }
}
