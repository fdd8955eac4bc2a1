package com.selvario.kou.adam;

/**
 * Shows track info with only the item's title and description, with no looked-up metadata.
 */
final class Audio567250_TrackInfoFallback implements Runnable {
    final Audio567250 outer;
    final AudioItem   item;
    
    Audio567250_TrackInfoFallback(Audio567250 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoDisplay();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
