/*
 * Runnable that opens dialog 2 on the activity with just the item's title and description and
 * every other track info field emptied, after dialog 3 is removed.
 */
package com.selvario.kou.adam;

final class Audio567250_TrackInfoFallback implements Runnable {
    final Audio567250 audio;
    final AudioItem   item;
    
    Audio567250_TrackInfoFallback(Audio567250 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoDisplay();
        // The dialog is prepared before the fields are set here, the reverse of the order in
        // Audio567250_TrackInfoCallback.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
