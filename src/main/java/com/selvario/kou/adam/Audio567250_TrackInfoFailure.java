package com.selvario.kou.adam;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio567250_TrackInfoFailure implements Runnable {
    final Audio567250 outer;
    
    Audio567250_TrackInfoFailure(Audio567250 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, com.selvario.kou.adam.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
