/*
 * Handles a TrackInfo lookup for one item on the Audio567246 activity: dismisses dialog 3, fills
 * the track info fields from the result and the item, sets showingTrackInfo and opens dialog 2.
 */
package com.selvario.kou.adam;

final class Audio567246_TrackInfoCallback implements InfoCallback {
  final Audio567246 activity;
  final AudioItem item;

  Audio567246_TrackInfoCallback(Audio567246 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoDisplay();
    this.activity.trackInfoTitle = this.item.title;
    // With a null result artist, album and year become empty strings, so the dialog still opens
    // with the item's title and description.
    if (result != null) {
      this.activity.trackInfoArtist = result.artist;
      this.activity.trackInfoAlbum = result.album;
      this.activity.trackInfoYear = result.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
