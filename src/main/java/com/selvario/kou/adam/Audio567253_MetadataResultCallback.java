package com.selvario.kou.adam;

final class Audio567253_MetadataResultCallback
        implements MetadataFetchTask.DownloadListener {

    final Audio567253 audio;		// the enclosing activity
    final AudioItem item;

    Audio567253_MetadataResultCallback(Audio567253 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int reason) {
        // Only these two reasons keep the returned html; other errors are ignored.
        if (reason == -3 || reason == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
}
