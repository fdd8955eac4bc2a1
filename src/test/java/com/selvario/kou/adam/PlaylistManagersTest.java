/*
 * Runs the same expand, load, save, error and cancel checks on every screen's playlist manager,
 * finding each class by reflection from the screen number in MANAGERS. The managers name their
 * static status, busy and playlist accessors differently, so each row lists those names, and
 * call() invokes the static method that matches the name and argument count. use() makes a row
 * current and registers a receiver for its broadcasts. heardNames() turns what arrived into a
 * string such as "PLAYLIST_NOT_LOADED(STALE)". Each intent goes through startService and
 * AppHost.drain, so the real service handles it.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of every screen's playlist manager, each run through the real service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

   /** Screen number and the manager's own names: status, busy, saving, shared playlist. */
   private static final String[][] MANAGERS = {
      {"567231", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist"},
      {"567232", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist"},
      {"567234", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist"},
      {"567235", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist"},
      {"567236", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist"},
      {"567237", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "SharedPlaylist"},
      {"567246", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist"},
      {"567248", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "LoadedPlaylist"},
      {"567249", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "LoadedPlaylist"},
      {"567250", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "SharedPlaylist"},
      {"567253", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist"},
   };
   /**
    * Extras share this prefix across all managers, while actions and broadcasts carry the screen
    * number in prefix().
    */
   private static final String EXTRA = "com.selvario.kou.adam.PlaylistManager.extra.";

   private final AppHost host = new AppHost();
   private final List<Intent> heard = new ArrayList<>();
   /**
    * The current MANAGERS row, set by use() and read by every helper below.
    */
   private String[] m;

   private void use(String[] manager) {
      m = manager;
      heard.clear();
      IntentFilter filter = new IntentFilter();
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The five broadcasts a manager sends, each under its own screen's prefix.
      for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
         filter.addAction(prefix() + "broadcast." + b);
      }
      LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
         @Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
      }, filter);
   }

   private String prefix() {
      return "com.selvario.kou.adam.Audio" + m[0] + ".PlaylistManager.";
   }

   private String file() {
      return "Audio" + m[0] + "_playlist.json";
   }

   private Class<?> type() throws Exception {
      return Class.forName("com.selvario.kou.adam.Audio" + m[0] + "_PlaylistManager");
   }

   private Object call(String name, Object... args) throws Exception {
      // Takes the first declared method whose name and parameter count match; invoking it with a
      // null receiver requires it to be static.
      for (Method method : type().getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            return method.invoke(null, args);
         }
      }
      throw new AssertionError(m[0] + " has no " + name);
   }

   private PlaylistStatus status() throws Exception {
      return (PlaylistStatus) call(m[1], host.app);
   }

   private Playlist shared() throws Exception {
      // For example, a row ending in "CurrentPlaylist" calls getCurrentPlaylist().
      return (Playlist) call("get" + m[4]);
   }

   /** A screen's empty list of its own, as the screens set it before EXPAND. */
   private void setPlaceholder() throws Exception {
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
      builder.id = "Audio" + m[0];
      call("set" + m[4], builder.build());
   }

   private int array(String kind) throws Exception {
      // Reads the R.array field by name, for example Audio567231_track_titles.
      return R.array.class.getField("Audio" + m[0] + "_track_" + kind).getInt(null);
   }

   private Intent intent(String action) throws Exception {
      Intent intent = new Intent(prefix() + "action." + action, null, host.app, type());
      intent.putExtra(EXTRA + "FILENAME", file());
      if (action.equals("EXPAND")) {
         intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
         intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
         intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
         intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
         // EXPAND carries the four resource ids and asks for a save afterwards, so a single run
         // yields both EXPANDED and SAVED.
         intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      }
      return intent;
   }

   private void run(Intent intent) {
      host.app.startService(intent);
      host.drain();
   }

   private String heardNames() {
      StringBuilder s = new StringBuilder();
      for (Intent i : heard) {
         // Strips the prefix and "broadcast.", so the text is, for example,
         // "PLAYLIST_NOT_LOADED(NOT_FOUND) " when a STATUS extra is present.
         s.append(i.getAction().substring(prefix().length() + "broadcast.".length()));
         String status = i.getStringExtra(EXTRA + "STATUS");
         s.append(status == null ? " " : "(" + status + ") ");
      }
      // trim() drops the trailing space left after the last name.
      return s.toString().trim();
   }

   @Test
   public void expandBuildsTheScreenListWithTheM3uTracksAndSavesIt() throws Exception {
      for (String[] manager : MANAGERS) {
         use(manager);
         // Deletes the file so that the existence check below proves this expand saved it.
         host.app.deleteFile(file());
         setPlaceholder();
         // The player is playing the screen's list, so it takes the expanded one.
         AudioService audio = host.service(AudioService.class);
         audio.setPlaylist(shared());
         run(intent("EXPAND"));
         assertEquals(m[0], "PLAYLIST_EXPANDED PLAYLIST_SAVED", heardNames());
         assertEquals(m[0], PlaylistStatus.SAVED, status());
         Playlist list = shared();
         // The player holds the very object the manager now shares, not an equal copy.
         assertSame(m[0], list, audio.getPlaylist());
         String[] titles = host.app.getResources().getStringArray(array("titles"));
         String[] descriptions = host.app.getResources().getStringArray(array("descriptions"));
         assertEquals(m[0], "Audio" + m[0], list.id);
         assertEquals(4, list.size());
         assertEquals(m[0] + "_3.ogg", list.getUrl(2));
         // The third title is expected to be the first resource title with " 1" replaced by " 3".
         assertEquals(titles[0].replace(" 1", " 3"), list.getItem(2).title);
         assertEquals(descriptions[2], list.getItem(2).description);
         assertEquals(AudioItem.TrackType.FILE, list.getItem(2).trackType);
         assertTrue(list.getItem(3).trackType.isLive());
         assertTrue(host.app.getFileStreamPath(file()).exists());
      }
   }

   @Test
   public void loadReadsAFreshFileAndSaveWritesTheSharedList() throws Exception {
      for (String[] manager : MANAGERS) {
         use(manager);
         setPlaceholder();
         run(intent("EXPAND"));
         heard.clear();
         // The cast passes one null argument instead of a null varargs array, so the shared list
         // is cleared and LOAD has to fill it from the file.
         call("set" + m[4], (Object) null);
         Intent load = intent("LOAD");
         // A maximum age of 86400000 ms, or 24 hours; the file that EXPAND just wrote is well
         // within it.
         load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
         run(load);
         assertEquals(m[0], "PLAYLIST_LOADED", heardNames());
         assertEquals(m[0], PlaylistStatus.FRESH, status());
         assertEquals(m[0], "Audio" + m[0], heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
         assertEquals(m[0] + "_3.ogg", shared().getUrl(2));

         heard.clear();
         // Deletes the file so that SAVE has to write it again.
         host.app.deleteFile(file());
         run(intent("SAVE"));
         assertEquals(m[0], "PLAYLIST_SAVED", heardNames());
         assertEquals(m[0], PlaylistStatus.SAVED, status());
         assertTrue(host.app.getFileStreamPath(file()).exists());
      }
   }

   @Test
   public void loadReportsAMissingOrStaleFile() throws Exception {
      for (String[] manager : MANAGERS) {
         use(manager);
         host.app.deleteFile(file());
         run(intent("LOAD"));
         assertEquals(m[0], "PLAYLIST_NOT_LOADED(NOT_FOUND)", heardNames());

         setPlaceholder();
         new Playlist.PlaylistLoader(shared()).save(host.app, file());
         JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(host.app.getFileStreamPath(file()).toPath()), "UTF-8"));
         // Backdates the timestamp by 25 hours, one hour past the 24-hour maximum, so the load
         // reports STALE.
         json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
         try (FileOutputStream out = host.app.openFileOutput(file(), 0)) {
            out.write(json.toString().getBytes("UTF-8"));
         }
         heard.clear();
         Intent load = intent("LOAD");
         load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
         run(load);
         assertEquals(m[0], "PLAYLIST_NOT_LOADED(STALE)", heardNames());
         assertEquals(m[0], PlaylistStatus.STALE, status());
      }
   }

   @Test
   public void errorsAreBroadcastWithTheirStatus() throws Exception {
      for (String[] manager : MANAGERS) {
         use(manager);
         // Content that is not a playlist makes the first LOAD fail with ERROR_LOADING.
         try (FileOutputStream out = host.app.openFileOutput(file(), 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
         }
         run(intent("LOAD"));
         // With no shared list, EXPAND and then SAVE both fail.
         call("set" + m[4], (Object) null);
         run(intent("EXPAND"));
         run(intent("SAVE"));
         Intent load = intent("LOAD");
         // A LOAD with no FILENAME also fails, so the status ends at ERROR_LOADING.
         load.removeExtra(EXTRA + "FILENAME");
         run(load);
         assertEquals(m[0], "PLAYLIST_NOT_LOADED(ERROR_LOADING) ERROR(ERROR_EXPANDING) ERROR(ERROR_SAVING) ERROR(ERROR_LOADING)", heardNames());
         assertEquals(m[0], PlaylistStatus.ERROR_LOADING, status());
      }
   }

   @Test
   public void cancelStopsARunningExpandAndLaterWork() throws Exception {
      for (String[] manager : MANAGERS) {
         use(manager);
         // A hosted instance, so the hook can hand the cancel straight to its onStartCommand.
         final Object service = host.service(type().asSubclass(android.app.Service.class));
         final Intent cancel = new Intent(prefix() + "action.CANCEL", null, host.app, type());
         final boolean[] seen = new boolean[4];
         // The expander opens the .m3u asset mid-expansion: the cancel arrives right then, and the
         // status is read back while expanding.
         ContextWrapper hook = new ContextWrapper(host.app) {
            @Override public AssetManager getAssets() {
               try {
                  // The four readings are taken while expansion is underway, and each is expected
                  // to be true.
                  seen[0] = status() == PlaylistStatus.EXPANDING;
                  seen[1] = (Boolean) call("isExpanding", host.app);
                  seen[2] = (Boolean) call(m[2], host.app);
                  seen[3] = (Boolean) call(m[3], host.app);
               } catch (Exception e) {
                  throw new AssertionError(e);
               }
               ((android.app.Service) service).onStartCommand(cancel, 0, 99);
               return super.getAssets();
            }
         };
         setPlaceholder();
         // A builder made over a wrapper whose application context is the hook; the seen flags
         // checked below show that expansion then reached the hook's getAssets.
         new Playlist.PlaylistBuilder(new ContextWrapper(host.app) {
            @Override public Context getApplicationContext() { return hook; }
         });
         Playlist before = shared();
         run(intent("EXPAND"));
         assertTrue(m[0], seen[0] && seen[1] && seen[2] && seen[3]);
         assertEquals(m[0], PlaylistStatus.CANCELLED_EXPANDING, status());
         assertEquals(m[0], "ERROR(CANCELLED_EXPANDING)", heardNames());
         // The cancelled expand leaves the shared list equal to the one before it.
         assertEquals(m[0], before, shared());
         // The manager no longer reports itself busy after the cancel.
         assertFalse(m[0], (Boolean) call(m[2], host.app));

         heard.clear();
         // After the cancel, both a later LOAD and a later EXPAND are refused with a cancelled
         // status.
         run(intent("LOAD"));
         assertEquals(m[0], "ERROR(CANCELLED_LOADING)", heardNames());
         heard.clear();
         run(intent("EXPAND"));
         assertEquals(m[0], "ERROR(CANCELLED_EXPANDING)", heardNames());
         // Builds one over the plain application context again before moving on to the next
         // manager.
         new Playlist.PlaylistBuilder(host.app);
      }
   }
}
