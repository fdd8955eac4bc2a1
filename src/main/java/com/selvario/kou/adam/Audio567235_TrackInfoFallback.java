/*
 * Shows the track-info dialog for one item with only its title and description, blanking artist,
 * album, year and shoutcast, after removing dialog 3.
 */
package com.selvario.kou.adam;

final class Audio567235_TrackInfoFallback implements Runnable {
	final Audio567235 audio;
	final AudioItem item;

	Audio567235_TrackInfoFallback(final Audio567235 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoDisplay();
		// Preparation happens here before the fields are assigned, the reverse of the order in the
		// lookup callback.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoDisplay();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
