/*
 * Passes a MetadataFetchTask outcome back to the Audio567246 activity: a result goes to
 * showTrackInfo with the item given at construction, and the two listed error codes record the
 * failing URL in lastBadUrl.
 */
package com.selvario.kou.adam;

final class Audio567246_MetadataResultCallback implements MetadataFetchTask.DownloadListener {
  final Audio567246 activity;
  final AudioItem item;

  Audio567246_MetadataResultCallback(Audio567246 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result) {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes NO_CONNECTION and NO_METADATA record the url; other errors are ignored.
    if ((code == MetadataFetchTask.NO_CONNECTION) || (code == MetadataFetchTask.NO_METADATA))
      this.activity.lastBadUrl = url;
  }
}
