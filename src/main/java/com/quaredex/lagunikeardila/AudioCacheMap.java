/*
 * Keeps, per source URI, an entry with state, download progress, local path and downloaded flag,
 * and names each URI's cached file after a SHA-1 of the URI. Every setter goes through obtain,
 * which creates a missing entry, changes it under the object lock, and then calls the listener
 * outside the lock with the entry's state only when something really changed. The entries are
 * serialized two ways: writeToParcel and CREATOR for intents, including the cache folder, and
 * writeTo and readFrom for the private file, which leave the folder out so the loader sets it.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

//=============================================================================
/**
 * The audio cache of one cache file: a CacheItem per source URI plus the folder the downloaded
 * files go to. It travels between AudioCacheService, AudioCacheSaver and AudioCacheLoader as a
 * Parcelable, and is stored on disk with writeTo/readFrom (a Parcel is not stable storage).
 * All methods are synchronized because the sync tasks write it from background threads; the
 * listener is called outside the lock.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {
   /** Name of the folder, under the app's files folder, that holds the cached audio files. */
   static final String CACHE_DIR_NAME = "audio_cache";
   /** Stands for "no map"; writes to it are ignored so the shared instance stays empty. */
   static final AudioCacheMap EMPTY = new AudioCacheMap();
   /** First int of a cache file ("ACM1"), followed by the format version. */
   private static final int FILE_MAGIC = 0x41434D31;
   /**
    * readFrom rejects any other version, so a change to the file layout needs a new number here.
    */
   private static final int FILE_VERSION = 1;
   //--------------------------------------------------------------------------
   private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
   /**
    * Empty until setCacheDirPath runs; createPath then returns a bare file name.
    */
   private String cacheDirPath = "";
   /**
    * Read under the lock by notifyChanged and called after the lock is released.
    */
   private CacheListener listener;
   //--------------------------------------------------------------------------
   public AudioCacheMap() {
   }
   //--------------------------------------------------------------------------
   /** The cache folder of this app: files/audio_cache. */
   static String cacheDirPath(Context context) {
      return new File(context.getFilesDir(), CACHE_DIR_NAME).getPath();
   }
   //--------------------------------------------------------------------------
   /** Set by whoever creates the map with a Context (AudioCacheService.onCreate, AudioCacheLoader). */
   synchronized void setCacheDirPath(String path) {
      // Null is stored as "", so getCacheDirPath and createPath never see null.
      cacheDirPath = (path != null) ? path : "";
   }
   //--------------------------------------------------------------------------
   @Override public synchronized String getCacheDirPath() {
      return cacheDirPath;
   }
   //--------------------------------------------------------------------------
   @Override public synchronized void setListener(CacheListener listener) {
      this.listener = listener;
   }
   //--------------------------------------------------------------------------
   @Override public synchronized CacheState getStatus(String fromUri) {
      // A URI without an entry reports NONE rather than null.
      CacheItem item = items.get(fromUri);
      return (item != null) ? item.state : CacheState.NONE;
   }
   //--------------------------------------------------------------------------
   @Override public void setStatus(String fromUri, CacheState status) {
      // Setting the state an entry already has makes no callback, and a null status changes
      // nothing, though obtain still creates the entry.
      CacheState changed = null;
      synchronized (this) {
         CacheItem item = obtain(fromUri);
         if (item != null && status != null && item.state != status) {
            item.state = status;
            changed = status;
         }
      }
      // Called after the synchronized block, so a listener that calls back into the map or blocks
      // does not run while this lock is held.
      notifyChanged(fromUri, changed);
   }
   //--------------------------------------------------------------------------
   @Override public void setProgress(String fromUri, int progress) {
      CacheState changed = null;
      synchronized (this) {
         CacheItem item = obtain(fromUri);
         // Only a changed progress notifies; the listener gets the entry's current state, since
         // the progress itself is not passed.
         if (item != null && item.progress != progress) {
            item.progress = progress;
            changed = item.state;
         }
      }
      notifyChanged(fromUri, changed);
   }
   //--------------------------------------------------------------------------
   @Override public void setProgressStatus(String fromUri, int progress, CacheState status) {
      CacheState changed = null;
      synchronized (this) {
         CacheItem item = obtain(fromUri);
         // Progress is always written and the state only when status is non-null, so a null status
         // updates progress alone; either change makes a single callback with the resulting state.
         if (item != null && (item.progress != progress || (status != null && item.state != status))) {
            item.progress = progress;
            if (status != null) item.state = status;
            changed = item.state;
         }
      }
      notifyChanged(fromUri, changed);
   }
   //--------------------------------------------------------------------------
   @Override public synchronized boolean contains(String fromUri) {
      // Unlike the setters, this never creates an entry.
      return fromUri != null && items.containsKey(fromUri);
   }
   //--------------------------------------------------------------------------
   @Override public synchronized boolean isCached(String fromUri) {
      CacheItem item = items.get(fromUri);
      // Having an entry is not enough: only the downloaded flag counts.
      return item != null && item.downloaded;
   }
   //--------------------------------------------------------------------------
   @Override public void setDownloaded(String fromUri, boolean downloaded) {
      CacheState changed = null;
      synchronized (this) {
         CacheItem item = obtain(fromUri);
         if (item != null && item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed = item.state;
         }
      }
      notifyChanged(fromUri, changed);
   }
   //--------------------------------------------------------------------------
   @Override public synchronized String getPath(String fromUri) {
      CacheItem item = items.get(fromUri);
      // A missing entry gives "" rather than null, which getTempPath relies on.
      return (item != null) ? item.path : "";
   }
   //--------------------------------------------------------------------------
   @Override public void setPath(String fromUri, String toPath) {
      CacheState changed = null;
      synchronized (this) {
         CacheItem item = obtain(fromUri);
         // Null is stored as "", keeping item.path non-null for the equals here and for writeUTF
         // in writeTo, which throws on null.
         String path = (toPath != null) ? toPath : "";
         if (item != null && !item.path.equals(path)) {
            item.path = path;
            changed = item.state;
         }
      }
      notifyChanged(fromUri, changed);
   }
   //--------------------------------------------------------------------------
   @Override public synchronized String getTempPath(String fromUri) {
      String path = getPath(fromUri);
      // The temporary name is derived, not stored: path /x/ab.wav gives /x/ab.wav.tmp, no path
      // gives "". getPath takes the same lock again, which Java monitors allow.
      return (path.length() > 0) ? path + ".tmp" : "";
   }
   //--------------------------------------------------------------------------
   /**
    * The SHA-1 of the URI in hex plus the URI's file extension, inside the cache folder; for
    * example http://host/files/track2.wav gives <cache dir>/3f2a...9c.wav. The same URI always
    * gives the same path.
    */
   @Override public synchronized String createPath(String fromUri) {
      if (fromUri == null || fromUri.length() == 0) return "";
      String name = hash(fromUri) + extensionOf(fromUri);
      // Before setCacheDirPath has run, only the file name comes back, so a caller needing a full
      // path must set the folder first.
      if (cacheDirPath.length() == 0) return name;
      return new File(cacheDirPath, name).getPath();
   }
   //--------------------------------------------------------------------------
   @Override public synchronized CacheItem getItem(String fromUri) {
      CacheItem item = items.get(fromUri);
      return (item != null) ? item.copy() : CacheItem.empty();
   }
   //--------------------------------------------------------------------------
   /** The URI's entry, created when missing; null for an empty URI or for EMPTY. */
   private CacheItem obtain(String fromUri) {
      // Every setter starts here, so this check is what keeps the shared EMPTY instance without
      // entries.
      if (this == EMPTY || fromUri == null || fromUri.length() == 0) return null;
      CacheItem item = items.get(fromUri);
      if (item == null) {
         item = new CacheItem();
         items.put(fromUri, item);
      }
      return item;
   }
   //--------------------------------------------------------------------------
   /** status null means nothing changed. */
   private void notifyChanged(String fromUri, CacheState status) {
      CacheListener current;
      synchronized (this) {
         current = listener;
      }
      // The listener is read under the lock, so the callback runs unlocked yet sees the latest
      // setListener.
      if (status != null && current != null) current.onItemChanged(fromUri, status);
   }
   //--------------------------------------------------------------------------
   private static String hash(String text) {
      try {
         // UTF-8 bytes give the same hash for a URI on every device; the 20 digest bytes become 40
         // lowercase hex digits, high nibble first.
         byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder(digest.length * 2);
         for (byte b : digest) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
         }
         return hex.toString();
      }
      catch (NoSuchAlgorithmException e) {
         // Every Java platform has SHA-1; the String hash is only a fallback.
         return Integer.toHexString(text.hashCode());
      }
   }
   //--------------------------------------------------------------------------
   /** ".wav" for http://host/a/track2.wav?x=1; "" when the last path segment has no short extension. */
   static String extensionOf(String uri) {
      String path = uri;
      int cut = path.indexOf('#');
      if (cut >= 0) path = path.substring(0, cut);
      cut = path.indexOf('?');
      if (cut >= 0) path = path.substring(0, cut);
      // Skip "scheme://authority" so a host name is never taken for a file name.
      int scheme = path.indexOf("://");
      if (scheme >= 0) {
         int slash = path.indexOf('/', scheme + 3);
         if (slash < 0) return "";
         path = path.substring(slash);
      }
      // lastIndexOf gives -1 when there is no slash, so the whole string is then the name.
      String name = path.substring(path.lastIndexOf('/') + 1);
      int dot = name.lastIndexOf('.');
      // A trailing dot, as in track., gives "" rather than ".".
      if (dot < 0 || dot == name.length() - 1) return "";
      String ext = name.substring(dot + 1);
      // More than five characters counts as no extension: file.backup (6) gives "".
      if (ext.length() > 5) return "";
      for (int i = 0; i < ext.length(); i++) {
         // Only letters and digits pass, so track.mp-3 gives "".
         if (!Character.isLetterOrDigit(ext.charAt(i))) return "";
      }
      // Locale.ROOT keeps lowercasing independent of the device language; track.WAV gives .wav.
      return "." + ext.toLowerCase(Locale.ROOT);
   }
   //--------------------------------------------------------------------------
   /**
    * Stores the entries (not the cache folder and not the listener). Format, all big-endian
    * DataOutputStream values: int magic "ACM1", int version 1, int count, then per entry
    * UTF uri, UTF status name, int progress, UTF path, boolean downloaded.
    */
   synchronized void writeTo(OutputStream stream) throws IOException {
      // The DataOutputStream wraps the caller's stream and is only flushed, never closed, so the
      // caller closes it, as AudioCacheSaver does.
      DataOutputStream out = new DataOutputStream(stream);
      out.writeInt(FILE_MAGIC);
      out.writeInt(FILE_VERSION);
      out.writeInt(items.size());
      // items is a LinkedHashMap, so entries go out in first-insertion order and readFrom's puts
      // rebuild that order.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
         CacheItem item = entry.getValue();
         // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535 encoded
         // bytes.
         out.writeUTF(entry.getKey());
         out.writeUTF(item.state.name());
         out.writeInt(item.progress);
         out.writeUTF(item.path);
         out.writeBoolean(item.downloaded);
      }
      out.flush();
   }
   //--------------------------------------------------------------------------
   /** Reads what writeTo wrote; throws IOException for another or a truncated file. */
   static AudioCacheMap readFrom(InputStream stream) throws IOException {
      DataInputStream in = new DataInputStream(stream);
      // readInt throws EOFException on a short file, so an empty or truncated file also ends here
      // as an IOException.
      if (in.readInt() != FILE_MAGIC) throw new IOException("Not an audio cache file");
      int version = in.readInt();
      if (version != FILE_VERSION) throw new IOException("Unknown audio cache file version " + version);
      int count = in.readInt();
      // A negative count would just read no entries; rejecting it reports the file as corrupt
      // instead.
      if (count < 0) throw new IOException("Bad audio cache entry count " + count);
      AudioCacheMap map = new AudioCacheMap();
      for (int i = 0; i < count; i++) {
         String uri = in.readUTF();
         CacheItem item = new CacheItem();
         // Unknown state names become NONE, so a file with more states than this version knows
         // still loads.
         item.state = stateOf(in.readUTF());
         item.progress = in.readInt();
         item.path = in.readUTF();
         item.downloaded = in.readBoolean();
         // A repeated URI keeps the last entry read.
         map.items.put(uri, item);
      }
      return map;
   }
   //--------------------------------------------------------------------------
   /** NONE for a name this version does not know. */
   private static CacheState stateOf(String name) {
      try {
         return CacheState.valueOf(name);
      }
      catch (IllegalArgumentException e) {
         return CacheState.NONE;
      }
   }
   //--------------------------------------------------------------------------
   @Override public int describeContents() {
      return 0;
   }
   //--------------------------------------------------------------------------
   @Override public synchronized void writeToParcel(Parcel dest, int flags) {
      // Unlike writeTo, the Parcel carries the cache folder, so a map sent in an intent keeps it;
      // the field order here must match createFromParcel exactly.
      dest.writeString(cacheDirPath);
      dest.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
         CacheItem item = entry.getValue();
         dest.writeString(entry.getKey());
         dest.writeString(item.state.name());
         dest.writeInt(item.progress);
         dest.writeString(item.path);
         // The boolean travels as 1 or 0; createFromParcel treats any non-zero int as true.
         dest.writeInt(item.downloaded ? 1 : 0);
      }
   }
   //--------------------------------------------------------------------------
   public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
      @Override public AudioCacheMap createFromParcel(Parcel source) {
         AudioCacheMap map = new AudioCacheMap();
         // setCacheDirPath turns a null string back into "".
         map.setCacheDirPath(source.readString());
         int count = source.readInt();
         for (int i = 0; i < count; i++) {
            String uri = source.readString();
            CacheItem item = new CacheItem();
            item.state = stateOf(source.readString());
            item.progress = source.readInt();
            String path = source.readString();
            // A null path is read back as "", keeping item.path non-null for setPath's equals and
            // for writeTo.
            item.path = (path != null) ? path : "";
            item.downloaded = source.readInt() != 0;
            map.items.put(uri, item);
         }
         return map;
      }
      //-----------------------------------------------------------------------
      @Override public AudioCacheMap[] newArray(int size) {
         return new AudioCacheMap[size];
      }
   };
}
// *EOF*
