package com.selvario.kou.adam;

/**
 * Opens the track info dialog with only the item's title and description, all other fields
 * cleared.
 */
final class Audio567246_TrackInfoFallback implements Runnable {
  final Audio567246 this$0;
  final AudioItem val$item;

  Audio567246_TrackInfoFallback(Audio567246 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoDisplay();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
