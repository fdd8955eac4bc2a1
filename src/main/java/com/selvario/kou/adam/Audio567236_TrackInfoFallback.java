package com.selvario.kou.adam;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio567236_TrackInfoFallback implements Runnable {
final Audio567236 owner;
final AudioItem item;

Audio567236_TrackInfoFallback(final Audio567236 screen, final AudioItem item) {
	super();
	owner = screen;
	this.item = item;
}

@Override
public final void run() {
	owner.removeDialog(3);
	owner.clearTrackInfoDisplay();
	// Here the dialog is prepared before the fields are set, unlike the expand callback, so it
	// depends on onPrepareDialog(2) to show the new values.
	owner.prepareTrackInfoDialog();
	owner.trackInfoTitle = item.title;
	// With no lookup result, artist, album, year and shoutcast are always blank on this path.
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfoDisplay();
	// The flag is set before showDialog(2), as in the result callback.
	owner.showingTrackInfo = true;
	owner.showDialog(2);
}
}
