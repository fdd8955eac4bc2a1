/*
 * Runnable that shows dialog 2 on the Audio567248 activity with a minimal record for the item: its
 * title and description, with artist, album, year and shoutcast set empty, after dialog 3 is
 * removed and the display cleared.
 */
package com.selvario.kou.adam;

final class Audio567248_TrackInfoFallback implements Runnable {
    final Audio567248 activity;
    final AudioItem item;

    Audio567248_TrackInfoFallback(Audio567248 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoDisplay();
        this.activity.prepareTrackInfoDialog();
        // The dialog is prepared before the fields here, unlike the callback in
        // Audio567248_TrackInfoCallback.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDisplay();
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog opens.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
