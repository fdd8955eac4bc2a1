/*
 * Receives a track-info lookup result for one item and shows it. It removes dialog 3, clears the
 * fields, takes the title and description from the item, and takes artist, album and year from the
 * result, or empty strings when the result is null. It then marks the info as showing, resets the
 * dialog state and opens dialog 2.
 */
package com.selvario.kou.adam;

final class Audio567234_TrackInfoCallback implements InfoCallback {
    final Audio567234 audio;
    final AudioItem item;
    
    Audio567234_TrackInfoCallback(Audio567234 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	audio.clearTrackInfoDisplay();
    	audio.trackInfoTitle = item.title;
    	if (info != null) {
	    	audio.trackInfoArtist = info.artist;
	    	audio.trackInfoAlbum = info.album;
	    	audio.trackInfoYear = info.year;
    	} else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
    	audio.showDialog(2);
    }
}
