package com.elmevel.ai.mediasources;

import java.util.Collections;
import java.util.List;

/**
 * UPnP/DLNA media server source. Not implemented: lists nothing and is
 * always disabled.
 */
public final class DlnaSource implements MediaSource {
  @Override public String id() { return "dlna"; }
  @Override public List<Entry> list(String path) { return Collections.emptyList(); }
  @Override public boolean isEnabled() { return false; }
}
