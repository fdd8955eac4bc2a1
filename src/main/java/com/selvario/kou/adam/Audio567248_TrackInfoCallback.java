package com.selvario.kou.adam;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio567248_TrackInfoCallback implements InfoCallback {
    final /* synthetic */ Audio567248 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio567248_TrackInfoCallback(Audio567248 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoDisplay();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year empty rather than keeping stale values from
        // an earlier track.
        if (track != null) {
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields are set before updateTrackInfoDisplay() and showDialog(2), so the dialog
        // shows this item's values.
        this.this$0.updateTrackInfoDisplay();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

}
