/*
 * Holds one screen's tracks plus the navigation state: the current index, a shuffle order and a
 * repeat mode. advance and previous work in play-order positions and map them to track indexes
 * through orderPosition and trackAt. PlaylistBuilder turns a screen's four parallel string arrays
 * into AudioItems, expanding .m3u and .pls entries read from assets or http, and then copies its
 * fields into a new Playlist. PlaylistLoader writes a Playlist as JSON to app-private storage and
 * parses it back. Both helper classes keep a state field that, once CANCELLED, no longer changes.
 */
package com.selvario.kou.adam;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the play order and the repeat and
 * shuffle modes. Items are kept in list order; {@link #order} is the play order when shuffling.
 */
public class Playlist {

   /**
    * advance and previous treat ONE_TRACK like ALL_TRACKS: both wrap around, and only OFF stops at
    * the ends.
    */
   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /**
    * order is consulted only under SHUFFLE; in SEQUENTIAL the play position equals the track
    * index.
    */
   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum AdvanceReason { MANUAL }

   public enum PlaylistSource { AUTOMATIC }

   private static final String TAG = "Playlist";
   private static final String FOLDER = "music";

   /** Owner of the list: the screen's class name. */
   public String id;
   public String name;
   /** Asset folder the asset tracks live in. */
   public String folder = FOLDER;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public PlaylistSource source = PlaylistSource.AUTOMATIC;
   /**
    * Saved and restored by name by PlaylistLoader.
    */
   public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
   public String description, author, artwork, category, url, type, basePath, info, fontName;
   public int version, mode, foregroundColor, backgroundColor, fontStyle;
   /**
    * -1 means no current track. setCurrentIndex does no range check, and getCurrentItem returns
    * null for any index outside the list.
    */
   public int currentIndex = -1;
   /**
    * Copied by the builder and saved by the loader; the navigation methods do not use it.
    */
   public int currentPosition;
   public List<AudioItem> tracks = new ArrayList<>();
   /** Play order: positions in {@link #tracks}; shuffle() reorders it. */
   public int[] order = new int[0];
   /** The arrays the tracks were made from. */
   public String[] files, titles, descriptions, trackTypes;

   /** No-op hook run before a playlist is handed to the service. */
   public static void prepare() {
   }

   public int size() {
      return tracks.size();
   }

   /**
    * Example: with 3 tracks, indexes 0 to 2 are valid, and -1 and 3 are not.
    */
   public boolean isValidIndex(int i) {
      return i >= 0 && i < tracks.size();
   }

   /** The item at i, or null when i is no valid index. */
   public AudioItem getItem(int i) {
      return isValidIndex(i) ? tracks.get(i) : null;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   public void setCurrentIndex(int i) {
      currentIndex = i;
   }

   public boolean isCurrentIndex(int i) {
      // False for -1 even when currentIndex is -1, because invalid indexes never count as current.
      return isValidIndex(i) && i == currentIndex;
   }

   /** Whether the track at i can be played: it exists and names a file or URL. */
   public boolean isPlayable(int i) {
      AudioItem item = getItem(i);
      // An empty url counts as unplayable, the same as a missing one.
      return item != null && item.url != null && item.url.length() > 0;
   }

   /** Index of this very item, -1 if absent. */
   public int indexOf(AudioItem item) {
      for (int i = 0; i < tracks.size(); i++) {
         // Compares by identity, so an equal item from another list is not found; indexOfUrl
         // matches by content.
         if (tracks.get(i) == item) {
            return i;
         }
      }
      return -1;
   }

   public int indexOfUrl(String url) {
      for (int i = 0; i < tracks.size(); i++) {
         // Returns the first match. A null url argument gives -1 because equals(null) is false.
         if (tracks.get(i).url != null && tracks.get(i).url.equals(url)) {
            return i;
         }
      }
      return -1;
   }

   /** Url (cache key) of item i, null for an invalid index. */
   public String getUrl(int i) {
      AudioItem item = getItem(i);
      return item == null ? null : item.url;
   }

   /** The play order, made sequential again when it no longer fits the tracks. */
   private int[] playOrder() {
      // Example: when tracks grows from 3 to 4 entries, order becomes {0,1,2,3}, so a new track
      // list also drops any earlier shuffle. A null order, as the builder may copy, is repaired
      // the same way.
      if (order == null || order.length != tracks.size()) {
         order = new int[tracks.size()];
         for (int i = 0; i < order.length; i++) {
            order[i] = i;
         }
      }
      return order;
   }

   /** Position of the current track in the play order, -1 if none. */
   private int orderPosition() {
      if (shuffleMode != ShuffleMode.SHUFFLE) {
         // In sequential mode the position is the index itself, and an invalid index becomes -1 so
         // that advance starts at 0.
         return isValidIndex(currentIndex) ? currentIndex : -1;
      }
      int[] o = playOrder();
      // Linear search for the slot holding the current index. It gives -1 when there is no current
      // track.
      for (int p = 0; p < o.length; p++) {
         if (o[p] == currentIndex) {
            return p;
         }
      }
      return -1;
   }

   private int trackAt(int position) {
      // position must lie in 0..n-1, which advance and previous ensure.
      return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
   }

   /**
    * Moves to the next track in play order. From no track it starts at the first; past the last
    * it wraps to the first when repeating (one or all tracks: a manual advance leaves a repeated
    * track too) and ends with no current track (-1) when repeat is off.
    */
   public void advance(AdvanceReason reason) {
      int n = tracks.size();
      // Example: 3 tracks with current position 2 give p = 3. With OFF, that clears the current
      // track; with a repeat mode, 3 % 3 = 0 picks the first. With no current track, p = 0 starts
      // at the first.
      int p = orderPosition() + 1;
      if (n == 0 || (p >= n && repeatMode == RepeatMode.OFF)) {
         currentIndex = -1;
         return;
      }
      currentIndex = trackAt(p % n);
   }

   /** Moves to the previous track in play order, the mirror of {@link #advance}. */
   public void previous() {
      int n = tracks.size();
      int p = orderPosition();
      // Only position 0 ends playback when repeat is off.
      if (n == 0 || (p == 0 && repeatMode == RepeatMode.OFF)) {
         currentIndex = -1;
         return;
      }
      // A position of 0 or -1 goes to the last slot, so previous with no current track picks the
      // last track even when repeat is off.
      currentIndex = trackAt(p <= 0 ? n - 1 : p - 1);
   }

   /** Puts the play order in a new random sequence. */
   public void shuffle() {
      // Fisher–Yates shuffle in place on order. currentIndex is unchanged, so the current track
      // stays but usually sits at a new play position.
      int[] o = playOrder();
      Random random = new Random();
      for (int i = o.length - 1; i > 0; i--) {
         // nextInt(i + 1) gives 0..i, so each slot can also swap with itself.
         int j = random.nextInt(i + 1);
         int t = o[i];
         o[i] = o[j];
         o[j] = t;
      }
   }

   /** This very list object. */
   public boolean isSameInstance(Object other) {
      return this == other;
   }

   /** The same playlist: this list or another list object of the same owner. */
   public boolean isSamePlaylist(Playlist other) {
      // With a null id, only the same instance counts as the same playlist.
      return other != null && (this == other || (id != null && id.equals(other.id)));
   }

   /** The same items in the same play order (true for the same instance). */
   public boolean hasSameOrder(Playlist other) {
      if (this == other) {
         return true;
      }
      // Lists in different shuffle modes never count as having the same order.
      if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
         return false;
      }
      int[] mine = playOrder();
      int[] theirs = other.playOrder();
      for (int p = 0; p < mine.length; p++) {
         // Compares the items heard at each play position, as judged by AudioItem.matches.
         if (!AudioItem.matches(getItem(trackAt(p)), other.getItem(other.trackAt(p)))) {
            return false;
         }
         // Under shuffle, the raw track indexes must match as well as the items.
         if (shuffleMode == ShuffleMode.SHUFFLE && mine[p] != theirs[p]) {
            return false;
         }
      }
      return true;
   }

   /** Whether an entry of the screen's arrays is a playlist link the manager must EXPAND. */
   public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
      // Only the types array is read; any PLAYLIST entry makes the screen expandable.
      for (String type : context.getResources().getStringArray(typesArrayRes)) {
         if (parseType(type) == AudioItem.TrackType.PLAYLIST) {
            return true;
         }
      }
      return false;
   }

   private static AudioItem.TrackType parseType(String type) {
      try {
         // Trimmed and case-insensitive, so " playlist " gives PLAYLIST. Any unknown name, or a
         // null that fails on trim, falls back to FILE.
         return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.ROOT));
      } catch (RuntimeException e) {
         return AudioItem.TrackType.FILE;
      }
   }

   /**
    * Makes a playlist from a screen's four arrays. Screens build with a Context; the managers
    * build with (id, name) on their worker thread, where a playlist entry is expanded into the
    * tracks its .m3u/.pls lists.
    */
   public static class PlaylistBuilder {
      /**
       * Lifecycle: PENDING, then EXPANDING in addTracks, then BUILDING and FINISHED in build;
       * CANCELLED can replace any of them.
       */
      private static final int PENDING = 0, EXPANDING = 1, BUILDING = 2, FINISHED = 3, CANCELLED = 4;
      /** Application Context kept from the screens' builder, to open assets without one. */
      private static Context appContext;

      /**
       * volatile because cancel may be called from another thread than the one expanding.
       */
      private volatile int state = PENDING;

      public String key;
      public String id;
      public String name;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public PlaylistSource source = PlaylistSource.AUTOMATIC;
      public String description, author, artwork, category, url, type, basePath, info, fontName;
      public int version, mode, foregroundColor, backgroundColor, fontStyle;
      public int currentIndex = -1;
      public int currentPosition;
      public List<AudioItem> tracks = new ArrayList<>();
      public int[] order = new int[0];
      public String[] files, titles, descriptions, trackTypes;

      public PlaylistBuilder(Context context) {
         appContext = context.getApplicationContext();
      }

      public PlaylistBuilder(String id, String name) {
         this.id = id;
         this.name = name;
      }

      public PlaylistBuilder(String id, PlaylistSource source) {
         this.id = id;
         this.source = source;
      }

      public void cancel() {
         state = CANCELLED;
      }

      public boolean isCancelled() {
         return state == CANCELLED;
      }

      public boolean isPending() {
         return state == PENDING;
      }

      public boolean isStarted() {
         return state == EXPANDING || state == BUILDING || state == FINISHED;
      }

      public boolean isRunning() {
         return state == EXPANDING || state == BUILDING;
      }

      public boolean isExpanding() {
         return state == EXPANDING;
      }

      public boolean isBuilding() {
         return state == BUILDING;
      }

      public boolean isFinished() {
         return state == FINISHED;
      }

      private void setState(int s) {
         // Cancellation sticks: no later step can overwrite CANCELLED.
         if (state != CANCELLED) {
            state = s;
         }
      }

      public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
         Resources res = context.getResources();
         return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
               res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
      }

      /** One item per entry; a playlist entry becomes the tracks it lists. Stops when cancelled. */
      public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         setState(EXPANDING);
         this.files = files;
         this.titles = titles;
         this.descriptions = descriptions;
         this.trackTypes = trackTypes;
         // Starts from the existing tracks, so repeated calls append. When the loop stops on
         // cancel, the entries added so far are still kept.
         List<AudioItem> list = new ArrayList<>(tracks);
         // The index is applied to all four arrays, so each must be at least as long as files.
         for (int i = 0; i < files.length && !isCancelled(); i++) {
            AudioItem.TrackType type = parseType(trackTypes[i]);
            if (type == AudioItem.TrackType.PLAYLIST) {
               try {
                  expand(list, files[i], titles[i], descriptions[i]);
               } catch (IOException e) {
                  // A list that cannot be read is logged and skipped, and the remaining entries
                  // are still added.
                  Log.w(TAG, "Cannot expand " + files[i], e);
               }
            } else {
               list.add(item(files[i], titles[i], descriptions[i], type));
            }
         }
         tracks = list;
         return this;
      }

      private static AudioItem item(String url, String title, String description, AudioItem.TrackType type) {
         AudioItem item = new AudioItem();
         item.url = url;
         item.title = title;
         item.description = description;
         item.trackType = type;
         return item;
      }

      /**
       * Adds the tracks an .m3u or .pls lists, read from an asset under the folder or from an
       * http(s) URL; relative entries are resolved against the list's own place.
       */
      private void expand(List<AudioItem> list, String file, String title, String description) throws IOException {
         boolean remote = file.startsWith("http://") || file.startsWith("https://");
         // Assets need the shared application Context, so this fails until a builder has been made
         // with a Context.
         if (!remote && appContext == null) {
            throw new IOException("No Context to open the asset");
         }
         // Assets are read from the FOLDER directory, e.g. "music/radio.pls".
         InputStream in = remote ? new URL(file).openStream() : appContext.getAssets().open(FOLDER + "/" + file);
         List<String> lines = new ArrayList<>();
         try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
               lines.add(line.trim());
            }
         } finally {
            in.close();
         }
         String base = file.substring(0, file.lastIndexOf('/') + 1);
         List<String[]> entries = new ArrayList<>();   // {location, title or null, length or null}
         // A first line of "[playlist]", in any case, selects PLS parsing; anything else is read
         // as M3U.
         if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
            for (String line : lines) {
               int eq = line.indexOf('=');
               String k = eq < 0 ? "" : line.substring(0, eq).toLowerCase(Locale.ROOT);
               // Example: "File2=x.mp3" gives key "file2" and field 0. Lines such as
               // "NumberOfEntries=2", "Version=2" or "[playlist]" match no prefix and are skipped.
               int field = k.startsWith("file") ? 0 : k.startsWith("title") ? 1 : k.startsWith("length") ? 2 : -1;
               if (field < 0) {
                  continue;
               }
               int n;
               try {
                  // The cut lengths 4, 5 and 6 are the lengths of "file", "title" and "length",
                  // leaving the entry number.
                  n = Integer.parseInt(k.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
               } catch (NumberFormatException e) {
                  continue;
               }
               // Pads the list so that entry n sits at n - 1. Numbers never named leave all-null
               // entries, which the loop below skips.
               while (entries.size() < n) {
                  entries.add(new String[3]);
               }
               // Entry numbers of 0 or below are dropped.
               if (n > 0) {
                  entries.get(n - 1)[field] = line.substring(eq + 1).trim();
               }
            }
         } else {
            // Collects an #EXTINF's length and title until the next location line.
            String[] pending = new String[3];
            for (String line : lines) {
               if (line.startsWith("#EXTINF:")) {
                  int comma = line.indexOf(',');
                  // 8 is the length of "#EXTINF:". Example: "#EXTINF:-1,Radio" gives length "-1"
                  // and title "Radio".
                  pending[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
                  pending[1] = comma < 0 ? null : line.substring(comma + 1).trim();
               } else if (line.length() > 0 && !line.startsWith("#")) {
                  // A location line closes the entry, so an #EXTINF applies only to the next
                  // location line.
                  pending[0] = line;
                  entries.add(pending);
                  pending = new String[3];
               }
            }
         }
         for (String[] entry : entries) {
            if (entry[0] == null || entry[0].length() == 0) {
               continue;
            }
            // Locations with a scheme or a leading slash stay as they are; others are joined to
            // base.
            String location = entry[0].contains("://") || entry[0].startsWith("/") ? entry[0] : base + entry[0];
            // Falls back to the title of the screen entry that named the list.
            String itemTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
            // A length of -1 marks a live stream in both formats.
            AudioItem.TrackType type = "-1".equals(entry[2]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
            // Every expanded track shares the description of that screen entry.
            list.add(item(location, itemTitle, description, type));
         }
      }

      public Playlist build() {
         setState(BUILDING);
         Playlist p = new Playlist();
         p.id = id;
         p.name = name;
         p.repeatMode = repeatMode;
         p.shuffleMode = shuffleMode;
         p.source = source;
         p.description = description;
         p.author = author;
         p.artwork = artwork;
         p.category = category;
         p.url = url;
         p.type = type;
         p.basePath = basePath;
         p.info = info;
         p.fontName = fontName;
         p.version = version;
         p.mode = mode;
         p.foregroundColor = foregroundColor;
         p.backgroundColor = backgroundColor;
         p.fontStyle = fontStyle;
         p.currentIndex = currentIndex;
         p.currentPosition = currentPosition;
         // The new Playlist gets its own list, holding the same item objects, so later changes to
         // the builder's list do not reach it.
         p.tracks = new ArrayList<>(tracks);
         p.order = order == null ? null : order.clone();
         p.files = files;
         p.titles = titles;
         p.descriptions = descriptions;
         p.trackTypes = trackTypes;
         // Fixes order to the track count before the list is handed out.
         p.playOrder();
         setState(FINISHED);
         return p;
      }
   }

   /** Writes a playlist as JSON into internal storage, with its save time, and reads it back. */
   public static class PlaylistLoader {
      public enum LoaderState { PENDING, LOADING, LOADED, PARSING, SAVING, FINISHED, FAILED, CANCELLED }

      /**
       * Public and volatile, so another thread can set CANCELLED. setState then keeps it.
       */
      public volatile LoaderState state = LoaderState.PENDING;
      /** Save time of the loaded file, ms. */
      public long timestamp;
      /**
       * Used only by save; json is filled only by load.
       */
      private Playlist playlist;
      private JSONObject json;

      public PlaylistLoader() {
      }

      public PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isCancelled() {
         return state == LoaderState.CANCELLED;
      }

      public boolean hasFailed() {
         return state == LoaderState.FAILED;
      }

      public boolean isFinished() {
         return state == LoaderState.FINISHED;
      }

      public boolean isPending() {
         return state == LoaderState.PENDING;
      }

      /**
       * Also true after FINISHED or FAILED.
       */
      public boolean isStarted() {
         return state != LoaderState.PENDING && state != LoaderState.CANCELLED;
      }

      public boolean isRunning() {
         return state == LoaderState.LOADING || state == LoaderState.PARSING || state == LoaderState.SAVING;
      }

      public boolean isLoading() {
         return state == LoaderState.LOADING;
      }

      public boolean isParsing() {
         return state == LoaderState.PARSING;
      }

      public boolean isSaving() {
         return state == LoaderState.SAVING;
      }

      private void setState(LoaderState s) {
         if (state != LoaderState.CANCELLED) {
            state = s;
         }
      }

      /**
       * Reads the file and its save time; throws FileNotFoundException when there is none and
       * IOException when it is no playlist JSON. Stops when cancelled.
       */
      public void load(Context context, String fileName) throws IOException {
         setState(LoaderState.LOADING);
         // Catches a cancel made before load ran, since setState left CANCELLED in place.
         if (isCancelled()) {
            return;
         }
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Reading stops on cancel, and the return below discards the partial bytes.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
               bytes.write(buffer, 0, n);
            }
         } catch (IOException e) {
            setState(LoaderState.FAILED);
            throw e;
         }
         if (isCancelled()) {
            return;
         }
         try {
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file without "timestamp" fails here, like text that is not JSON.
            timestamp = json.getLong("timestamp");
         } catch (JSONException e) {
            setState(LoaderState.FAILED);
            throw new IOException("Unreadable playlist " + fileName, e);
         }
         setState(LoaderState.LOADED);
      }

      /** The playlist of the loaded file. */
      public Playlist getPlaylist(Context context) {
         // Needs a successful load first, which fills json.
         setState(LoaderState.PARSING);
         Playlist p = new Playlist();
         // string() gives null for a missing or JSON-null field, so null fields saved by save come
         // back as null rather than as a string.
         p.id = string(json, "id");
         p.name = string(json, "name");
         p.folder = json.optString("folder", p.folder);
         // A name that is not a constant makes valueOf throw IllegalArgumentException.
         p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
         p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
         // A source written as null was dropped from the JSON by put, and isNull is true for a
         // missing key, so it comes back as null.
         p.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.optString("source"));
         p.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", p.playerState.name()));
         p.description = string(json, "description");
         p.author = string(json, "author");
         p.artwork = string(json, "artwork");
         p.category = string(json, "category");
         p.url = string(json, "url");
         p.type = string(json, "type");
         p.basePath = string(json, "basePath");
         p.info = string(json, "info");
         p.fontName = string(json, "fontName");
         p.version = json.optInt("version");
         p.mode = json.optInt("mode");
         p.foregroundColor = json.optInt("foregroundColor");
         p.backgroundColor = json.optInt("backgroundColor");
         p.fontStyle = json.optInt("fontStyle");
         // A missing index restores -1, meaning no current track.
         p.currentIndex = json.optInt("currentIndex", -1);
         p.currentPosition = json.optInt("currentPosition");
         JSONArray items = json.optJSONArray("tracks");
         for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            AudioItem item = new AudioItem();
            // Missing track fields become "".
            item.title = o.optString("title");
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            item.description = o.optString("description");
            item.url = o.optString("url");
            item.trackType = parseType(o.optString("trackType"));
            p.tracks.add(item);
         }
         JSONArray order = json.optJSONArray("order");
         // The saved order is restored as is; playOrder later resets it if its length no longer
         // fits the tracks.
         p.order = new int[order == null ? 0 : order.length()];
         for (int i = 0; i < p.order.length; i++) {
            p.order[i] = order.optInt(i);
         }
         p.files = strings(json, "files");
         p.titles = strings(json, "titles");
         p.descriptions = strings(json, "descriptions");
         p.trackTypes = strings(json, "trackTypes");
         setState(LoaderState.FINISHED);
         return p;
      }

      private static String string(JSONObject o, String name) {
         // optString alone would turn a missing or null field into a string, not null.
         return o.isNull(name) ? null : o.optString(name);
      }

      private static String[] strings(JSONObject o, String name) {
         JSONArray a = o.optJSONArray(name);
         if (a == null) {
            return null;
         }
         String[] s = new String[a.length()];
         for (int i = 0; i < s.length; i++) {
            s[i] = a.optString(i);
         }
         return s;
      }

      /**
       * A null array gives null, and put with null removes the key, so strings() reads it back as
       * null.
       */
      private static JSONArray array(String[] s) {
         if (s == null) {
            return null;
         }
         JSONArray a = new JSONArray();
         for (String v : s) {
            a.put(v);
         }
         return a;
      }

      /** Writes the playlist with the current time as its save time. */
      public void save(Context context, String fileName) throws IOException {
         setState(LoaderState.SAVING);
         Playlist p = playlist;
         String text;
         try {
            JSONObject o = new JSONObject();
            // This is the save time that load later reads into timestamp.
            o.put("timestamp", System.currentTimeMillis());
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("folder", p.folder);
            // A null mode drops the key, and load then falls back to that field's default.
            o.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
            o.put("source", p.source == null ? null : p.source.name());
            o.put("playerState", p.playerState == null ? null : p.playerState.name());
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("artwork", p.artwork);
            o.put("category", p.category);
            o.put("url", p.url);
            o.put("type", p.type);
            o.put("basePath", p.basePath);
            o.put("info", p.info);
            o.put("fontName", p.fontName);
            o.put("version", p.version);
            o.put("mode", p.mode);
            o.put("foregroundColor", p.foregroundColor);
            o.put("backgroundColor", p.backgroundColor);
            o.put("fontStyle", p.fontStyle);
            o.put("currentIndex", p.currentIndex);
            o.put("currentPosition", p.currentPosition);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.tracks) {
               JSONObject t = new JSONObject();
               t.put("title", item.title);
               t.put("artist", item.artist);
               t.put("album", item.album);
               t.put("year", item.year);
               t.put("description", item.description);
               t.put("url", item.url);
               t.put("trackType", item.trackType.name());
               items.put(t);
            }
            o.put("tracks", items);
            JSONArray order = new JSONArray();
            // playOrder also repairs p.order first, so the saved order always has one entry per
            // track.
            for (int i : p.playOrder()) {
               order.put(i);
            }
            o.put("order", order);
            o.put("files", array(p.files));
            o.put("titles", array(p.titles));
            o.put("descriptions", array(p.descriptions));
            o.put("trackTypes", array(p.trackTypes));
            // The whole text is built before the file is opened, so a JSON failure leaves any
            // earlier file untouched.
            text = o.toString();
         } catch (JSONException e) {
            setState(LoaderState.FAILED);
            throw new IOException("Cannot write playlist " + fileName, e);
         }
         // MODE_PRIVATE replaces any earlier file of that name, and only this app can read it.
         try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
         } catch (IOException e) {
            setState(LoaderState.FAILED);
            throw e;
         }
         // FINISHED is set only after the bytes were written and the stream was closed without
         // error.
         setState(LoaderState.FINISHED);
      }
   }
}
