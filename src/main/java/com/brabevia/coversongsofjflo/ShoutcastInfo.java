/*
 * Immutable result of MetadataTask; bitrate is 0 when icy-br is absent, and title is taken as
 * given because that reader never returns null.
 */
package com.brabevia.coversongsofjflo;

/**
 * What a Shoutcast/Icecast stream tells of itself: its icy-* headers and the title in its first
 * metadata block. A value the stream does not give is empty.
 */
final class ShoutcastInfo {
   final String name;
   final String genre;
   final int bitrate;
   final String title;


   ShoutcastInfo(String name, String genre, int bitrate, String title) {
      this.name = name != null ? name : "";
      this.genre = genre != null ? genre : "";
      this.bitrate = bitrate;
      this.title = title;
   }
}
