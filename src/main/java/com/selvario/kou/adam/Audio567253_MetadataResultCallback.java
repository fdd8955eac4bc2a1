package com.selvario.kou.adam;

/**
 * Ties a metadata fetch to the item it was started for, so the result is shown for that item
 * rather than for whatever the activity holds later.
 */
final class Audio567253_MetadataResultCallback
        implements MetadataFetchTask.DownloadListener {

    final Audio567253 audio;		// the enclosing activity
    final AudioItem item;

    Audio567253_MetadataResultCallback(Audio567253 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the url; other errors are ignored.
        if (code == MetadataFetchTask.NO_CONNECTION || code == MetadataFetchTask.NO_METADATA) {
            audio.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
}
