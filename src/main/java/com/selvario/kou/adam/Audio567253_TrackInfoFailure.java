/*
 * Run when track info cannot be fetched: removes dialog 3 and shows a long toast saying so.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567253_TrackInfoFailure
        implements Runnable {

    final Audio567253 audio;		// the enclosing activity

    Audio567253_TrackInfoFailure(Audio567253 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
