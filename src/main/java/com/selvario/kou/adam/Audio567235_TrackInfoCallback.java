/*
 * Fills the screen's track-info fields from a TrackInfo lookup for one item, then removes dialog 3
 * and shows dialog 2. The title and description always come from the item.
 */
package com.selvario.kou.adam;

final class Audio567235_TrackInfoCallback implements InfoCallback {
	final Audio567235 audio;
	final AudioItem item;

	Audio567235_TrackInfoCallback(final Audio567235 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoDisplay();
		this.audio.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if(result != null) {
			this.audio.trackInfoArtist = result.artist;
			this.audio.trackInfoAlbum = result.album;
			this.audio.trackInfoYear = result.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// The shoutcast field is blanked on both paths.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoDisplay();
		this.audio.showingTrackInfo = true;
		// Preparation comes after the fields are set, the reverse of the fallback's order.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
