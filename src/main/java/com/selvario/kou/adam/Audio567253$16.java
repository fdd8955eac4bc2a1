package com.selvario.kou.adam;

final class Audio567253$16
        implements StreamMetadataDownloader.DownloadListener {

    final Audio567253 audio;		// the enclosing activity
    final AudioItem item;

    Audio567253$16(Audio567253 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onDownloadError(String html, int reason) {
        // Only these two reasons keep the returned html; other errors are ignored.
        if (reason == -3 || reason == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadataReceived(StreamMetadata trackInfo) {
        Audio567253.access$3300(audio, item, trackInfo);
    }
}
