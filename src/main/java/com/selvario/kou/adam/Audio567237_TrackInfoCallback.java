/*
 * Receives a TrackInfo lookup for one item, copies it with the item's title and description into
 * the owner's track info fields, sets showingTrackInfo, then shows dialog 2 after removing dialog
 * 3.
 */
package com.selvario.kou.adam;

final class Audio567237_TrackInfoCallback implements InfoCallback
{
	final Audio567237 owner;
	final AudioItem item;
	
	Audio567237_TrackInfoCallback(Audio567237 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoDisplay();

		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (result != null) 
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
