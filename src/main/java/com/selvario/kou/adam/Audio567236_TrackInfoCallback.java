/*
 * Copies a TrackInfo lookup for one item into the screen's track-info fields, refreshes the
 * display and shows dialog 2 after removing dialog 3.
 */
package com.selvario.kou.adam;

final class Audio567236_TrackInfoCallback implements
		InfoCallback {
final Audio567236 owner;
final AudioItem item;

Audio567236_TrackInfoCallback(final Audio567236 screen, final AudioItem item) {
	super();
	owner = screen;
	this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo result) {
	owner.removeDialog(3);
	owner.clearTrackInfoDisplay();
	owner.trackInfoTitle = item.title;
	// A null result does not stop the dialog; artist, album and year become empty strings instead.
	if (result != null) {
		owner.trackInfoArtist = result.artist;
		owner.trackInfoAlbum = result.album;
		owner.trackInfoYear = result.year;
	} else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	// Shoutcast is always blank here, and the description always comes from the item.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfoDisplay();
	owner.showingTrackInfo = true;
	owner.prepareTrackInfoDialog();
	owner.showDialog(2);
}
}
