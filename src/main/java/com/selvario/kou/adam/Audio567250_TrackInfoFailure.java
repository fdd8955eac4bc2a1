/*
 * Runnable for a failed lookup: it removes dialog 3 on the Audio567250 activity and shows the
 * unable_to_get_track_info text in a long toast.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567250_TrackInfoFailure implements Runnable {
    final Audio567250 audio;
    
    Audio567250_TrackInfoFailure(Audio567250 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
