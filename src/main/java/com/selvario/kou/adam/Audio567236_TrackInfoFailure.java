/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the screen
 * as its context.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567236_TrackInfoFailure implements Runnable {
final Audio567236 owner;

Audio567236_TrackInfoFailure(final Audio567236 screen) {
	super();
	owner = screen;
}

@Override
public final void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
}
}
