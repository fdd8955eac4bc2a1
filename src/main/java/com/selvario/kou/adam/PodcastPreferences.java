package com.selvario.kou.adam;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the app's default preferences. */
public class PodcastPreferences {

   public static PlayerType getPlayerType(Context context) {
      // STREAM is used when unset; a stored string naming no PlayerType makes valueOf throw
      // IllegalArgumentException.
      return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
   }
}
