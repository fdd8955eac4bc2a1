/*
 * Fills the activity's track-info fields from a retrieved result and the item, then swaps dialog 3
 * for dialog 2. Title and description always come from the item, and the Shoutcast field is always
 * emptied.
 */
package com.selvario.kou.adam;

/* TrackInfoCallback.java
 *
 *   Callback that displays the track info once it has been retrieved.
 */
final class TrackInfoCallback implements InfoCallback
{
    final Audio567249 activity;
    final AudioItem item;

    TrackInfoCallback(Audio567249 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);

        activity.clearTrackInfoDisplay();

        activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The display is refreshed only once every field is set, and the dialog is prepared just
        // before it is shown.
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
