package com.elmevel.ai.mediasources;

import java.util.List;

/**
 * A launcher media source: WebDAV / SMB / USB / DLNA / IPTV.
 * list(path) returns visible entries; isEnabled() lets unsupported sources
 * be hidden instead of shown broken.
 */
public interface MediaSource {
  String id();
  boolean isEnabled();
  List<Entry> list(String path);

  /**
   * Immutable value. isDirectory tells the caller whether to list() into uri.
   */
  final class Entry {
    public final String name;
    public final String uri;
    public final boolean isDirectory;
    public Entry(String name, String uri, boolean isDirectory) {
      this.name = name; this.uri = uri; this.isDirectory = isDirectory;
    }
  }
}
