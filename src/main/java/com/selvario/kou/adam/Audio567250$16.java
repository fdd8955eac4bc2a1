package com.selvario.kou.adam;

/**
 * Forwards a URL load result to handleLoad for the given item.
 */
final class Audio567250$16 implements UrlLoader.ResultCallback {
    final Audio567250 outer;
    final AudioItem   item;
    Audio567250$16(Audio567250 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        outer.handleLoad(item, loadResult);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Remember the URL for codes -3 and -1.
        if (code == -3 ||
                code == -1) {
            outer.lastBadUrl = url;
        }
    }
}
