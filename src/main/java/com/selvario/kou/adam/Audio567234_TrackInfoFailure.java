/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be got.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567234_TrackInfoFailure implements Runnable {
    final Audio567234 audio;

    Audio567234_TrackInfoFailure(Audio567234 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
    }
}
