package com.selvario.kou.adam;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be had.
 */
final class Audio567231_TrackInfoFailure
    implements Runnable
{
    final Audio567231 this$0;

    Audio567231_TrackInfoFailure(Audio567231 audio567231userinterface)
    {
        this$0 = audio567231userinterface;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
