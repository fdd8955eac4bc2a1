package com.selvario.kou.adam;

final class Audio567237$17 implements ExpandCallback
{
	final Audio567237 owner;
	final AudioItem item;
	
	Audio567237$17(Audio567237 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * A null result still opens the info dialog, with artist, album and year left blank.
	 */
	@Override
	public final void onTrackDetails(ExpandResult csr)
	{
		// The progress dialog comes down first, before the info dialog opens.
		owner.removeDialog(3);
		Audio567237.access$5300(owner);

		owner.trackInfoTitle = item.title;
		if (csr != null) 
		{
			owner.trackInfoArtist = csr.artist;
			owner.trackInfoAlbum = csr.album;
			owner.trackInfoYear = csr.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio567237.access$5100(owner);

		// Flag set before showDialog so the dialog's creation can see it.
		owner.showingTrackInfo = true;
		Audio567237.access$5500(owner);
		owner.showDialog(2);
	}
}
