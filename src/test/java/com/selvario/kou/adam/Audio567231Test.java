package com.selvario.kou.adam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

@RunWith(RobolectricTestRunner.class)
public class Audio567231Test {

   /**
    * JUnit makes a new instance for each test, so each test gets a fresh host, which clears the
    * broadcast manager and data sources left by earlier tests.
    */
   private final AppHost host = new AppHost();
   /**
    * This is the instance whose binder the screens get, so its state is what the screen's buttons
    * act on.
    */
   private final AudioService player = host.service(AudioService.class);
   private HttpServer server;

   @After
   public void tearDown() {
      // Only the stream test starts a server; stopping it frees the fixed port for the next test.
      if (server != null) {
         server.stop(0);
      }
   }

   private Audio567231 open() {
      return host.openFromHome(Audio567231.class);
   }

   private View row(Audio567231 screen, int position) {
      // Scrolling and then idling the main looper lays the row out; without that,
      // findViewHolderForAdapterPosition returns null for a row not yet bound, and the next line
      // throws.
      screen.recyclerView.scrollToPosition(position);
      shadowOf(Looper.getMainLooper()).idle();
      return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
   }

   private void click(Activity screen, int id) {
      // Draining after the click lets the services started by the tap run and their results reach
      // the screen before the test asserts.
      screen.findViewById(id).performClick();
      host.drain();
   }

   private static String text(Object view) {
      return ((TextView) view).getText().toString();
   }

   /** Long-presses a row and picks the entry of its context menu. */
   private void rowMenu(Audio567231 screen, int position, int entry) {
      row(screen, position).performLongClick();
      // The long press shows the context menu as the latest AlertDialog.
      ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      for (int i = 0; i < list.getCount(); i++) {
         // Entries are matched by text against the string resource; when no entry matches, nothing
         // is clicked and nothing fails here.
         if (list.getAdapter().getItem(i).toString().equals(screen.getString(entry))) {
            // A null view is enough, since the click reaches the list's item listener by position.
            list.performItemClick(null, i, i);
         }
      }
   }

   private static <T extends View> T find(View view, Class<T> type) {
      // The search is depth-first: it checks the view itself, then its children in order, and
      // returns the first view of the type, or null when there is none.
      if (type.isInstance(view)) {
         return type.cast(view);
      }
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         T found = find(((ViewGroup) view).getChildAt(i), type);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   /** The options menu of the screen's action bar. */
   private static Menu menu(Activity screen) {
      // This throws NullPointerException when the decor holds no ActionMenuView.
      return find(screen.getWindow().getDecorView(), ActionMenuView.class).getMenu();
   }

   private void press(int button) {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
      // Only the main looper is idled, not drain; the callers check the next dialog or started
      // activity, and they drain by themselves after the permission result.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void choose(Activity screen, int id) {
      menu(screen).performIdentifierAction(id, 0);
      // Unlike press, this drains afterwards, so any service work the menu entry starts has
      // finished before the asserts.
      host.drain();
   }

   private Audio567231 resumedScreen() {
      // After recreate, the resumed screen is a new instance; this finds it among the resumed
      // activities, or returns null when none is an Audio567231.
      for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
         if (a instanceof Audio567231) {
            return (Audio567231) a;
         }
      }
      return null;
   }

   private void giveTags() throws Exception {
      DataSource source = host.assetSource("music/567231_1.ogg");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
   }

   @Test
   public void opensFromHomeWithItsExpandedPlaylistAndPlaysATappedRow() {
      Audio567231 screen = open();
      // The test expects four rows; row 3 is the live stream that the later stream and sound tests
      // use.
      assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
      assertEquals("Tones 3", text(row(screen, 2).findViewById(R.id.row_title)));
      assertEquals("A live stream on this machine", text(row(screen, 3).findViewById(R.id.row_description)));
      row(screen, 1).performClick();
      host.drain();
      assertTrue(player.isPlaying());
      assertEquals("Tones 2", text(screen.findViewById(R.id.track_title)));
      assertEquals("0:02", text(screen.findViewById(R.id.time_total)));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void pauseBlinksTheTimeUntilPlayResumesAndTheTimeFollowsPlayback() {
      Audio567231 screen = open();
      row(screen, 0).performClick();
      host.drain();
      // Advancing the main clock by one second is expected to move the time label to 0:01.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      assertEquals("0:01", text(screen.findViewById(R.id.time_current)));
      click(screen, R.id.pause);
      assertTrue(player.isPaused());
      View time = screen.findViewById(R.id.time_current);
      // While playback is paused, the label is expected to toggle every 500 ms: hidden after the
      // first half second, shown again after the next.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.INVISIBLE, time.getVisibility());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.VISIBLE, time.getVisibility());
      // Another 500 ms would hide the label again; pressing play must show it and keep it shown,
      // as the next half second checks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      click(screen, R.id.play);
      assertTrue(player.isPlaying());
      assertEquals(View.VISIBLE, time.getVisibility());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.VISIBLE, time.getVisibility());
   }

