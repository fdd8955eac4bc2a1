/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567237_TrackInfoFailure implements Runnable
{
	final Audio567237 owner;
	
	Audio567237_TrackInfoFailure(Audio567237 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	};
}
