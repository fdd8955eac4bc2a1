/*
 * Receives the TrackInfo for one AudioItem on behalf of the Audio567248 activity, copies it with
 * the item's title and description into the activity's track info fields, then swaps dialog 3 for
 * dialog 2 with showingTrackInfo set.
 */
package com.selvario.kou.adam;

final class Audio567248_TrackInfoCallback implements InfoCallback {
    final Audio567248 activity;
    final AudioItem item;

    Audio567248_TrackInfoCallback(Audio567248 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        // A null track gives empty artist, album and year instead of a failure; the shoutcast
        // field is emptied on both paths.
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are set before updateTrackInfoDisplay() and showDialog(2), so the dialog
        // shows this item's values.
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }

}
