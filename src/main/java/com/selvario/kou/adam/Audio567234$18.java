package com.selvario.kou.adam;

/**
 * Shows dialog 2 using only the item's own title and description, with every looked-up field
 * blank.
 */
final class Audio567234$18 implements Runnable {
    final Audio567234 audio;
    final AudioItem item;

    Audio567234$18(Audio567234 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	audio.removeDialog(3);
    	Audio567234.access$5300(audio);
    	Audio567234.access$5500(audio);
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	Audio567234.access$5100(audio);
        audio.showingTrackInfo = true;
        // Unlike the lookup callback, access$5500 runs before the fields are set here.
        audio.showDialog(2);
    }
}
