/*
 * Runnable for a failed track info lookup: removes dialog 3 on the activity and shows a long toast
 * with the unable_to_get_track_info text.
 */
package com.selvario.kou.adam;

import android.widget.Toast;

final class Audio567246_TrackInfoFailure implements Runnable {
  final Audio567246 activity;

  Audio567246_TrackInfoFailure(Audio567246 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
