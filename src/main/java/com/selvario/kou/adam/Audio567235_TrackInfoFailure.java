/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the screen
 * as the toast's context.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567235_TrackInfoFailure implements Runnable {
	final Audio567235 audio;

	Audio567235_TrackInfoFailure(final Audio567235 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
