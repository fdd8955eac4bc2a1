/*
 * Passes a MetadataFetchTask outcome to its Audio567237 owner: a result goes to showTrackInfo for
 * the stored item, and an error may record the URL.
 */
package com.selvario.kou.adam;

final class Audio567237_MetadataResultCallback implements MetadataFetchTask.DownloadListener
{
	final Audio567237 owner;
	final AudioItem item;
	
	Audio567237_MetadataResultCallback(Audio567237 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorType)
	{
		// Only NO_METADATA and NO_CONNECTION store the URL in lastBadUrl; any other code leaves it
		// unchanged.
		switch (errorType)
		{
		case MetadataFetchTask.NO_METADATA:
		case MetadataFetchTask.NO_CONNECTION:
		    owner.lastBadUrl = url;
		    break;
		}
	}
}
