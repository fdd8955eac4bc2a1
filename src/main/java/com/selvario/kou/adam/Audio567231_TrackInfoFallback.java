package com.selvario.kou.adam;

/**
 * Shows track info with only the item's title and description, with every looked-up field empty.
 */
final class Audio567231_TrackInfoFallback
    implements Runnable
{
    final Audio567231 this$0;
    final AudioItem val$item;

    Audio567231_TrackInfoFallback(Audio567231 audio567231userinterface, AudioItem audioitem)
    {
        this$0 = audio567231userinterface;
        val$item = audioitem;

    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoDisplay();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
