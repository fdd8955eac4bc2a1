/*
 * Runnable run when a track info lookup fails: dialog 3 is removed from the activity, then a long
 * toast shows the unable_to_get_track_info message.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567248_TrackInfoFailure implements Runnable {
    final Audio567248 activity;

    Audio567248_TrackInfoFailure(Audio567248 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
