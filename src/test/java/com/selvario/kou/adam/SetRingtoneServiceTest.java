package com.selvario.kou.adam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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

   /** Test stand-in for the media store's provider: keeps the inserted rows, answers their MIME type. */
   public static class MediaStandIn extends ContentProvider {
      final List<ContentValues> rows = new ArrayList<>();

      ContentValues row(Uri uri) {
         return rows.get((int) ContentUris.parseId(uri) - 1);
      }

      @Override public boolean onCreate() { return true; }
      @Override public Uri insert(Uri uri, ContentValues values) {
         rows.add(values);
         return ContentUris.withAppendedId(uri, rows.size());
      }
      @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
      @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
      @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
      @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
   }

   private static final String PREFIX = "com.selvario.kou.adam.SetRingtoneService.";
   private final Application app = RuntimeEnvironment.getApplication();
   private final List<String> replies = new ArrayList<>();
   private MediaStandIn media;

   @Before
   public void setUp() {
      media = Robolectric.buildContentProvider(MediaStandIn.class).create(MediaStore.AUTHORITY).get();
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
      Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void eachTypeBecomesTheDefaultSoundOfItsCopiedTrack() throws Exception {
      InputStream in = app.getAssets().open("music/567231_1.ogg");
      byte[] track = new byte[in.available()];
      in.read(track);
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/tone.ogg", exchange -> {
         exchange.sendResponseHeaders(200, track.length);
         exchange.getResponseBody().write(track);
         exchange.close();
      });
      server.start();
      try {
         String remote = "http://localhost:" + server.getAddress().getPort() + "/tone.ogg";
         Object[][] cases = {
               { RingtoneManager.TYPE_RINGTONE, "567231_1.ogg", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE },
               { RingtoneManager.TYPE_NOTIFICATION, remote, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION },
               { RingtoneManager.TYPE_ALARM, "567231_1.ogg", Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM } };
         for (Object[] c : cases) {
            int type = (Integer) c[0];
            start((String) c[1], type);
            assertEquals(PREFIX + "RINGTONE_SET", replies.get(replies.size() - 1));
            ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
            File copy = new File(Environment.getExternalStoragePublicDirectory((String) c[2]), Uri.parse((String) c[1]).getLastPathSegment());
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean((String) c[3]));
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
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
      assertTrue(media.rows.isEmpty());
      assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "missing.ogg").exists());
   }
}
