package com.elmevel.ai.mediasources;

import java.util.Collections;
import java.util.List;

/**
 * USB storage source. Not implemented: lists nothing and is always disabled.
 */
public final class UsbSource implements MediaSource {
  @Override public String id() { return "usb"; }
  @Override public List<Entry> list(String path) { return Collections.emptyList(); }
  @Override public boolean isEnabled() { return false; }
}
