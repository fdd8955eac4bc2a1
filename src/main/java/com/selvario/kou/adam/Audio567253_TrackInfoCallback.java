/*
 * Answers a track info lookup for one item: removes dialog 3, resets and refills the activity's
 * track info fields from the item and the result, then shows dialog 2.
 */
package com.selvario.kou.adam;

final class Audio567253_TrackInfoCallback
        implements InfoCallback {

    final Audio567253 audio;		// the enclosing activity
    final AudioItem item;

    Audio567253_TrackInfoCallback(Audio567253 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
        }
        // This lookup never supplies shoutcast text, so that field is emptied either way.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
