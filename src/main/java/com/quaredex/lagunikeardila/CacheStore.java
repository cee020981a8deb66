/*
 * Declares the per-URI cache bookkeeping that callers read and write. Each setter creates a
 * missing entry, and every change is reported to the single attached listener. Reads of an unknown
 * URI return NONE, "" or an empty item rather than null, so callers need no null checks.
 */
package com.quaredex.lagunikeardila;

//=============================================================================
/**
 * Bookkeeping of the audio cache, keyed by the item's source URI: its CacheState, a progress
 * value, the "downloaded" flag and the local file path. AudioCacheMap holds the data;
 * AudioCacheService implements the same interface by delegating to its current map.
 */
interface CacheStore {
   /** The listener is told about every change of an item; null detaches it. */
   void setListener(CacheListener listener);
   /** NONE for a URI that has no entry. */
   CacheState getStatus(String fromUri);
   /** The setters create the entry when the URI has none. */
   void setStatus(String fromUri, CacheState status);
   void setProgress(String fromUri, int progress);
   void setProgressStatus(String fromUri, int progress, CacheState status);
   /**
    * True for any entry, even one that a setter has only just created; unlike isCached, it ignores
    * the downloaded flag.
    */
   boolean contains(String fromUri);
   /** True when the entry exists and is flagged as downloaded (the file itself is not checked). */
   boolean isCached(String fromUri);
   void setDownloaded(String fromUri, boolean downloaded);
   /** The entry's local file path, or "" when it has none. */
   String getPath(String fromUri);
   /**
    * Use this to store a path made by createPath, since createPath itself leaves the entry
    * untouched.
    */
   void setPath(String fromUri, String toPath);
   /** getPath(fromUri) + ".tmp", the file a download is written to before it is renamed. */
   String getTempPath(String fromUri);
   /** A new file path for the URI inside the cache folder; it does not change the entry. */
   String createPath(String fromUri);
   /** The folder the cached files go to. */
   String getCacheDirPath();
   /** A snapshot of the entry, or CacheItem.empty() when the URI has none. */
   CacheItem getItem(String fromUri);
}
// *EOF*
