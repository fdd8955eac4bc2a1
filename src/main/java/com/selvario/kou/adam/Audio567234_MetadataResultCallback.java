package com.selvario.kou.adam;

/**
 * Forwards metadata results to the activity for one item, and keeps the url only for error
 * codes NO_CONNECTION and NO_METADATA.
 */
final class Audio567234_MetadataResultCallback implements MetadataFetchTask.DownloadListener {
    final Audio567234 audio;
    final AudioItem item;
    
    Audio567234_MetadataResultCallback(Audio567234 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
	
    @Override
    public final void onResult(StreamMetadata metadata) {
    	// Every result goes straight to the activity; this callback keeps no state of its own.
    	audio.showTrackInfo(item, metadata);
    }
	
    /**
     * onError neither closes dialog 3 nor shows anything; it only records the url for the two
     * codes below.
     */
    @Override
    public final void onError(String url, int statusCode) {
    	switch (statusCode) {
	    	case MetadataFetchTask.NO_CONNECTION:
	    	case MetadataFetchTask.NO_METADATA:
	    		// Other status codes leave lastBadUrl untouched, so it keeps the url from the
	    		// most recent NO_CONNECTION or NO_METADATA failure.
	    		audio.lastBadUrl = url;
	    		break;
    	}
    }
}
