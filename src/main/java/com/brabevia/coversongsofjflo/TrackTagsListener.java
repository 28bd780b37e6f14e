/*
 * Callback by which TrackTags.read returns one file's tags.
 */
package com.brabevia.coversongsofjflo;

interface TrackTagsListener {
   /** Called on the main thread; tags is null when the file has no readable ID3 tag. */
   void onTrackTags(TrackTags tags);
}
