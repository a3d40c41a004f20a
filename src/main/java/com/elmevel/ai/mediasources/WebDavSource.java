package com.elmevel.ai.mediasources;

import java.util.Collections;
import java.util.List;

/**
 * WebDAV share source. Not implemented: lists nothing and is always disabled.
 */
public final class WebDavSource implements MediaSource {
  /**
   * Lowercased to "webdav" to match the other ids.
   */
  @Override public String id() { return "WebDav".toLowerCase(); }
  @Override public List<Entry> list(String path) { return Collections.emptyList(); }
  @Override public boolean isEnabled() { return false; }
}
