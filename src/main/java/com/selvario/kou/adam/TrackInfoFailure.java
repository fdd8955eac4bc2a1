package com.selvario.kou.adam;

import android.widget.Toast;

/* TrackInfoFailure.java
 *
 *    Shows a message when the track info could not be retrieved.
 */
final class TrackInfoFailure implements Runnable
{
    final Audio567249 activity;

    TrackInfoFailure(Audio567249 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 without opening dialog 2; only a long toast is shown.
        activity.removeDialog(3);
        Toast toast = Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
