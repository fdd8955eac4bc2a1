package com.selvario.kou.adam;

/**
 * Shows the track info dialog once expansion finishes, with or without a result.
 */
final class Audio567246_TrackInfoCallback implements InfoCallback {
  final Audio567246 this$0;
  final AudioItem val$item;

  Audio567246_TrackInfoCallback(Audio567246 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoDisplay();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (result != null) {
      this.this$0.trackInfoArtist = result.artist;
      this.this$0.trackInfoAlbum = result.album;
      this.this$0.trackInfoYear = result.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
