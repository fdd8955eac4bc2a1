/*
 * Runnable that opens dialog 2 on the activity with only the item's title and description, leaving
 * artist, album, year and shoutcast empty, after removing dialog 3.
 */
package com.selvario.kou.adam;

final class Audio567246_TrackInfoFallback implements Runnable {
  final Audio567246 activity;
  final AudioItem item;

  Audio567246_TrackInfoFallback(Audio567246 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoDisplay();
    // prepareTrackInfoDialog runs before the fields are assigned here, whereas
    // Audio567246_TrackInfoCallback calls it after them.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
