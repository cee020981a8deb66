/*
 * Runs download intents one at a time on the IntentService worker thread. Cancel intents are
 * recorded on the main thread in onStartCommand, so they take effect while a copy is running. Each
 * download intent is stamped from the shared counter, and isCancelled compares that stamp with the
 * URI's latest cancel number before connecting and after every chunk. download goes through
 * connect, the status and type checks, the copy, a length check and then the temp-to-target
 * rename. Every return after the DOWNLOADING broadcast sends one closing broadcast, and an
 * IOException always ends in ERROR.
 */
package com.quaredex.lagunikeardila;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

//=============================================================================
/**
 * Downloads one URI per intent (FROM_URI) over HTTP(S) to TO_PATH, one at a time in the order
 * queued. The data goes to TO_PATH + ".tmp" first and is renamed to TO_PATH only when complete.
 * Broadcasts (category DEFAULT): DOWNLOADING (FROM_URI, TO_PATH) at the start, then DOWNLOADED
 * (FROM_URI, TO_PATH, AUTOPLAY), CANCELLED (FROM_URI) or ERROR (FROM_URI, ERROR_MESSAGE).
 * The CANCEL action (FROM_URI) stops the running download of that URI.
 */
public class FileDownloader extends IntentService {
   public static final String ACTION_CANCEL = "com.quaredex.lagunikeardila.FileDownloader.action.CANCEL";
   public static final String BROADCAST_DOWNLOADING = "com.quaredex.lagunikeardila.FileDownloader.broadcast.DOWNLOADING";
   public static final String BROADCAST_DOWNLOADED = "com.quaredex.lagunikeardila.FileDownloader.broadcast.DOWNLOADED";
   public static final String BROADCAST_CANCELLED = "com.quaredex.lagunikeardila.FileDownloader.broadcast.CANCELLED";
   public static final String BROADCAST_ERROR = "com.quaredex.lagunikeardila.FileDownloader.broadcast.ERROR";
   /**
    * Optional; it is set on every hop, redirects included.
    */
   public static final String EXTRA_ACCEPT_HEADER = "com.quaredex.lagunikeardila.extra.ACCEPT_HEADER";
   /**
    * Entries are lowercased and compared with the response's MIME type minus its parameters; a
    * match ends the download in ERROR before anything is written.
    */
   public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaredex.lagunikeardila.extra.UNACCEPTABLE_MIME_TYPES";
   /**
    * Five redirects are followed; a redirect answered on the sixth request throws "Too many
    * redirects".
    */
   private static final int MAX_REDIRECTS = 5;
   /**
    * Applies per hop, so each redirect gets its own 15 s to connect.
    */
   private static final int CONNECT_TIMEOUT_MILLIS = 15000;
   /**
    * Applies to each blocking read, not to the whole body.
    */
   private static final int READ_TIMEOUT_MILLIS = 30000;
   //--------------------------------------------------------------------------
   /**
    * The number of the latest cancel of each URI. onStartCommand (main thread) numbers every intent
    * in the order it arrives, a download in its ORDER extra; the copy loop (worker thread) stops
    * when a cancel of its URI came later, so every download of that URI queued before the cancel
    * stops, and later ones run normally. Static, since a CANCEL may reach a new instance.
    */
   private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();
   /**
    * One sequence numbers both cancels and downloads, so their numbers can be compared; the first
    * intent gets 1, which is above the 0 that isCancelled reads when ORDER is missing.
    */
   private static final AtomicLong order = new AtomicLong();
   private static final String EXTRA_ORDER = "com.quaredex.lagunikeardila.FileDownloader.extra.ORDER";
   //--------------------------------------------------------------------------
   public FileDownloader() {
      // The name given to the IntentService worker thread.
      super("FileDownloader");
   }
   //--------------------------------------------------------------------------
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      // Handled here, not in onHandleIntent, because the worker thread is busy with the very
      // download to stop.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
         // A cancel with no URI is ignored, and a repeated cancel overwrites the stored number
         // with a newer one.
         if (fromUri != null && fromUri.length() > 0) cancelled.put(fromUri, order.incrementAndGet());
      }
      else if (intent != null) {
         // Stamped before super queues the intent, so the number follows arrival order on the main
         // thread.
         intent.putExtra(EXTRA_ORDER, order.incrementAndGet());
      }
      // Every intent, CANCEL included, is also queued for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
   //--------------------------------------------------------------------------
   @Override protected void onHandleIntent(Intent intent) {
      if (intent == null) return;
      String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      // Without a URI there is nothing to report an error against, so the intent is dropped
      // silently.
      if (fromUri == null || fromUri.length() == 0) return;
      // A CANCEL still reaches the queue through super.onStartCommand; it was already recorded, so
      // it is dropped here.
      if (ACTION_CANCEL.equals(intent.getAction())) return;
      download(intent, fromUri);
   }
   //--------------------------------------------------------------------------
   private void download(Intent intent, String fromUri) {
      String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
      // Not used here beyond being echoed in DOWNLOADED.
      boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
      // Defaults to false, so an existing file at TO_PATH is reused unless the caller asks for a
      // fresh fetch.
      boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
      String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      // May be null, in which case no type is refused.
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (toPath == null || toPath.length() == 0) {
         // The only error sent before a DOWNLOADING broadcast.
         broadcastError(fromUri, "No path to download " + fromUri + " to");
         return;
      }
      broadcastDownloading(fromUri, toPath);
      File target = new File(toPath);
      // Only a complete download is ever renamed to TO_PATH, so an existing file is a finished
      // copy of this URI; without OVERWRITE it is reported as downloaded without a new fetch.
      if (!overwrite && target.isFile()) {
         broadcastDownloaded(fromUri, toPath, autoplay);
         return;
      }
      // Checked before connecting, so a download cancelled while still queued makes no network
      // request.
      if (isCancelled(intent, fromUri)) {
         broadcastCancelled(fromUri);
         return;
      }
      // Partial data exists only here, and every failure once the copy has started deletes it.
      File temp = new File(toPath + ".tmp");
      HttpURLConnection connection = null;
      try {
         connection = connect(fromUri, accept);
         // This is the last hop's response, since connect has already followed the redirects.
         int code = connection.getResponseCode();
         if (code < 200 || code > 299) {
            String message = connection.getResponseMessage();
            // For example, 404 gives "HTTP 404 Not Found" when the server sends that message.
            broadcastError(fromUri, "HTTP " + code + (message != null ? " " + message : ""));
            return;
         }
         // A missing or empty Content-Type gives null and skips the refusal check, so an untyped
         // body is accepted.
         String type = mimeType(connection.getContentType());
         if (type != null && refused != null) {
            for (String refusedType : refused) {
               if (refusedType != null && type.equals(refusedType.toLowerCase(Locale.ROOT))) {
                  broadcastError(fromUri, "Unacceptable content type " + type);
                  return;
               }
            }
         }
         File dir = temp.getParentFile();
         // The result is ignored; if the folder is still missing, opening the temp file throws and
         // the download ends in ERROR.
         if (dir != null) dir.mkdirs();
         // -1 switches off the length check below.
         long expected = contentLength(connection);
         // copy closes the input stream itself on every exit.
         if (!copy(connection.getInputStream(), temp, intent, fromUri)) {
            temp.delete();
            broadcastCancelled(fromUri);
            return;
         }
         // Catches a body cut short without an exception: Content-Length 1000 with 600 bytes
         // written gives "Incomplete download: 600 of 1000 bytes".
         if (expected >= 0 && temp.length() != expected) {
            temp.delete();
            broadcastError(fromUri, "Incomplete download: " + temp.length() + " of " + expected + " bytes");
            return;
         }
         // Reached with OVERWRITE set, or when TO_PATH is not a regular file; the old entry is
         // removed just before the new file takes its place.
         if (target.exists() && !target.delete()) {
            temp.delete();
            broadcastError(fromUri, "Could not replace " + toPath);
            return;
         }
         // The temp file sits in the same folder as the target, so this is a rename, not a copy.
         if (!temp.renameTo(target)) {
            temp.delete();
            broadcastError(fromUri, "Could not rename the download to " + toPath);
            return;
         }
         broadcastDownloaded(fromUri, toPath, autoplay);
      }
      catch (IOException e) {
         // Covers a bad URL, an unsupported protocol, too many redirects, read timeouts and a temp
         // file that cannot be opened.
         temp.delete();
         // Some IOExceptions carry no message; toString then gives at least the class name.
         broadcastError(fromUri, (e.getMessage() != null) ? e.getMessage() : e.toString());
      }
      finally {
         // Runs on every exit, including the early returns inside the try.
         if (connection != null) connection.disconnect();
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Opens a GET connection, following up to MAX_REDIRECTS redirects itself because
    * HttpURLConnection does not follow a redirect from http to https or back.
    */
   private static HttpURLConnection connect(String fromUri, String accept) throws IOException {
      // A malformed URI throws MalformedURLException, an IOException, so it ends as an ERROR
      // broadcast.
      URL url = new URL(fromUri);
      for (int hops = 0; ; hops++) {
         String protocol = url.getProtocol();
         // Checked on every hop, so a redirect to a non-HTTP scheme is refused before it is
         // opened.
         if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IOException("Unsupported protocol " + protocol);
         }
         HttpURLConnection connection = (HttpURLConnection)url.openConnection();
         // The loop handles redirects itself, so the protocol check and the hop limit apply to
         // each one.
         connection.setInstanceFollowRedirects(false);
         connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
         connection.setReadTimeout(READ_TIMEOUT_MILLIS);
         connection.setRequestMethod("GET");
         if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
         // Sends the request; the body of a redirect response is never read.
         int code = connection.getResponseCode();
         if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) {
            return connection;
         }
         String location = connection.getHeaderField("Location");
         connection.disconnect();
         if (location == null) throw new IOException("HTTP " + code + " without a Location");
         if (hops >= MAX_REDIRECTS) throw new IOException("Too many redirects");
         // Resolved against the current URL, so a relative Location such as /a.mp3 keeps the
         // scheme and host of the hop that sent it.
         url = new URL(url, location);
      }
   }
   //--------------------------------------------------------------------------
   /** "text/html" for "text/html; charset=UTF-8"; null when there is no type. */
   private static String mimeType(String contentType) {
      // " Audio/MPEG ; q=1" gives "audio/mpeg", and ";x" gives null because the part before the
      // semicolon is empty.
      if (contentType == null) return null;
      int semicolon = contentType.indexOf(';');
      String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
      type = type.trim().toLowerCase(Locale.ROOT);
      return (type.length() > 0) ? type : null;
   }
   //--------------------------------------------------------------------------
   /** The Content-Length header, or -1 when it is missing or not a number. */
   private static long contentLength(HttpURLConnection connection) {
      String value = connection.getHeaderField("Content-Length");
      if (value == null) return -1;
      try {
         // "-5" parses as -5, which also skips the check, since only values of 0 or more are
         // compared; a number beyond the long range becomes -1.
         return Long.parseLong(value.trim());
      }
      catch (NumberFormatException e) {
         return -1;
      }
   }
   //--------------------------------------------------------------------------
   /** True when a cancel of fromUri arrived after the download intent. */
   private static boolean isCancelled(Intent intent, String fromUri) {
      Long cancel = cancelled.get(fromUri);
      // With a download stamped 3 and a cancel stamped 5, 5 > 3 stops it; a download queued
      // afterwards and stamped 6 runs, because 5 > 6 is false.
      return cancel != null && cancel.longValue() > intent.getLongExtra(EXTRA_ORDER, 0);
   }
   //--------------------------------------------------------------------------
   /** Copies the body to file; false when a cancel for fromUri stopped it. */
   private boolean copy(InputStream in, File file, Intent intent, String fromUri) throws IOException {
      // FileOutputStream truncates any earlier temp file rather than appending to it.
      OutputStream out = new FileOutputStream(file);
      try {
         byte[] buffer = new byte[8192];
         int count;
         while ((count = in.read(buffer)) != -1) {
            // Checked once per chunk of up to 8192 bytes, so a cancel takes effect only when the
            // next read returns.
            if (isCancelled(intent, fromUri)) return false;
            out.write(buffer, 0, count);
         }
         // A cancel that arrives during the last chunk still yields CANCELLED instead of
         // DOWNLOADED.
         return !isCancelled(intent, fromUri);
      }
      finally {
         // Runs on every exit, including the cancel return and read errors.
         out.close();
         in.close();
      }
   }
   //--------------------------------------------------------------------------
   private Intent broadcast(String action, String fromUri) {
      Intent intent = new Intent(action);
      // Every broadcast is implicit, matched by action and category DEFAULT, and carries FROM_URI
      // so receivers can tell which entry it concerns.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      return intent;
   }
   //--------------------------------------------------------------------------
   private void broadcastDownloading(String fromUri, String toPath) {
      Intent intent = broadcast(BROADCAST_DOWNLOADING, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
      Intent intent = broadcast(BROADCAST_DOWNLOADED, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   private void broadcastCancelled(String fromUri) {
      sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri));
   }
   //--------------------------------------------------------------------------
   private void broadcastError(String fromUri, String message) {
      Intent intent = broadcast(BROADCAST_ERROR, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
      sendBroadcast(intent);
   }
}
// *EOF*
