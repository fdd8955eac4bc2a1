package com.selvario.kou.adam;

/**
 * Fills the track info fields for one item from a lookup and then shows dialog 2.
 */
final class Audio567231_TrackInfoCallback
    implements InfoCallback
{
    final Audio567231 audio;
    final AudioItem item;

    Audio567231_TrackInfoCallback(Audio567231 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        audio.removeDialog(3);
        audio.clearTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
