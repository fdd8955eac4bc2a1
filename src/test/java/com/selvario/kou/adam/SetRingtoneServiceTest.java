/*
 * Drives SetRingtoneService one request at a time and checks its outcome both through the local
 * broadcast it sends back and through the system default sound it changes. setUp records the
 * action of every reply, and start delivers one request and lets that reply arrive. One test sets
 * each sound type from a bundled asset or a served URL and compares the stored bytes; the other
 * shows that an unreadable track leaves the defaults and the media store untouched.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

   /**
    * Shared by the service's action names and its extra keys.
    */
   private static final String PREFIX = "com.selvario.kou.adam.SetRingtoneService.";
   private final Application app = RuntimeEnvironment.getApplication();
   private final List<String> replies = new ArrayList<>();

   @Before
   public void setUp() {
      // Only these two reply actions are recorded, so replies gains one entry per handled request.
      IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
      filter.addAction(PREFIX + "ERROR");
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override public void onReceive(Context context, Intent intent) { replies.add(intent.getAction()); }
      }, filter);
   }

   /** Starts the service as a screen's setRingtone does and delivers its reply. */
   private void start(String url, int type) {
      AudioItem item = new AudioItem();
      item.title = "Tone";
      item.url = url;
      Intent intent = new Intent(app, SetRingtoneService.class);
      intent.putExtra(PREFIX + "AUDIO_ITEM", item);
      intent.putExtra(PREFIX + "AUDIO_FOLDER", "music");
      intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
      // onHandleIntent is called directly so the work runs on the test thread; the idle that
      // follows delivers the reply, since local broadcasts are dispatched on the main looper.
      Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void eachTypeBecomesTheDefaultSoundOfItsTrack() throws Exception {
      byte[] track = app.getAssets().open("music/567231_1.ogg").readAllBytes();
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/tone.ogg", exchange -> {
         exchange.sendResponseHeaders(200, track.length);
         exchange.getResponseBody().write(track);
         exchange.close();
      });
      server.start();
      try {
         String remote = "http://localhost:" + server.getAddress().getPort() + "/tone.ogg";
         // Ringtone and alarm come from the bundled asset by name and the notification from the
         // server, so both sources must end in the same stored bytes.
         Object[][] cases = {
               { RingtoneManager.TYPE_RINGTONE, "567231_1.ogg" },
               { RingtoneManager.TYPE_NOTIFICATION, remote },
               { RingtoneManager.TYPE_ALARM, "567231_1.ogg" } };
         for (Object[] c : cases) {
            int type = (Integer) c[0];
            start((String) c[1], type);
            // Only the newest reply belongs to this case; earlier cases left theirs in the list.
            assertEquals(PREFIX + "RINGTONE_SET", replies.get(replies.size() - 1));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // Reading through the new default uri shows the track's bytes were stored there, not
            // only that the uri changed.
            assertArrayEquals(track, app.getContentResolver().openInputStream(sound).readAllBytes());
         }
      } finally {
         server.stop(0);
      }
   }

   @Test
   public void unreadableTrackBroadcastsErrorAndChangesNothing() {
      Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
      start("missing.ogg", RingtoneManager.TYPE_RINGTONE);
      assertEquals(PREFIX + "ERROR", replies.get(0));
      assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
      // The failed attempt must not leave an audio row behind in the media store.
      try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
         assertEquals(0, rows.getCount());
      }
   }
}
