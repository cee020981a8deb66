package com.quaredex.lagunikeardila;

/**
 * Owner of TrackDetails records. Nothing in the app creates one; it only types
 * TrackDetails.owner.
 */
final class TrackInfoCache {
}
