/*
 * Immutable catalog entry that ties a title to a channel id, start and end times in milliseconds,
 * and a poster URL.
 */
package com.elmevel.ai.model;

/** A program / catalog item. */
public final class Program {

  public final String id;
  public final String title;
  public final String channelId;
  public final long startMs;
  public final long endMs;
  public final String posterUrl;
  public final String kind;        // defaults to "program"

  public Program(String id, String title, String channelId,
                 long startMs, long endMs, String posterUrl, String kind) {
    this.id = id;
    this.title = title;
    this.channelId = channelId;
    this.startMs = startMs;
    this.endMs = endMs;
    this.posterUrl = posterUrl;
    // A null kind becomes "program"; any other value, including an empty string, is kept as given.
    this.kind = kind == null ? "program" : kind;
  }

  @Override public String toString() { return "Program{" + id + ",title=" + title + "}"; }
}
