/*
 * Routes a metadata fetch outcome for one item back to its Audio567236 screen, which gets either
 * the result or the failing URL.
 */
package com.selvario.kou.adam;

final class Audio567236_MetadataResultCallback implements
		MetadataFetchTask.DownloadListener {
final Audio567236 owner;
final AudioItem item;

Audio567236_MetadataResultCallback(final Audio567236 screen, final AudioItem item) {
	super();
	owner = screen;
	this.item = item;
}

@Override
public final void onError(final String failingUrl, final int errorCode) {
	// Other error codes are ignored, and lastBadUrl keeps its earlier value.
	if ((errorCode == MetadataFetchTask.NO_CONNECTION) || (errorCode == MetadataFetchTask.NO_METADATA)) {
		owner.lastBadUrl = failingUrl;
	}
}

@Override
public final void onResult(final StreamMetadata result) {
	owner.showTrackInfo(item, result);
}
}
