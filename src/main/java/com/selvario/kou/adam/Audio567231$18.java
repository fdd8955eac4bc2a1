package com.selvario.kou.adam;

/**
 * Shows track info with only the item's title and description, with every looked-up field empty.
 */
final class Audio567231$18
    implements Runnable
{
    final Audio567231 this$0;
    final AudioItem val$item;

    Audio567231$18(Audio567231 audio567231userinterface, AudioItem audioitem)
    {
        this$0 = audio567231userinterface;
        val$item = audioitem;

    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio567231.access$5300(this$0);
        Audio567231.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio567231.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
