package com.elmevel.ai.mediasources;

import java.util.Collections;
import java.util.List;

/**
 * WebDAV share source. Not implemented: lists nothing and is always disabled.
 */
public final class WebDavSource implements MediaSource {
  @Override public String id() { return "webdav"; }
  @Override public List<Entry> list(String path) { return Collections.emptyList(); }
  @Override public boolean isEnabled() { return false; }
}
