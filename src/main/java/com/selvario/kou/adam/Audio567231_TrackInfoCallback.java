package com.selvario.kou.adam;

/**
 * Fills the track info fields for one item from a lookup and then shows dialog 2.
 */
final class Audio567231_TrackInfoCallback
    implements InfoCallback
{
    final Audio567231 this$0;
    final AudioItem val$item;

    Audio567231_TrackInfoCallback(Audio567231 audio567231userinterface, AudioItem audioitem)
    {
        this$0 = audio567231userinterface;
        val$item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        this$0.removeDialog(3);
        this$0.clearTrackInfoDisplay();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
