package com.selvario.kou.adam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's statistics (execute(streamUrl)) from its server's status page 7.html,
 * whose body is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". A URL that gives no such page reports code -1 (no metadata) or
 * -3 (could not connect or read).
 */
public class MetadataFetchTask extends MetadataTask<String> {

   /** Given the statistics, or the code of a URL that gave none followed by {@link StreamMetadata#empty()}. */
   public interface DownloadListener {
      void onResult(StreamMetadata metadata);
      void onError(String url, int code);
   }

   /** Told how the fetch for the stream url ended. */
   public interface MetadataFetchTaskListener {
      /** Not called: a cancelled task delivers nothing. */
      void onMetadataFetchTaskCancelled(String url);
      void onMetadataFetchTaskError(String url);
      void onMetadataFetchTaskFinished(StreamMetadata metadata, String url);
   }

   /** Given the statistics, or the stream url that gave none. */
   public interface Callback {
      void complete(StreamMetadata metadata);
      void error(String url);
   }

   static final int NO_METADATA = -1;
   static final int NO_CONNECTION = -3;
   private static final int TIMEOUT_MS = 15000;

   private String url;

   public MetadataFetchTask(OnFinishedListener listener) {
      super(listener);
   }

   public MetadataFetchTask(DownloadListener listener) {
      super(listener);
   }

   public MetadataFetchTask(StreamMetadataCallback callback) {
      super(callback);
   }

   public MetadataFetchTask(MetadataFetchTaskListener listener) {
      super(listener);
   }

   public MetadataFetchTask(Callback callback) {
      super(callback);
   }

   /** @return the StreamMetadata, or the Integer code of a URL that gave none */
   @Override
   protected Object doInBackground(String... urls) {
      // Kept for onPostExecute, which hands it to the error callbacks.
      url = urls[0];
      try {
         URL stream = new URL(url);
         // Uses the stream's scheme, host and port with the path replaced by /7.html; the stream's
         // own path and query are dropped.
         HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
         try {
            // Shoutcast servers answer the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 means there is no status page: NO_METADATA, not
            // NO_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
               return NO_METADATA;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
               page.write(buffer, 0, count);
            }
            in.close();
            StreamMetadata metadata = parse(page.toString("UTF-8"));
            // A page that answered but did not parse is also reported as NO_METADATA.
            return metadata != null ? metadata : NO_METADATA;
         } finally {
            connection.disconnect();
         }
      } catch (IOException e) {
         // Malformed URLs, timeouts and read failures all end here, since each is an IOException.
         return NO_CONNECTION;
      }
   }

   /** The statistics in the page's body, or null when it holds no status list. */
   private static StreamMetadata parse(String page) {
      // Offsets found in lower are used to cut page. This holds only while lower-casing keeps each
      // character's length, as it does for ASCII.
      String lower = page.toLowerCase(Locale.US);
      int start = lower.indexOf("<body>");
      int end = lower.indexOf("</body>");
      if (start < 0 || end < start) {
         return null;
      }
      // The song title is the last field and may itself hold commas.
      String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
      if (fields.length < 7) {
         return null;
      }
      try {
         return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
               Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
      } catch (NumberFormatException e) {
         return null;
      }
   }

   @Override
   protected void onPostExecute(Object result) {
      StreamMetadata metadata = result instanceof StreamMetadata ? (StreamMetadata) result : null;
      // Any result that is not a StreamMetadata is one of the Integer codes returned by
      // doInBackground.
      int code = metadata != null ? 0 : (Integer) result;
      // Only the first listener type that matches is told. OnFinishedListener gets 0 with the
      // statistics, or the negative code with null.
      if (listener instanceof OnFinishedListener) {
         ((OnFinishedListener) listener).taskFinished(hashCode(), code, metadata);
      } else if (listener instanceof DownloadListener) {
         // onError comes first, then onResult with an empty item, so onResult is called on every
         // outcome.
         if (metadata == null) {
            ((DownloadListener) listener).onError(url, code);
            metadata = StreamMetadata.empty();
         }
         ((DownloadListener) listener).onResult(metadata);
      } else if (listener instanceof StreamMetadataCallback) {
         // A page without statistics gives empty(); a stream that can't be reached gives null.
         ((StreamMetadataCallback) listener).onMetadataFetched(metadata == null && code == NO_METADATA ? StreamMetadata.empty() : metadata);
      } else if (listener instanceof MetadataFetchTaskListener) {
         if (metadata != null) {
            ((MetadataFetchTaskListener) listener).onMetadataFetchTaskFinished(metadata, url);
         } else {
            ((MetadataFetchTaskListener) listener).onMetadataFetchTaskError(url);
         }
      } else if (listener instanceof Callback) {
         if (metadata != null) {
            ((Callback) listener).complete(metadata);
         } else {
            ((Callback) listener).error(url);
         }
      }
   }
}
