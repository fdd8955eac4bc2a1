package com.selvario.kou.adam;

/**
 * Shows the track dialog with only the item's own title and description, clearing every looked-up
 * field.
 */
final class Audio567248_TrackInfoFallback implements Runnable {
    final /* synthetic */ Audio567248 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio567248_TrackInfoFallback(Audio567248 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoDisplay();
        this.this$0.prepareTrackInfoDialog();
        // The dialog is prepared before the fields here, unlike the callback in
        // Audio567248_TrackInfoCallback.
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
