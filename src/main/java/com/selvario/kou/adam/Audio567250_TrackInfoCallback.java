/*
 * Takes a TrackInfo result for one AudioItem and publishes it on the Audio567250 activity: dialog
 * 3 is removed, the six track info fields are filled from the result and the item,
 * showingTrackInfo is set and dialog 2 is shown.
 */
package com.selvario.kou.adam;

final class Audio567250_TrackInfoCallback implements InfoCallback {

    final Audio567250 audio;
    final AudioItem item;
    
    Audio567250_TrackInfoCallback(Audio567250 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // The fields are cleared before they change, and the dialog is prepared just before it is
        // shown.
        audio.clearTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        // When trackInfo is null only the title and description carry data; artist, album and year
        // are set empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
