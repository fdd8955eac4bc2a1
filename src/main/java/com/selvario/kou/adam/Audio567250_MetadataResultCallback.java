package com.selvario.kou.adam;

/**
 * Forwards a URL load result to showTrackInfo for the given item.
 */
final class Audio567250_MetadataResultCallback implements MetadataFetchTask.DownloadListener {
    final Audio567250 audio;
    final AudioItem   item;
    Audio567250_MetadataResultCallback(Audio567250 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata loadResult) {
        // The item bound at construction is passed along, so the dialog is about the track this
        // fetch was for.
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Remember the URL for codes NO_CONNECTION and NO_METADATA.
        if (code == MetadataFetchTask.NO_CONNECTION ||
                code == MetadataFetchTask.NO_METADATA) {
            audio.lastBadUrl = url;
        }
    }
}
