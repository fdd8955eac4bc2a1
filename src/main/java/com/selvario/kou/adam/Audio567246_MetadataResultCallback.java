package com.selvario.kou.adam;

/**
 * Load callback tied to one item of the activity; results are passed back to it.
 */
final class Audio567246_MetadataResultCallback implements MetadataFetchTask.DownloadListener {
  final Audio567246 this$0;
  final AudioItem val$item;

  Audio567246_MetadataResultCallback(Audio567246 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onResult(StreamMetadata result) {
    this.this$0.showTrackInfoDialog(this.val$item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the url; other errors are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadUrl = url;
  }
}
