/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description;
 * artist, album, year and shoutcast are all set empty.
 */
package com.selvario.kou.adam;

final class Audio567237_TrackInfoFallback implements Runnable
{
	final Audio567237 owner;
	final AudioItem item;
	
	Audio567237_TrackInfoFallback(Audio567237 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoDisplay();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	};
}
