package com.wellatix.lagu.anak.TK;

/**
 * How a track is played: streamed from its uri, or downloaded into the cache first. The names are
 * the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
