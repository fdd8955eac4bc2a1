/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast empty, once dialog 3 is removed.
 */
package com.selvario.kou.adam;

final class Audio567253_TrackInfoFallback
        implements Runnable {

    final Audio567253 audio;		// the enclosing activity
    final AudioItem item;

    Audio567253_TrackInfoFallback(Audio567253 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoDisplay();
        // The dialog is prepared here before the fields are set, the reverse of the order in
        // Audio567253_TrackInfoCallback.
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
