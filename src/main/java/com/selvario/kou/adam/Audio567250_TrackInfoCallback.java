package com.selvario.kou.adam;

final class Audio567250_TrackInfoCallback implements InfoCallback {

    final Audio567250 outer;
    final AudioItem item;
    
    Audio567250_TrackInfoCallback(Audio567250 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    /**
     * Shows the track info dialog, replacing dialog 3. A null trackInfo leaves artist, album and
     * year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The fields are cleared before they change, and the dialog is prepared just before it is
        // shown.
        outer.clearTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
