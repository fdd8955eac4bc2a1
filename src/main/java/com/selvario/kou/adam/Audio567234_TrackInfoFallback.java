/*
 * Runnable that shows track info built from the item alone: it removes dialog 3, resets the info
 * fields and scroll state, fills only the title and description from the item, leaves artist,
 * album, year and shoutcast empty, sets showingTrackInfo and then opens dialog 2.
 */
package com.selvario.kou.adam;

final class Audio567234_TrackInfoFallback implements Runnable {
    final Audio567234 audio;
    final AudioItem item;

    Audio567234_TrackInfoFallback(Audio567234 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.clearTrackInfoDisplay();
    	audio.prepareTrackInfoDialog();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        // Unlike the lookup callback, prepareTrackInfoDialog runs before the fields are set here.
        audio.showDialog(2);
    }
}