   @Test
   public void nextPreviousSeekAndStop() {
      Audio567231 screen = open();
      row(screen, 0).performClick();
      host.drain();
      click(screen, R.id.next);
      assertEquals("Tones 2", text(screen.findViewById(R.id.track_title)));
      click(screen, R.id.prev);
      assertEquals("Tones 1", text(screen.findViewById(R.id.track_title)));
      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // The listener is called as a user drag (fromUser true), so the screen seeks; 1500 ms shows
      // as 0:01 because whole seconds are truncated.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
      host.drain();
      assertTrue(player.getCurrentPosition() >= 1500);
      assertEquals("0:01", text(screen.findViewById(R.id.time_current)));
      // Stop comes from the options menu; the test expects the position, the title and the play
      // button all to reset.
      choose(screen, R.id.stop);
      assertTrue(player.isStopped());
      assertEquals("0:00", text(screen.findViewById(R.id.time_current)));
      assertEquals("", text(screen.findViewById(R.id.track_title)));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void shuffleAndRepeatByButtonAndMenuAreKeptWhenReopened() {
      Audio567231 screen = open();
      // Shuffle is turned on by the menu; then two indicator taps turn it off and on again, each
      // with its own toast.
      choose(screen, R.id.shuffle_mode_on);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
      click(screen, R.id.indicator_shuffle);
      assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
      click(screen, R.id.indicator_shuffle);
      assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      // One tap on the repeat indicator is expected to select repeating one track; the menu then
      // selects all tracks.
      click(screen, R.id.indicator_repeat);
      assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
      choose(screen, R.id.repeat_mode_all);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
      screen.finish();
      // The reopened screen is a new instance, and its menu must still show both modes as checked.
      Audio567231 again = open();
      assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
   }

   @Test
   public void sharesFromTheMenuAndFromTheRowMenu() {
      Audio567231 screen = open();
      row(screen, 0).performClick();
      host.drain();
      choose(screen, R.id.share);
      // The share from the options menu uses the playing track's title.
      Intent share = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertEquals("Listening to Tones 1", share.getStringExtra(Intent.EXTRA_TEXT));
      // Row 3 is the live stream; its share text is expected to carry the stream's address after
      // the title.
      rowMenu(screen, 3, R.string.audio_context_menu_share);
      assertEquals("Listening to Tones live http://localhost:8765/live",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void fileTrackInfoShowsProgressThenItsTagsAndDescription() throws Exception {
      giveTags();
      Audio567231 screen = open();
      rowMenu(screen, 0, R.string.audio_context_menu_track_info);
      // The latest dialog is the progress dialog until drain finishes the work handed on for the
      // tag read.
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      host.drain();
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Tones 1", text(info.findViewById(R.id.title_text)));
      assertEquals("Adam Tones", text(info.findViewById(R.id.artist_text)));
      assertEquals("Sines", text(info.findViewById(R.id.album_text)));
      assertEquals("2024", text(info.findViewById(R.id.year_text)));
      assertEquals("A short tone", text(info.findViewById(R.id.description_text)));
      // The stream figures view stays hidden for a file.
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
   }

   @Test
   public void streamTrackInfoShowsTheServersFiguresOrOnlyTheTitleWithoutThem() throws Exception {
      // The page is held in a one-element array because the handler can only capture an
      // effectively final local; this way it reads whatever page the test sets later.
      String[] page = {"<html><body>offline</body></html>"};
      // The fixed local port is the one that the live row's figure request reaches.
      server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
      server.createContext("/7.html", exchange -> {
         byte[] body = page[0].getBytes("UTF-8");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      Audio567231 screen = open();
      rowMenu(screen, 3, R.string.audio_context_menu_track_info);
      host.drain();
      Dialog info = ShadowDialog.getLatestDialog();
      assertEquals("Tones live", text(info.findViewById(R.id.title_text)));
      // The offline page carries no figures, so only the title is shown.
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      // Traced against the asserts below: the first field, 2, shows as listeners, the fifth, 3, as
      // unique listeners, and the last, Song A, follows the title after a blank line.
      page[0] = "<html><body>2,1,5,100,3,128,Song A</body></html>";
      // Robolectric prepares a managed dialog only when it creates it.
      screen.removeDialog(2);
      rowMenu(screen, 3, R.string.audio_context_menu_track_info);
      host.drain();
      info = ShadowDialog.getLatestDialog();
      assertEquals("Tones live\n\nSong A", text(info.findViewById(R.id.title_text)));
      assertTrue(text(info.findViewById(R.id.shoutcast_text)).startsWith("Stream is online\nListeners: 2 (3 unique)"));
   }

   private byte[] asset(String path) throws IOException {
      // The whole asset is read so it can be compared byte for byte with what the app stored.
      return host.app.getAssets().open(path).readAllBytes();
   }

   /** The bytes of the media row that is the default sound of that type. */
   private byte[] sound(int type) throws IOException {
      // This looks up the current default of that type and reads the content behind it, so the
      // check covers both the setting and the stored bytes.
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
      return host.app.getContentResolver().openInputStream(uri).readAllBytes();
   }

   @Test
   public void soundsGoThroughWriteSettingsAndStoragePermissionButNotForALiveStream() throws IOException {
      // Storage is mounted so that a save can happen, and write-settings is denied so the app asks
      // for it first.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
      shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
      // The rationale flag makes the app explain storage access in a dialog before it requests the
      // permission.
      shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
      Audio567231 screen = open();
      rowMenu(screen, 0, R.string.audio_context_menu_notification_sound);
      AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
      press(AlertDialog.BUTTON_POSITIVE);
      // The positive button is expected to open the system write-settings page for this package,
      // for a result.
      Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
      assertEquals("package:com.selvario.kou.adam", settings.getDataString());
      // The op is allowed before the result is delivered, so the check that follows sees the
      // setting granted and moves on to storage.
      shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
      ask = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.file_save_permission_request), shadowOf(ask).getMessage().toString());
      press(AlertDialog.BUTTON_POSITIVE);
      // Request code 2 is also the code that the result below is delivered with.
      assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Robolectric does not answer the request by itself, so the grant and the callback are both
      // done by hand.
      screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
      host.drain();
      // Row 0's file is expected to become the default notification sound, byte for byte.
      assertArrayEquals(asset("music/567231_1.ogg"), sound(RingtoneManager.TYPE_NOTIFICATION));
      // With both grants in place, no dialog is expected; the ringtone is set at once.
      rowMenu(screen, 1, R.string.audio_context_menu_ringtone);
      host.drain();
      assertArrayEquals(asset("music/567231_2.ogg"), sound(RingtoneManager.TYPE_RINGTONE));
      rowMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
      // A live stream cannot become a sound; the test expects only a toast.
      assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void refreshShowsProgressWhileThePlaylistIsExpandedAgain() {
      Audio567231 screen = open();
      // This is called without drain, so the refresh action view can be seen expanded while the
      // work is still pending.
      menu(screen).performIdentifierAction(R.id.refresh, 0);
      assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
      host.drain();
      assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
      // Once the work finishes, the test expects the saved status and the rows to be back.
      assertEquals(PlaylistStatus.SAVED, Audio567231_PlaylistManager.readStatus(screen));
      assertEquals("Tones 3", text(row(screen, 2).findViewById(R.id.row_title)));
   }

   @Test
   public void rotationKeepsPlaybackAndTheOpenTrackInfo() throws Exception {
      giveTags();
      Audio567231 screen = open();
      row(screen, 1).performClick();
      host.drain();
      rowMenu(screen, 0, R.string.audio_context_menu_track_info);
      host.drain();
      // recreate builds a new instance; the test expects the playing track and the pause button to
      // show again on it.
      screen.recreate();
      host.drain();
      Audio567231 rotated = resumedScreen();
      assertEquals("Tones 2", text(rotated.findViewById(R.id.track_title)));
      assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
      // Robolectric's showDialog keeps dialogs out of the saved state; the framework shows dialog 2 again.
      rotated.showDialog(2);
      // The tags read before the rotation are expected in the dialog shown again.
      assertEquals("Adam Tones", text(ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)));
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      // The screen is built directly rather than from home; it gets the same bind answers that
      // AppHost set up.
      ActivityController<Audio567231> controller = Robolectric.buildActivity(Audio567231.class).setup();
      host.drain();
      row(controller.get(), 0).performClick();
      host.drain();
      // The screen is left and then returned to; on return, the cache service should mark the
      // playing file as PLAYING, keyed by its file name.
      controller.pause().stop();
      host.drain();
      controller.restart().resume();
      host.drain();
      assertEquals(CacheItem.CacheState.PLAYING, host.service(AudioCacheService.class).getItem("567231_1.ogg").state);
   }

   @Test
   public void upReturnsHome() {
      Audio567231 screen = open();
      Toolbar bar = find(screen.getWindow().getDecorView(), Toolbar.class);
      for (int i = 0; i < bar.getChildCount(); i++) {
         // The exact class test matches only plain ImageButtons among the toolbar's direct
         // children, which is taken here as the up button.
         if (bar.getChildAt(i).getClass() == ImageButton.class) {
            bar.getChildAt(i).performClick();
         }
      }
      // Up is expected to start the home screen and finish this one.
      assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
      assertTrue(screen.isFinishing());
   }
}
