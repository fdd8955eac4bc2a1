package com.selvario.kou.adam;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe table of cache entries by key (the track's url), saved to .dat files by
 * AudioCacheSaver and read back by AudioCacheLoader. Every change is reported to statusListener.
 */
public class AudioCacheMap {

   public interface DeleteCallback {
      void onDeleteResult(String source, String filePath, boolean result);
   }

   /**
    * One shared instance with no delete listener.
    */
   static final AudioCacheMap emptyMap = new AudioCacheMap(null);

   /**
    * Read once into a local before use, so a listener changed from another thread cannot turn null
    * between check and call.
    */
   volatile StatusListener statusListener;
   volatile DeleteCallback deleteListener;
   private final Map<String, CacheItem> items = new HashMap<>();

   public AudioCacheMap(DeleteCallback deleteListener) {
      this.deleteListener = deleteListener;
   }

   /**
    * Gets or adds the entry of a key, so callers must hold the lock. Read-only getters use
    * items.get instead, so asking never starts tracking a key.
    */
   private CacheItem item(String key) {
      CacheItem item = items.get(key);
      if (item == null) {
         item = new CacheItem();
         items.put(key, item);
      }
      return item;
   }

   /**
    * Always called after the lock is released, so listener code never runs while this map is
    * locked.
    */
   private void changed(String key, CacheItem.CacheState state) {
      StatusListener listener = statusListener;
      if (listener != null) listener.onStatusChanged(key, state);
   }

   /** Copies the entries of another map into this one; the other map's entries win. */
   void mergeFrom(AudioCacheMap other) {
      // The other map is copied under its own lock first, so two locks are never held at once.
      // Holding both could deadlock two maps merging into each other.
      Map<String, CacheItem> copy;
      synchronized (other) {
         copy = new HashMap<>(other.items);
      }
      synchronized (this) {
         // Merged entries send no status changes.
         for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem to = item(entry.getKey());
            // Copied field by field, so the two maps never share a CacheItem.
            to.state = from.state;
            to.cached = from.cached;
            to.filePath = from.filePath;
            to.progress = from.progress;
         }
      }
   }

   /** Stores the resume position of a track. */
   void setProgress(String key, int progress) {
      CacheItem.CacheState state;
      synchronized (this) {
         CacheItem item = item(key);
         // An unchanged value returns before the listener is told. item() has already added the
         // key, so the key stays tracked even then.
         if (item.progress == progress) return;
         item.progress = progress;
         // Captured under the lock, so the report matches the value set here.
         state = item.state;
      }
      changed(key, state);
   }

   void setState(String key, CacheItem.CacheState state) {
      synchronized (this) {
         CacheItem item = item(key);
         if (item.state == state) return;
         item.state = state;
      }
      changed(key, state);
   }

   synchronized CacheItem.CacheState getState(String key) {
      CacheItem item = items.get(key);
      return item != null ? item.state : CacheItem.CacheState.NONE;
   }

   void setDownloaded(String key, boolean downloaded) {
      CacheItem.CacheState state;
      synchronized (this) {
         CacheItem item = item(key);
         if (item.cached == downloaded) return;
         item.cached = downloaded;
         state = item.state;
      }
      changed(key, state);
   }

   synchronized boolean hasCachedFile(String key) {
      CacheItem item = items.get(key);
      return item != null && item.cached;
   }

   /** The file of a tracked key; anything else is taken as a file path already and returned. */
   synchronized String getFilePath(String key) {
      CacheItem item = items.get(key);
      return item != null ? item.filePath : key;
   }

   /** The folder downloads are stored in (internal storage). */
   String getDirectory() {
      return new File(NetworkState.context.getFilesDir(), "audio_cache").getPath();
   }

   /** A path in getDirectory() that no file has yet, keeping the extension of the url's name. */
   String newFilePath(String key) {
      // Example: a key ending in /a/song.mp3 gives the name song.mp3 and the extension .mp3. A url
      // with no last segment or no dot gives no extension.
      String name = Uri.parse(key).getLastPathSegment();
      int dot = (name != null) ? name.lastIndexOf('.') : -1;
      String extension = (dot >= 0) ? name.substring(dot) : "";
      // The key's hash in hex: a hash of 255 gives "ff_", and a negative hash prints as eight hex
      // digits.
      String prefix = Integer.toHexString(key.hashCode()) + "_";
      // Counts up from the current time in ms until no file of that name exists.
      for (long stamp = System.currentTimeMillis(); ; stamp++) {
         File file = new File(getDirectory(), prefix + stamp + extension);
         if (!file.exists()) return file.getPath();
      }
   }

   /** Sets the file of a key; a replaced file that exists is deleted and reported to deleteListener. */
   void setPath(final String key, String path) {
      final String oldPath;
      CacheItem.CacheState state;
      synchronized (this) {
         CacheItem item = item(key);
         // path must not be null because it is dereferenced here. An equal path returns with
         // nothing reported or deleted.
         if (path.equals(item.filePath)) return;
         oldPath = item.filePath;
         item.filePath = path;
         state = item.state;
      }
      // Reported before the old file goes. The deletion runs on a FileDeleteTask, and its result
      // reaches deleteListener later.
      changed(key, state);
      // An empty old path stands for no file.
      if (oldPath.length() > 0 && new File(oldPath).exists()) {
         new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
               // Read when the task finishes, so the listener set at that moment gets the result.
               DeleteCallback callback = deleteListener;
               if (callback != null) callback.onDeleteResult(key, oldPath, result);
            }
         }).execute(oldPath);
      }
   }

   /** The live entry of a key, or an empty item when the key is not tracked. */
   synchronized CacheItem getCacheItem(String key) {
      CacheItem item = items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   synchronized boolean isTracked(String key) {
      return items.containsKey(key);
   }

   /** Writes all entries; the format is read back by read. */
   synchronized void write(OutputStream stream) throws IOException {
      // Format: an int count, then per entry the key, state name, cached flag, file path and
      // progress. read must use the same order. writeUTF needs non-null strings of at most 65535
      // encoded bytes.
      DataOutputStream out = new DataOutputStream(stream);
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
         CacheItem item = entry.getValue();
         out.writeUTF(entry.getKey());
         out.writeUTF(item.state.name());
         out.writeBoolean(item.cached);
         out.writeUTF(item.filePath);
         out.writeInt(item.progress);
      }
      out.flush();
   }

   /** Adds the entries written by write. */
   synchronized void read(InputStream stream) throws IOException {
      // Merges into the current entries: keys in the stream overwrite theirs, and other keys stay.
      // No status changes are sent.
      DataInputStream in = new DataInputStream(stream);
      // A zero or negative count reads nothing.
      for (int count = in.readInt(); count > 0; count--) {
         CacheItem item = item(in.readUTF());
         // valueOf throws for a state name CacheState lacks. Entries read before that one stay in
         // the map.
         item.state = CacheItem.CacheState.valueOf(in.readUTF());
         item.cached = in.readBoolean();
         item.filePath = in.readUTF();
         item.progress = in.readInt();
      }
   }
}
