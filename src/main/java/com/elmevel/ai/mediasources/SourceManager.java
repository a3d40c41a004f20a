/*
 * Stores sources by id in registration order; registering another source with the same id replaces
 * the first but keeps its original position.
 */
package com.elmevel.ai.mediasources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Registry of source plug-ins, keyed by id in registration order. */
public final class SourceManager {
  private final Map<String, MediaSource> sources = new LinkedHashMap<>();

  public void register(MediaSource s) { sources.put(s.id(), s); }

  public MediaSource get(String id) { return sources.get(id); }

  /**
   * isEnabled is asked anew on each call.
   */
  public List<MediaSource> enabled() {
    List<MediaSource> out = new ArrayList<>();
    for (MediaSource s : sources.values()) if (s.isEnabled()) out.add(s);
    return out;
  }
}
