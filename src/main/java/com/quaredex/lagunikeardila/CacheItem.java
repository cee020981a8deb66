/*
 * Holds the four values of one cache entry, and copy makes a snapshot that shares no mutable state
 * with the stored item, since the only object field is an immutable String.
 */
package com.quaredex.lagunikeardila;

//=============================================================================
/**
 * One entry of an AudioCacheMap. The map owns and writes the fields; everyone else gets copies
 * through getItem.
 */
final class CacheItem {
   CacheState state = CacheState.NONE;
   int progress;
   String path = "";
   boolean downloaded;
   //--------------------------------------------------------------------------
   /** A new item with status NONE, progress 0, no path and not downloaded. */
   static CacheItem empty() {
      return new CacheItem();
   }
   //--------------------------------------------------------------------------
   CacheItem copy() {
      // Copies field by field, so changing the returned item never touches the original, and later
      // changes to the original do not show in the copy.
      CacheItem item = new CacheItem();
      item.state = state;
      item.progress = progress;
      item.path = path;
      item.downloaded = downloaded;
      return item;
   }
   //--------------------------------------------------------------------------
   CacheState getState() {
      return state;
   }
   //--------------------------------------------------------------------------
   boolean isDownloaded() {
      return downloaded;
   }
}
// *EOF*
