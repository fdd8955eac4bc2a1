package com.selvario.kou.adam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: adds a row for it to the
 * media store in the Ringtones, Notifications or Alarms folder, writes the track (an asset of the
 * playlist's folder or a remote file) through that row and sets it with RingtoneManager. Replies
 * RINGTONE_SET, or ERROR when the track could not be read or written (its row is then deleted), by
 * local broadcast.
 */
public class SetRingtoneService extends IntentService {

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM");
      String folder = intent.getStringExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER");
      // Falls back to the ringtone type when the extra is missing.
      int type = intent.getIntExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      String action = "com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET";
      try {
         setSound(item, folder, type);
      } catch (IOException e) {
         e.printStackTrace();
         // Only IOException becomes ERROR; any other exception escapes without a broadcast.
         action = "com.selvario.kou.adam.SetRingtoneService.ERROR";
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
   }

   private void setSound(AudioItem item, String folder, int type) throws IOException {
      // Any type other than notification or alarm goes to the Ringtones folder.
      String directory = Environment.DIRECTORY_RINGTONES;
      String column = MediaStore.Audio.Media.IS_RINGTONE;
      if (type == RingtoneManager.TYPE_NOTIFICATION) {
         directory = Environment.DIRECTORY_NOTIFICATIONS;
         column = MediaStore.Audio.Media.IS_NOTIFICATION;
      } else if (type == RingtoneManager.TYPE_ALARM) {
         directory = Environment.DIRECTORY_ALARMS;
         column = MediaStore.Audio.Media.IS_ALARM;
      }

      String name = Uri.parse(item.url).getLastPathSegment();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
      // RELATIVE_PATH exists only from Android 10 (API 29).
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      values.put(column, true);
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      // insert returns null when the store refuses the row.
      if (uri == null) {
         throw new IOException("The media store did not take " + name);
      }
      try {
         // Assets are looked up under the playlist's folder; anything else is fetched from its
         // URL.
         InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
         try {
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
               byte[] buffer = new byte[8192];
               int count;
               while ((count = in.read(buffer)) != -1) {
                  out.write(buffer, 0, count);
               }
            } finally {
               out.close();
            }
         } finally {
            in.close();
         }
      } catch (IOException e) {
         // Removes the row so a partial file is not left in the media store, then rethrows so the
         // caller replies ERROR.
         getContentResolver().delete(uri, null, null);
         throw e;
      }
      // Needs the WRITE_SETTINGS permission; without it a SecurityException is thrown, which is
      // not caught here.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
   }
}
