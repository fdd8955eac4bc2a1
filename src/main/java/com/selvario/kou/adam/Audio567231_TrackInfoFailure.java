package com.selvario.kou.adam;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be had.
 */
final class Audio567231_TrackInfoFailure
    implements Runnable
{
    final Audio567231 audio;

    Audio567231_TrackInfoFailure(Audio567231 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
