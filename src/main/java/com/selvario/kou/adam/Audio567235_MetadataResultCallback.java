/*
 * Passes a metadata fetch result for one audio item to the screen's showTrackInfo, or records a
 * failing URL on the screen.
 */
package com.selvario.kou.adam;

final class Audio567235_MetadataResultCallback implements MetadataFetchTask.DownloadListener {
	final Audio567235 audio;
	final AudioItem item;

	Audio567235_MetadataResultCallback(final Audio567235 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only no-connection and no-metadata errors set lastBadUrl; any other error code leaves it
		// unchanged.
		switch(errorCode) {
			case MetadataFetchTask.NO_CONNECTION:
			case MetadataFetchTask.NO_METADATA: {
				this.audio.lastBadUrl = url;
			}
			break;
		}
	}
}
