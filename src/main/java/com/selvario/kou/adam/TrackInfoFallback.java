/*
 * A Runnable that shows the track-info dialog with only the item's title and description, and with
 * artist, album, year and the Shoutcast field set to empty.
 */
package com.selvario.kou.adam;

/* TrackInfoFallback.java
 *
 *   Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallback implements Runnable
{
    final Audio567249 activity;
    final AudioItem item;

    TrackInfoFallback(Audio567249 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.clearTrackInfoDisplay();

        // Unlike TrackInfoCallback, this prepares the dialog before the fields are filled. The
        // display is still refreshed only after every field is set.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = 
            activity.trackInfoAlbum = 
            activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
