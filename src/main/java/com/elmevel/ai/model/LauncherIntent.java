package com.elmevel.ai.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A recognized launcher intent.
 * Carries the IntentType plus a free-form parameter map so the handler can
 * decide which concrete action to perform.
 */
public final class LauncherIntent {

  public final IntentType type;
  public final String query;              // raw query, never null
  private final Map<String, String> params;

  public LauncherIntent(IntentType type, String query, Map<String, String> params) {
    this.type = type;
    this.query = query == null ? "" : query;
    // Copied, so later changes to the caller's map do not affect this intent. Null becomes empty.
    this.params = params == null ? new HashMap<String, String>() : new HashMap<>(params);
  }

  public static LauncherIntent of(IntentType type, String key, String value, String query) {
    Map<String, String> p = new HashMap<>();
    // A null key leaves params empty, but a null value is stored as-is.
    if (key != null) p.put(key, value);
    return new LauncherIntent(type, query, p);
  }

  public static LauncherIntent unknown(String query) {
    return new LauncherIntent(IntentType.UNKNOWN, query, Collections.<String, String>emptyMap());
  }

  public String param(String key) { return params.get(key); }

  /**
   * A read-only view; param() returns null for absent keys.
   */
  public Map<String, String> params() { return Collections.unmodifiableMap(params); }

  /**
   * The query is left out of the output.
   */
  @Override public String toString() {
    return "Intent{" + type + ",params=" + params + "}";
  }
}
