package com.quaredex.lagunikeardila;

//=============================================================================
/**
 * Told by a CacheStore about each change of one of its items.
 */
interface CacheListener {
   /**
    * Called after the status, progress, path or downloaded flag of an item changed; status is the
    * item's status after the change. It may be called on any thread that writes the store.
    */
   void onItemChanged(String fromUri, CacheState status);
}
// *EOF*
